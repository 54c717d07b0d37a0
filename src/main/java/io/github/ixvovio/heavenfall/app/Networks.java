package io.github.ixvovio.heavenfall.app;

import android.content.Context;

import io.github.ixvovio.heavenfall.UrlMap;

/**
 * Hooks into test-only classes, looked up by name so a build without them
 * still works.
 */
public final class Networks {

    private Networks() {}

    /**
     * The URL map made by the test class when the build has it, or
     * {@link UrlMap#NONE} otherwise.
     */
    public static UrlMap urlMap(Context context) {
        try {
            // create is static, hence the null receiver. A missing class or method falls through
            // to NONE.
            Object map = Class.forName(TEST_CLASS).getMethod("create", Context.class)
                    .invoke(null, context);
            // A result of any other type, or null, also gives NONE.
            if (map instanceof UrlMap) {
                return (UrlMap) map;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
        return UrlMap.NONE;
    }

    private static final String TEST_CLASS =
            "io.github.ixvovio.heavenfall.app.TestReleases";
    private static final String SWITCHES_CLASS =
            "io.github.ixvovio.heavenfall.app.TestSwitches";

    /**
     * Whether the test switches, when the build has them, force the by-hand
     * option; false otherwise.
     */
    public static boolean byHandForced(Context context) {
        try {
            // A null or non-Boolean result counts as false.
            return Boolean.TRUE.equals(Class.forName(SWITCHES_CLASS)
                    .getMethod("byHand", Context.class).invoke(null, context));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }
}
