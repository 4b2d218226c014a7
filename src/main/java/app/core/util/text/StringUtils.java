package app.core.util.text;

import java.text.Normalizer;
import java.util.Locale;

public final class StringUtils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private StringUtils() {
    }

    /**
     * Lower-case hex, two characters a byte.
     */
    public static String encode(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >> 4) & 0xf];
            out[i * 2 + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }

    /**
     * Short count for a label: 999, 1.2K, 15K, 3.4M.
     */
    public static String formatCount(int count) {
        if (count < 1000) {
            return Integer.toString(count);
        }
        if (count < 1000000) {
            return count < 10000 ? String.format(Locale.US, "%.1fK", count / 1000f) : count / 1000 + "K";
        }
        return count < 10000000 ? String.format(Locale.US, "%.1fM", count / 1000000f) : count / 1000000 + "M";
    }

    /**
     * True for a non-empty run of ASCII digits.
     */
    public static boolean isNumeric(String text) {
        return text != null && text.matches("[0-9]+");
    }

    /**
     * Strips accents: "Sandália" gives "Sandalia".
     */
    public static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
