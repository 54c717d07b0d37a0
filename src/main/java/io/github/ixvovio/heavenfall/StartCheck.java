/*
 * Reduces the installed record, the mod code digest and the library builder's state to at most one
 * Problem. Each Problem is tied to a string resource key through a Text.
 */
package io.github.ixvovio.heavenfall;

/**
 * Checks in order: whether anything is installed, then the mod on the phone, then the library
 * match. Returns the first problem found, or null.
 */
public final class StartCheck {
    private StartCheck() {
    }

    public enum Problem {
        NOT_INSTALLED("hf_state_not_installed"),
        MOD_CHANGED("hf_state_mod_changed"),
        MOD_MISSING("hf_state_mod_missing"),
        NO_LIBRARY("hf_state_build_needed"),
        LIBRARY_UNKNOWN("hf_state_rebuild_unknown"),
        OTHER_TOOLS("hf_state_rebuild_other_tools_noid"),
        OTHER_MOD("hf_state_rebuild_other_mod");

        /**
         * Carries only the resource key, with no arguments.
         */
        public final Text text;

        Problem(String key) {
            text = new Text(key);
        }
    }

    public static Problem check(
        Installed installed,
        String modCodeDigest,
        LibraryBuilder.State library,
        String api
    ) {
        if (installed == null) {
            return Problem.NOT_INSTALLED;
        }
        // Any mod code result other than MISSING or CHANGED falls through to the library check.
        switch (PhoneFacts.modCode(installed, modCodeDigest)) {
            case MISSING:
                return Problem.MOD_MISSING;
            case CHANGED:
                return Problem.MOD_CHANGED;
            default:
                break;
        }
        // library is read only once installed is known. Its presence, its id, the api string and
        // its own matches(installed) answer all feed libraryState. Any state without a case gives
        // null, meaning no problem.
        switch (installed.libraryState(library.present, library.id, api, library.matches(installed))) {
            case NONE:
                return Problem.NO_LIBRARY;
            case UNKNOWN:
                return Problem.LIBRARY_UNKNOWN;
            case OTHER_TOOLS:
                return Problem.OTHER_TOOLS;
            case OTHER_MOD:
                return Problem.OTHER_MOD;
            default:
                return null;
        }
    }
}
