package io.github.ixvovio.heavenfall;

/**
 * The languages the mod settings window offers, and their labels. The empty code is "follow the
 * game".
 */
public final class Languages {

    /** The codes the window offers, "follow the game" first. */
    public static final String[] CODES = {"", "en", "es"};

    private Languages() {}

    /**
     * The code to use for a given stored one: a code the window does not offer falls back to
     * following the game.
     */
    public static String normalize(final String code) {
        // Null and any code not in CODES both give "", so a stale stored code falls back to
        // following the game.
        if (code == null) {
            return "";
        }
        for (final String candidate : CODES) {
            if (candidate.equals(code)) {
                return candidate;
            }
        }
        return "";
    }

    /** The label of a code, as a key for the host to translate. */
    public static Text label(final String code) {
        // Switching on the normalized code sends every unknown code to the auto label.
        switch (normalize(code)) {
            case "es":
                return new Text("hf_lang_es");
            case "en":
                return new Text("hf_lang_en");
            default:
                return new Text("hf_lang_auto");
        }
    }
}
