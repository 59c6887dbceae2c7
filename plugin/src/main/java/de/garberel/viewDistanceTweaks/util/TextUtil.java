package de.garberel.viewDistanceTweaks.util;

/**
 * Small text helpers shared by the messages, the command and the engine.
 */
public final class TextUtil {

    /** The server's own color-code marker (the section sign). */
    private static final char SECTION = '\u00a7';

    /** Every code character that may follow '&': colors, formats, reset and the hex marker. */
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

    /**
     * Static helpers only; the class is never instantiated.
     */
    private TextUtil() {}

    /**
     * Turns '&' color codes into the server's section-sign codes, so "&aOK" becomes "§aOK". An '&'
     * not followed by a code character is left as it is, so "R&W" stays "R&W".
     */
    public static String colorize(final String text) {
        if (text == null) return null;
        final char[] chars = text.toCharArray();
        for (int i = 0; i + 1 < chars.length; i++) {
            if (chars[i] == '&' && CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = SECTION;
                // Codes are sent lowercase, as the server itself writes them.
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    /**
     * The whole number in {@code text}, or {@code fallback} when it is null or not a number.
     * Surrounding spaces are ignored, so " 12 " gives 12.
     */
    public static int parseInt(final String text, final int fallback) {
        if (text == null) return fallback;
        try {
            return Integer.parseInt(text.trim());
        } catch (final NumberFormatException e) {
            return fallback;
        }
    }
}
