package io.github.ixvovio.heavenfall.app;

import android.content.Context;

import io.github.ixvovio.heavenfall.Text;

/**
 * Turns a string resource name into the text the player's locale gives it.
 */
public final class Texts {

    private Texts() {}

    public static String resolve(Context context, Text text) {
        // No text shows as an empty string.
        if (text == null) return "";
        return resolve(context, text.key, text.args.toArray(new Object[0]));
    }

    /** The key itself is returned where no string resource has that name. */
    public static String resolve(Context context, String key, Object... args) {
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        // Id 0 means no such resource, and the raw key is shown.
        if (id == 0) return key;
        // Without arguments the string is not formatted, so a literal % in it stays as it is.
        return args.length == 0 ? context.getString(id) : context.getString(id, args);
    }
}
