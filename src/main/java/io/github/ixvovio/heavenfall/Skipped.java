package io.github.ixvovio.heavenfall;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * What the user said "not now" to: an app version, a mod version, and whether the mod offer was
 * the one with XX. A decline holds only for the exact versions it names; a newer release is
 * offered again.
 */
public final class Skipped {
    public static final String FILE = "skipped.json";
    public static final int FORMAT = 1;

    /** The Heavenfall version the user declined, or null. */
    public final String app;
    /** The mod version the user declined, or null. */
    public final String mod;

    /** Whether the declined mod offer was the one with XX; only set together with a mod. */
    public final boolean xx;

    public Skipped(String app, String mod, boolean xx) {
        // Invalid versions become null, so a damaged file gives an empty decline rather than a bad
        // one.
        this.app = Version.isValid(app) ? app : null;
        this.mod = Version.isValid(mod) ? mod : null;
        // XX is dropped when there is no mod, which keeps "xx only with a mod" true for every
        // instance.
        this.xx = xx && this.mod != null;
    }

    public boolean isEmpty() {
        return app == null && mod == null && !xx;
    }

    /**
     * Whether this decline still stands against what is offered now. Each checked offer must
     * match the declined version exactly; the XX offer also needs a decline made with XX.
     */
    public boolean covers(
        String liveApp,
        String liveMod,
        boolean checkApp,
        boolean checkLibrary,
        boolean checkXx
    ) {
        // An empty decline, or a check of nothing, never hides an offer.
        if (isEmpty() || (!checkApp && !checkLibrary && !checkXx)) {
            return false;
        }
        // The live version must compare equal to the declined one. Any newer or older release ends
        // the decline.
        if (checkApp && (app == null || Version.newer(liveApp, app) != 0)) {
            return false;
        }
        if (checkLibrary && (mod == null || Version.newer(liveMod, mod) != 0)) {
            return false;
        }
        // Reached only after the app and library checks passed. XX also needs the decline itself
        // to have been made with XX.
        if (checkXx) {
            return xx && mod != null && Version.newer(liveMod, mod) == 0;
        }
        return true;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        // The format is written so that tryParse can reject files in any other format.
        Json.put(json, "format", FORMAT);
        if (app != null) {
            Json.put(json, "app", app);
        }
        if (mod != null) {
            Json.put(json, "mod", mod);
        }
        if (xx) {
            Json.put(json, "xx", true);
        }
        return json.toString();
    }

    /** Null for anything absent or unreadable. */
    public static Skipped tryParse(String text) {
        JSONObject json = text == null ? null : Json.object(text);
        if (json == null) {
            return null;
        }
        Long format = Json.integer(json, "format");
        // A file in another format is treated as no decline.
        if (format == null || format != FORMAT) {
            return null;
        }
        Boolean xx = Json.bool(json, "xx");
        Skipped decline = new Skipped(
            Json.string(json, "app"), Json.string(json, "mod"), xx != null && xx);
        // An empty decline comes back as null, so callers have only one "nothing skipped" case.
        return decline.isEmpty() ? null : decline;
    }

    public static Skipped read(File file) {
        return tryParse(Records.read(file));
    }

    public static void write(File file, Skipped snooze) throws IOException {
        Records.write(file, snooze.toJson());
    }

    public static boolean clear(File file) {
        return Records.delete(file);
    }
}
