/*
 * Turns a key into its trimmed lower-case form; null becomes the empty string.
 */
package app.tls;

import java.util.Locale;

public class KeyNormalizer {
    public static String normalize(String key) {
        return key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
    }
}
