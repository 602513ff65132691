package app.search;

/**
 * Resource ids of the error text colours for the dark and the light theme.
 */
public final class ErrorTextColors {
    public static final int error_text_dark_theme;
    public static final int error_text_light_theme;

    static {
        error_text_dark_theme = 2131099766;
        error_text_light_theme = 2131099767;
    }
}
