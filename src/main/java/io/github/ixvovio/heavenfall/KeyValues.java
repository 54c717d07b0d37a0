/*
 * Parses the native layer's newline-separated key=value answer into a map, then hands out typed
 * values from it. string fails on a missing key, integer and longValue parse what string returns,
 * flag treats any nonzero integer as true, and hash checks for a SHA-256 and lower-cases it. Every
 * failure, whether in parsing or in a lookup, is an IllegalArgumentException.
 */
package io.github.ixvovio.heavenfall;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The native layer's answers, which are lines of key=value. A key may appear only once.
 */
final class KeyValues {

    private final Map<String, String> values = new HashMap<>();

    private KeyValues() {}

    static KeyValues parse(final String answer) {
        if (answer == null) {
            throw new IllegalArgumentException("no answer from the native layer");
        }
        final KeyValues parsed = new KeyValues();
        for (final String line : answer.split("\n")) {
            if (line.isEmpty()) {
                continue;
            }
            final int separator = line.indexOf('=');
            // A line with no '=' or one that starts with it (separator <= 0) is refused. A
            // repeated key is refused too, because put returns the earlier value, so "a=1\na=2"
            // fails on its second line. The value is everything after the first '=', so "k=x=y"
            // gives "x=y".
            if (separator <= 0 || parsed.values.put(line.substring(0, separator),
                    line.substring(separator + 1)) != null) {
                throw new IllegalArgumentException("not an answer of the native layer: " + line);
            }
        }
        return parsed;
    }

    String string(final String key) {
        final String value = values.get(key);
        if (value == null) {
            throw new IllegalArgumentException("the native layer's answer has no " + key);
        }
        return value;
    }

    int integer(final String key) {
        try {
            return Integer.parseInt(string(key));
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("the native layer's " + key + " is not a number");
        }
    }

    long longValue(final String key) {
        try {
            return Long.parseLong(string(key));
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("the native layer's " + key + " is not a number");
        }
    }

    boolean flag(final String key) {
        return integer(key) != 0;
    }

    /** A SHA-256 in lower case, or empty when the answer leaves it empty. */
    String hash(final String key) {
        final String value = string(key);
        // An empty value skips the check and comes back empty.
        if (!value.isEmpty() && !io.github.ixvovio.heavenfall.Json.isSha256(value)) {
            throw new IllegalArgumentException("the native layer's " + key + " is not a SHA-256");
        }
        return value.toLowerCase(Locale.ROOT);
    }
}
