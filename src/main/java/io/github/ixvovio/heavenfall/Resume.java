/*
 * Holds the targets an interrupted install was heading for and round-trips them through JSON. The
 * constructor enforces every rule: a non-empty edition, a valid app version, an optional valid mod
 * version and a base from 0 to 999. tryParse relies on it by catching its IllegalArgumentException
 * and returning null. toJson writes the same keys that tryParse reads, leaving mod_target out when
 * it is null.
 */
package io.github.ixvovio.heavenfall;

import org.json.JSONObject;

/**
 * The record that lets an interrupted run come back to the version it was installing.
 *
 * <p>Read strictly: anything missing a key, out of shape or in another format is dropped.
 */
public final class Resume {
    /** File name. */
    public static final String FILE = "resume.json";
    /** The only format accepted, refusing anything else keeps a future one from being misread. */
    public static final int FORMAT = 1;

    /** What a record folded against the current answer resolves to. */
    public enum Verdict {
        /** Resume the recorded target. */
        GO,
        /** Drop the record. */
        DROP
    }

    public final String edition;
    public final String appTarget;
    public final String modTarget;
    public final boolean withXx;
    /** Kept between 0 and 999. */
    public final int basePermille;

    public Resume(String edition, String appTarget, String modTarget, boolean withXx,
                  int basePermille) {
        if (edition == null || edition.isEmpty()) {
            throw new IllegalArgumentException("resume.json: no edition");
        }
        if (!Version.isValid(appTarget)) {
            throw new IllegalArgumentException("resume.json: the app target is not a version");
        }
        if (modTarget != null && !Version.isValid(modTarget)) {
            throw new IllegalArgumentException("resume.json: the mod target is not a version");
        }
        // The upper bound is 999 rather than 1000, and tryParse applies the same range, so both
        // ends agree.
        if (basePermille < 0 || basePermille > 999) {
            throw new IllegalArgumentException("resume.json: base out of range");
        }
        this.edition = edition;
        this.appTarget = appTarget;
        this.modTarget = modTarget;
        this.withXx = withXx;
        this.basePermille = basePermille;
    }

    /** A strict parse, or null for anything missing a key, out of shape or out of version. */
    public static Resume tryParse(String text) {
        JSONObject json = Json.object(text);
        if (json == null) {
            return null;
        }
        Long format = Json.integer(json, "format");
        Long base = Json.integer(json, "base_permille");
        Boolean withXx = Json.bool(json, "xx");
        // The range is checked on the long before intValue, so a stored 4294967296 is refused
        // instead of wrapping to 0.
        if (format == null || format != 1 || base == null || withXx == null
                || base < 0 || base > 999) {
            return null;
        }
        try {
            // The edition and version checks are left to the constructor, and any value it refuses
            // makes the whole record null.
            return new Resume(Json.string(json, "edition"), Json.string(json, "app_target"),
                    Json.string(json, "mod_target"), withXx, base.intValue());
        } catch (IllegalArgumentException out) {
            return null;
        }
    }

    /**
     * The record against the current answer: {@code GO} while {@code appTarget} is still the
     * in-flight version, {@code DROP} otherwise.
     */
    public Verdict verdict(String inFlight) {
        // GO only when Version.newer reports zero for the recorded app target against the
        // in-flight version; any other result drops the record.
        return Version.newer(appTarget, inFlight) == 0 ? Verdict.GO : Verdict.DROP;
    }

    /** The record as JSON. */
    public String toJson() {
        JSONObject json = new JSONObject();
        // Writes the FORMAT constant, which tryParse accepts only as the literal 1.
        Json.put(json, "format", FORMAT);
        Json.put(json, "edition", edition);
        Json.put(json, "app_target", appTarget);
        if (modTarget != null) {
            Json.put(json, "mod_target", modTarget);
        }
        Json.put(json, "xx", withXx);
        Json.put(json, "base_permille", basePermille);
        return json.toString();
    }
}
