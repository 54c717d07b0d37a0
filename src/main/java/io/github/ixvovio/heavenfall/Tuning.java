/*
 * Builds a validated Tuning from JSON text or throws. parse checks the root object and the format,
 * then the private constructor pulls each number through range or positive. Those throw
 * InvalidException on a missing or out-of-range value. Heat and KeepAlive validate their own
 * sections the same way, and Heat adds length, order and never-rising checks across its arrays.
 */
package io.github.ixvovio.heavenfall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Product numbers read from assets/heavenfall/tuning.json: safety floors, nominal speeds for the
 * progress bar, heat thresholds, and cleaner signatures. A file that is missing, has a different
 * format, or has a value out of range is rejected.
 */
public final class Tuning {
    public static final String ASSET_PATH = "heavenfall/tuning.json";

    public static final int FORMAT = 2;

    /**
     * Used both as the byte factor for megabytes and as a plain numeric bound of 1,048,576 in
     * range checks.
     */
    private static final long MB = 1024L * 1024L;

    public final long minFreeDownloadMb;
    public final int minBatteryPercent;
    public final long appLeaveQuietSeconds;
    public final long appLeaveWaitMaxSeconds;
    public final long appLeaveShowSeconds;
    public final long homeRequestFreshSeconds;

    /** Nominal download and apply speeds, and the app install time. */
    public final long downloadKibPerSecond;
    public final long applyKibPerSecond;
    public final long appInstallSeconds;

    /** Expected time for one library build. */
    public final long buildSeconds;
    /** The fixed time before and after the compile. */
    public final long buildBeforeCompileSeconds;
    public final long buildAfterCompileSeconds;
    public final long buildUnitMs;
    public final long buildUnits;

    public final int fullBuildMinPercent;
    public final long bigDownloadMb;
    public final List<String> selfInstallByHandBrands;

    public final Heat heat;
    public final KeepAlive keepAlive;

    /**
     * Reads the top-level keys, then the expected, skip, heat and keep_alive objects in that
     * order. The first missing object or bad value throws, so no partly filled Tuning is returned.
     */
    private Tuning(JSONObject root) {
        // The upper bound 16 * MB is 16,777,216 megabytes, small enough that minFreeDownloadBytes
        // still fits in a long.
        minFreeDownloadMb = range(root, "min_free_download_mb", 1, 16 * MB);
        minBatteryPercent = (int) range(root, "min_battery_percent", 0, 100);
        appLeaveQuietSeconds = range(root, "app_leave_quiet_s", 0, 600);
        appLeaveWaitMaxSeconds = range(root, "app_leave_wait_max_s", 60, 86400);
        appLeaveShowSeconds = range(root, "app_leave_show_s", 0, 30);
        homeRequestFreshSeconds = range(root, "home_request_fresh_s", 10, 3600);

        JSONObject expected = Json.child(root, "expected");
        if (expected == null) {
            throw new InvalidException("tuning.json: no expected");
        }
        downloadKibPerSecond = positive(expected, "download_kib_s");
        applyKibPerSecond = positive(expected, "apply_kib_s");
        appInstallSeconds = positive(expected, "app_install_s");
        buildSeconds = positive(expected, "build_s");
        buildBeforeCompileSeconds = range(expected, "build_before_compile_s", 0, MB);
        buildUnitMs = range(expected, "build_unit_ms", 0, 16 * MB);
        buildAfterCompileSeconds = range(expected, "build_after_compile_s", 0, MB);
        buildUnits = range(expected, "build_units", 1, MB);

        JSONObject skip = Json.child(root, "skip");
        if (skip == null) {
            throw new InvalidException("tuning.json: no skip");
        }
        fullBuildMinPercent = (int) range(skip, "full_build_min_percent", 1, 100);
        bigDownloadMb = range(skip, "big_download_mb", 1, MB);

        // The top-level brand list reuses KeepAlive.words with empty allowed, so its entries are
        // lower case. That matches installsByHand, which lower-cases the device names before
        // lookup.
        selfInstallByHandBrands = KeepAlive.words(root, "self_install_by_hand_brands", true);

        JSONObject heat = Json.child(root, "heat");
        if (heat == null) {
            throw new InvalidException("tuning.json: no heat");
        }
        this.heat = new Heat(heat);

        JSONObject keepAlive = Json.child(root, "keep_alive");
        if (keepAlive == null) {
            throw new InvalidException("tuning.json: no keep_alive");
        }
        this.keepAlive = new KeepAlive(keepAlive);
    }

    /**
     * Example: 512 MB gives 536,870,912 bytes.
     */
    public long minFreeDownloadBytes() {
        return minFreeDownloadMb * MB;
    }

    /**
     * Task killer signatures and how long to wait when work is stopped. words() accepts only
     * lower-case text.
     */
    public static final class KeepAlive {
        public final List<String> cleanerBrands;
        public final List<String> cleanerWords;

        /** How long to wait for the work to stop after a cancel. */
        public final long cancelStopWaitMs;
        /** How long to wait when the system stops the work. */
        public final long systemStopWaitMs;
        /** Automatic re-runs within one Start. */
        public final int autoResumeMax;
        /** Number of run logs kept. */
        public final int logRuns;

        private KeepAlive(JSONObject root) {
            cleanerBrands = words(root, "cleaner_brands", false);
            cleanerWords = words(root, "cleaner_words", false);
            // Seconds in the file become milliseconds here: a cancel_stop_wait_s of 30 gives
            // 30,000.
            cancelStopWaitMs = range(root, "cancel_stop_wait_s", 1, 600) * 1000L;
            systemStopWaitMs = range(root, "system_stop_wait_s", 1, 10) * 1000L;
            autoResumeMax = (int) range(root, "auto_resume_max", 0, 20);
            logRuns = (int) range(root, "log_runs", 1, 20);
        }

        /**
         * Throws when the key holds no array, or when the array is empty and mayBeEmpty is false.
         * Because && binds tighter than ||, an empty list passes only with mayBeEmpty set to true.
         */
        private static List<String> words(JSONObject root, String name, boolean mayBeEmpty) {
            JSONArray array = Json.array(root, name);
            if (array == null || array.length() == 0 && !mayBeEmpty) {
                throw new InvalidException("tuning.json: " + name + " is not a list");
            }

            List<String> words = new ArrayList<>();
            for (int index = 0; index < array.length(); index++) {
                Object entry = array.opt(index);
                if (!(entry instanceof String)) {
                    throw new InvalidException(
                        "tuning.json: keep_alive " + name + " has an entry that is not lower-case text");
                }
                String word = (String) entry;
                // An entry must be non-blank and equal to its own root-locale lower-case form, so
                // "foo" passes while "Foo" and "  " fail. Accepted words are kept untrimmed.
                if (word.trim().isEmpty() || !entry.equals(word.toLowerCase(Locale.ROOT))) {
                    throw new InvalidException(
                        "tuning.json: keep_alive " + name + " has an entry that is not lower-case text");
                }
                words.add(word);
            }
            // Unmodifiable, so callers cannot alter the parsed list.
            return Collections.unmodifiableList(words);
        }
    }

    public static final class Heat {
        /** Percent limits by thermal status; never rising. */
        public final int[] statusPercent;
        /** Percent limits by battery temperature band; never rising. */
        public final int[] batteryPercent;
        /** The battery temperature of each band, ascending. */
        public final int[] batteryC;
        public final int batteryResumeC;
        public final int stepUpMarginC;
        public final int stepUpHoldSeconds;

        private Heat(JSONObject root) {
            // status_percent needs 1 to 8 entries and battery_percent 0 to 16. Every entry lies
            // between 0 and 100 and never rises, though equal neighbours are allowed.
            statusPercent = percents(root, "status_percent", 1, 8);
            batteryPercent = percents(root, "battery_percent", 0, 16);
            batteryC = list(root, "battery_c", 0, 16, 0, 100);
            // The two battery arrays pair up index by index, as in battery_c [38, 41, 44] with
            // battery_percent [80, 50, 20].
            if (batteryC.length != batteryPercent.length) {
                throw new InvalidException("tuning.json: heat battery_c and battery_percent differ in length");
            }
            // Strictly ascending: a repeated temperature such as [38, 38] fails, while the percent
            // lists only forbid rises.
            for (int index = 1; index < batteryC.length; index++) {
                if (batteryC[index] <= batteryC[index - 1]) {
                    throw new InvalidException("tuning.json: heat battery_c is not ascending");
                }
            }
            batteryResumeC = (int) range(root, "battery_resume_c", 0, 100);
            stepUpMarginC = (int) range(root, "step_up_margin_c", 0, 20);
            stepUpHoldSeconds = (int) range(root, "step_up_hold_s", 0, 600);
        }

        private static int[] percents(JSONObject root, String name, int min, int max) {
            int[] values = list(root, name, min, max, 0, 100);
            for (int index = 1; index < values.length; index++) {
                if (values[index] > values[index - 1]) {
                    throw new InvalidException("tuning.json: heat " + name + " rises");
                }
            }
            return values;
        }

        private static int[] list(JSONObject root, String name, int min, int max, int low, int high) {
            JSONArray array = Json.array(root, name);
            if (array == null || array.length() < min || array.length() > max) {
                throw new InvalidException("tuning.json: heat " + name + " is not a list of " + min + " to " + max);
            }
            int[] values = new int[array.length()];
            for (int index = 0; index < values.length; index++) {
                Object entry = array.opt(index);
                // Only Integer objects from the JSON parser pass, so a quoted number such as "50"
                // is rejected like an out-of-range one.
                if (!(entry instanceof Integer) || (Integer) entry < low || (Integer) entry > high) {
                    throw new InvalidException("tuning.json: heat " + name + " has an entry that is not a number in range");
                }
                values[index] = (Integer) entry;
            }
            return values;
        }
    }

    /**
     * The object and the format are checked before building, so a format other than 2 never
     * reaches the constructor. An absent format is reported as "format null".
     */
    public static Tuning parse(String json) {
        JSONObject root = Json.object(json);
        if (root == null) {
            throw new InvalidException("tuning.json is not a JSON object");
        }
        Long format = Json.integer(root, "format");
        if (format == null || format != FORMAT) {
            throw new InvalidException("tuning.json: format " + format + " is not " + FORMAT);
        }
        return new Tuning(root);
    }

    private static long positive(JSONObject object, String key) {
        // Bounds are inclusive, so positive means 1 up to Long.MAX_VALUE.
        return range(object, key, 1, Long.MAX_VALUE);
    }

    /**
     * Both bounds are inclusive: min 0 and max 100 accept 0 and 100 and reject 101. A null from
     * Json.integer fails the same way as an out-of-range value.
     */
    private static long range(JSONObject object, String key, long min, long max) {
        Long value = Json.integer(object, key);
        if (value == null || value < min || value > max) {
            throw new InvalidException("tuning.json: " + key + " is not a number in range");
        }
        return value;
    }

    /** Thrown for a tuning file that is not a valid JSON object or has a bad value. */
    public static final class InvalidException extends RuntimeException {
        InvalidException(String message) {
            super(message);
        }
    }
}
