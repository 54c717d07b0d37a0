package io.github.ixvovio.heavenfall;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe reading and writing over Android's org.json: a value that is absent or of another
 * type reads as null, and nothing throws a checked exception.
 */
public final class Json {
    private static final Pattern SHA256 = Pattern.compile("[0-9A-Fa-f]{64}");

    private Json() {
    }

    /** The object the text holds, or null for null, bad JSON or anything but an object. */
    public static JSONObject object(String text) {
        if (text == null) {
            return null;
        }
        try {
            Object value = new org.json.JSONTokener(text).nextValue();
            return value instanceof JSONObject ? (JSONObject) value : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONObject child(JSONObject o, String key) {
        Object value = o.opt(key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public static JSONArray array(JSONObject o, String key) {
        Object value = o.opt(key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    public static String string(JSONObject o, String key) {
        Object value = o.opt(key);
        return value instanceof String ? (String) value : null;
    }

    /** A whole number; a fraction or text reads as null. */
    public static Long integer(JSONObject o, String key) {
        Object value = o.opt(key);
        return value instanceof Integer || value instanceof Long ? ((Number) value).longValue() : null;
    }

    public static Boolean bool(JSONObject o, String key) {
        Object value = o.opt(key);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    public static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException("JSON: " + key, e);
        }
    }

    /** 64 hex digits, either case. */
    public static boolean isSha256(String text) {
        return text != null && SHA256.matcher(text).matches();
    }

    public static String lower(String text) {
        return text.toLowerCase(Locale.ROOT);
    }
}
