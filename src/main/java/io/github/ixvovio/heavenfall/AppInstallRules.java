/*
 * Two small rules used around app installation: where an app install goes in an update plan, and
 * whether an update failure asks for a newer app.
 */
package io.github.ixvovio.heavenfall;

public final class AppInstallRules {
    private AppInstallRules() {}

    public static UpdatePlan.InstallAt placement(String current, String candidate) {
        // Example: current "a" and candidate "a" give LAST, while null, empty or differing ids
        // give AFTER_MOD.
        return current != null && !current.isEmpty() && current.equals(candidate)
            ? UpdatePlan.InstallAt.LAST
            : UpdatePlan.InstallAt.AFTER_MOD;
    }

    public static boolean needsNewerApp(UpdateException e) {
        return e != null && e.reason != null
            && UpdatePlan.Refusal.NEEDS_NEWER_APP.reasonKey().equals(e.reason.key);
    }
}
