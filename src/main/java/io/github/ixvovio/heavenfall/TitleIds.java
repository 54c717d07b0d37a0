/*
 * Normalizes title ids by trimming and upper-casing them; same compares two normalized ids, and a
 * null on either side is never the same.
 */
package io.github.ixvovio.heavenfall;

import java.util.Locale;

public final class TitleIds {
    private TitleIds() {
    }

    public static String normalize(String value) {
        return value == null ? null : value.trim().toUpperCase(Locale.ROOT);
    }

    public static boolean same(String a, String b) {
        return a != null && b != null && normalize(a).equals(normalize(b));
    }
}
