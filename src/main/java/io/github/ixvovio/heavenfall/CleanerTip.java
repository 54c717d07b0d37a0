package io.github.ixvovio.heavenfall;

import java.util.List;
import java.util.Locale;

/** The memory-cleaner tip: due when a listed cleaner brand appears in the given fields and it was not shown yet. */
public final class CleanerTip {

    private CleanerTip() {
    }

    public static boolean matches(List<String> cleaners, String... fields) {
        for (String field : fields) {
            // Null fields are skipped.
            if (field == null) continue;
            // Only whole lowercase alphanumeric tokens match, so the cleaner list must be
            // lowercase. For example, "Foo-Bar X1" gives foo, bar and x1.
            for (String token : field.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")) {
                if (!token.isEmpty() && cleaners.contains(token)) return true;
            }
        }
        return false;
    }

    public static boolean due(Tuning.KeepAlive keepAlive, boolean shown, String brand, String model) {
        return !shown && matches(keepAlive.cleanerBrands, brand, model);
    }
}
