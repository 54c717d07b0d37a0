package io.github.ixvovio.heavenfall;

import org.json.JSONObject;

/** The space and memory a build needs, read from the build tuning file. */
public final class BuildNeeds {

    public static final String FILE = "config/build_tuning.json";

    private static final long MB = 1048576L;

    /**
     * The -1 values make known() false and neverFits() always false.
     */
    public static final BuildNeeds NONE = new BuildNeeds(-1, -1, 0);

    public final long spaceMb;
    public final long translationPeakMb;
    /** The part of the cache that is not counted as reclaimable. */
    public final long cacheFloorMb;

    BuildNeeds(long spaceMb, long translationPeakMb, long cacheFloorMb) {
        this.spaceMb = spaceMb;
        this.translationPeakMb = translationPeakMb;
        this.cacheFloorMb = cacheFloorMb;
    }

    public static final class InvalidException extends Exception {
        InvalidException(String message) {
            super(message);
        }
    }

    public static BuildNeeds parse(String json) throws InvalidException {
        JSONObject o = Json.object(json);
        if (o == null) throw new InvalidException("build_tuning.json: not a JSON object");
        Long format = Json.integer(o, "format");
        // The null check comes first so the Long is never unboxed from null.
        if (format == null || format != 1) {
            throw new InvalidException("build_tuning.json: not format 1");
        }
        JSONObject space = Json.child(o, "space");
        JSONObject translation = Json.child(o, "translation");
        if (space == null || translation == null) {
            throw new InvalidException("build_tuning.json: no space or translation");
        }
        // library_mb counts twice.
        long total = 0;
        for (String key : new String[] {"dump_mb", "sources_mb", "objects_mb",
                "zig_copies_mb", "cache_floor_mb"}) {
            total += mb(space, key);
        }
        total += 2 * mb(space, "library_mb");
        return new BuildNeeds(total, mb(translation, "peak_mb"),
            mb(space, "cache_floor_mb"));
    }

    /** Rounded up, and bounded both ways. */
    private static long mb(JSONObject o, String key) throws InvalidException {
        Object value = o.opt(key);
        // Non-numbers, including numeric strings, are rejected.
        if (!(value instanceof Number)) throw new InvalidException("build_tuning.json: no number " + key);
        double v = ((Number) value).doubleValue();
        // The negated comparisons also reject NaN. Zero is out of range. A value of 12.1 becomes
        // 13.
        if (!(v > 0) || !(v < 1e6)) throw new InvalidException("build_tuning.json: " + key + " out of range");
        return (long) Math.ceil(v);
    }

    /** Whether the numbers are real. */
    public boolean known() {
        return spaceMb > 0;
    }

    /** Free bytes plus the part of the cache above the floor. */
    public long roomBytes(long freeBytes, long cacheBytes) {
        // For example, 500 MB free and a 300 MB cache over a 100 MB floor give 700 MB. Negative
        // inputs count as zero.
        return Math.max(0, freeBytes) + Math.max(0, cacheBytes - cacheFloorMb * MB);
    }

    /** The free bytes the build needs beyond what is here; zero when the numbers are unknown. */
    public long freeBytesNeeded(long freeBytes) {
        return known() ? Math.max(0, spaceMb * MB - Math.max(0, freeBytes)) : 0;
    }

    /** Whether the granted memory is below the translator's peak; false when either is unknown. */
    public boolean neverFits(long grantedMemoryMb) {
        // A non-positive value on either side means unknown.
        return translationPeakMb > 0 && grantedMemoryMb > 0 && grantedMemoryMb < translationPeakMb;
    }

}
