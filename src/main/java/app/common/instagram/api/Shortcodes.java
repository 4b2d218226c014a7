package app.common.instagram.api;

/**
 * A post's shortcode as in its link: the pk written in Instagram's 64-letter alphabet.
 */
public final class Shortcodes {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    private Shortcodes() {
    }

    public static String encode(long pk) {
        StringBuilder code = new StringBuilder();
        do {
            code.insert(0, ALPHABET.charAt((int) (pk % 64)));
            pk /= 64;
        } while (pk > 0);
        return code.toString();
    }
}
