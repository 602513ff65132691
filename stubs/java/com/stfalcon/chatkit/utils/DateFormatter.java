/*
 * Stand-in for ChatKit's DateFormatter (com.github.stfalcon:chatkit), written for this project:
 * day comparisons and template formatting with java.text.SimpleDateFormat.
 */
package com.stfalcon.chatkit.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers for the dialog and message lists. A null date is never today, yesterday or this
 * year, and formats as "".
 */
public final class DateFormatter {

    private DateFormatter() {
    }

    /**
     * Turns a date into the text a list shows (dialog dates, message date headers).
     */
    public interface Formatter {
        String format(Date date);
    }

    /**
     * Patterns for {@link #format(Date, Template)}.
     */
    public enum Template {
        TIME("HH:mm"),
        STRING_DAY_MONTH("d MMMM"),
        STRING_DAY_MONTH_YEAR("d MMMM yyyy");

        private final String pattern;

        Template(String pattern) {
            this.pattern = pattern;
        }

        public String get() {
            return pattern;
        }
    }

    public static String format(Date date, Template template) {
        if (date == null) return "";
        return new SimpleDateFormat(template.get(), Locale.getDefault()).format(date);
    }

    public static boolean isSameDay(Date first, Date second) {
        // A null date gives false in this stub, and so isToday and isYesterday give false too;
        // ChatKit's isSameDay throws IllegalArgumentException for a null date.
        if (first == null || second == null) return false;
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.ERA) == b.get(Calendar.ERA)
                && a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isToday(Date date) {
        return isSameDay(date, new Date());
    }

    public static boolean isYesterday(Date date) {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        return isSameDay(date, yesterday.getTime());
    }

    public static boolean isCurrentYear(Date date) {
        if (date == null) return false;
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        Calendar now = Calendar.getInstance();
        return then.get(Calendar.ERA) == now.get(Calendar.ERA)
                && then.get(Calendar.YEAR) == now.get(Calendar.YEAR);
    }
}
