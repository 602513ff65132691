/*
 * Both methods share one parse step, PhoneNumberUtil.parse with the SIM country as default region,
 * and differ only in what follows: a validity check or an international rendering. A parse failure
 * ends in false or in the unchanged input.
 */
package app.support;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import com.talradex.worldmessage.state.WorldMessage;

/**
 * Phone number checks and formatting with libphonenumber. Numbers without a leading '+' are read
 * in the SIM (or locale) country, as WorldMessage.getSimCountry() gives it.
 */
public class PhoneNumbers {

    /**
     * True for a number libphonenumber parses as a valid number, and for the debug code "*1492#"
     * (MessagesActivity runs a chat with it as settings commands).
     */
    public static boolean isAllowedNumber(String number) {
        // The code is matched exactly and before parsing, so it is allowed whatever libphonenumber
        // makes of it; number must not be null, as equals is called on it.
        if (number.equals("*1492#"))
            return true;
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.isValidNumber(util.parse(number, WorldMessage.getInstance().getSimCountry()));
        } catch (NumberParseException e) {
            return false;
        }
    }

    /**
     * The number in international format, e.g. "+61 4 1234 5678"; unchanged when it can't be
     * parsed.
     */
    public static String formatNumber(String number) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            // A parse failure returns the input; a number that parses but is not valid is still
            // formatted.
            return util.format(util.parse(number, WorldMessage.getInstance().getSimCountry()), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            return number;
        }
    }
}
