package app.text;

/**
 * String joins shared by the logger and the settings pages.
 */
public final class FontRequestFormatter {
    public static String combine(String first, String second) {
        return first + second;
    }

    public static String concat(String first, String second) {
        return first + second;
    }
}
