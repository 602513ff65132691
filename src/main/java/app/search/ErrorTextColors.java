package app.search;

/**
 * Constants fixed in the static initializer. Callers read them as plain int values.
 */
public final class ErrorTextColors {
    public static final int error_text_dark_theme;
    public static final int error_text_light_theme;

    static {
        error_text_dark_theme = 2131099766;
        error_text_light_theme = 2131099767;
    }
}
