/*
 * Turns build progress events into a live estimate of milliseconds left. Callers feed start,
 * compile-stage samples, the builder's cache line and byte counts, using the static parsers to
 * pull number pairs from output lines, then poll msLeft. Before compiling, the estimate is a fixed
 * budget built from the tuning values. Once the cache line sets a baseline, compiled units or
 * copied bytes are timed from the halfway point of the progress so far up to now. After install or
 * a full compile, only the after-phase countdown remains.
 */
package io.github.ixvovio.heavenfall;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Live time-remaining estimate for the build; pure. */
public final class BuildEta {

    public static final int MIN_UNITS = 4; // trusting the slope needs some history

    private static final Pattern CACHE_LINE = Pattern.compile(
            "^objects' cache .*: (\\d+) objects from it, (\\d+) to compile");
    private static final Pattern BYTES_LINE =
            Pattern.compile("^(?:@@)?bytes compile (\\d+) (\\d+)\\s*$");

    private final long beforeMs;
    private final long unitMs;
    private final long afterMs;
    private final long expectedUnits;

    /**
     * -1 means not started; sample and cache also set it on first use, so msLeft works even
     * without start.
     */
    private long startedMs = -1;
    private long kept;
    /**
     * Stays -1 until cache runs; while it is negative, sample and bytes keep no history and msLeft
     * uses the coarse unit count.
     */
    private long baseline = -1;
    private long total;
    private long done = -1;
    private long toCompile = -1;
    private long bytesTotal;
    /**
     * Set once, by the first install stage, a compile sample whose done reaches total, or a cache
     * line with nothing to compile; after that msLeft only counts down afterMs.
     */
    private long allDoneMs = -1;
    private boolean compiling;
    /**
     * Each entry is {timeMs, count}, strictly rising in count; the first entry is the baseline
     * seeded by cache.
     */
    private final List<long[]> samples = new ArrayList<>();
    private final List<long[]> byteSamples = new ArrayList<>();

    public BuildEta(long beforeMs, long unitMs, long afterMs, long expectedUnits) {
        this.beforeMs = Math.max(0, beforeMs);
        this.unitMs = Math.max(0, unitMs);
        this.afterMs = Math.max(0, afterMs);
        this.expectedUnits = Math.max(0, expectedUnits);
    }

    public static BuildEta of(Tuning tuning) {
        return new BuildEta(tuning.buildBeforeCompileSeconds * 1000L, tuning.buildUnitMs,
            tuning.buildAfterCompileSeconds * 1000L, tuning.buildUnits);
    }

    public void start(long nowMs, long keptUnits) {
        startedMs = nowMs;
        kept = Math.max(0, keptUnits);
    }

    /** One progress sample; the compile done counter doubles as the compile slope once the cache line sets the baseline. */
    public void sample(long nowMs, String stage, long sampleDone, long sampleTotal) {
        if (startedMs < 0) startedMs = nowMs;
        if ("install".equals(stage)) {
            if (allDoneMs < 0) allDoneMs = nowMs;
            return;
        }
        if (!"compile".equals(stage) || sampleTotal <= 0 || sampleDone < 0) return;
        compiling = true;
        total = sampleTotal;
        done = sampleDone;
        if (sampleDone >= sampleTotal && allDoneMs < 0) allDoneMs = nowMs;
        // History is kept only once a baseline exists and only when the count rises, so a repeated
        // count is dropped; the list cannot be empty here because cache seeded it.
        if (baseline < 0 || sampleDone <= samples.get(samples.size() - 1)[1]) return;
        samples.add(new long[] {nowMs, sampleDone});
    }

    /** The builder's opening count; it resets the samples and sets the baseline. */
    public void cache(long nowMs, long fromCache, long toCompile) {
        if (startedMs < 0) startedMs = nowMs;
        if (fromCache < 0 || toCompile < 0) return;
        this.toCompile = toCompile;
        compiling = true;
        samples.clear();
        byteSamples.clear();
        // If compile samples already counted past the cache figure, the larger done count becomes
        // the baseline, so compiled starts at zero instead of going negative.
        baseline = Math.max(fromCache, done);
        samples.add(new long[] {nowMs, baseline});
        if (toCompile == 0 && allDoneMs < 0) allDoneMs = nowMs;
    }

    /** One byte sample; ignored until the baseline is set. Only climbing samples are kept. */
    public void bytes(long nowMs, long sampleDone, long sampleTotal) {
        if (sampleTotal <= 0 || sampleDone < 0) return;
        bytesTotal = sampleTotal;
        if (baseline < 0) return;
        if (!byteSamples.isEmpty() && sampleDone <= byteSamples.get(byteSamples.size() - 1)[1]) return;
        byteSamples.add(new long[] {nowMs, sampleDone});
    }

    public long msLeft(long nowMs) {
        if (startedMs < 0) return -1;
        // With afterMs 30000 and 10000 ms since completion this gives 20000, floored at 0.
        if (allDoneMs >= 0) return Math.max(0, afterMs - (nowMs - allDoneMs));
        if (!compiling) {
            // Fixed budget: the before-compile time still remaining, plus unitMs for each expected
            // unit not already kept, plus afterMs.
            long workLeft = Math.max(0, expectedUnits - kept) * unitMs;
            return Math.max(0, beforeMs - (nowMs - startedMs)) + workLeft + afterMs;
        }
        if (baseline < 0) // compiling but no cache line yet: coarse until it lands
            return Math.min(Math.max(0, total - done), Math.max(0, expectedUnits - kept)) * unitMs + afterMs;

        long[] now = samples.get(samples.size() - 1);
        long compiled = now[1] - baseline;
        long left = Math.max(0, toCompile - compiled);
        long[] firstBytes = byteSamples.isEmpty() ? null : byteSamples.get(0);
        long[] currentBytes = byteSamples.isEmpty() ? null : byteSamples.get(byteSamples.size() - 1);
        boolean hasBytes = firstBytes != null && bytesTotal > firstBytes[1];
        if (compiled >= MIN_UNITS) {
            if (hasBytes && currentBytes[1] > firstBytes[1]) {
                // Halfway between the first and latest byte counts: first 1000 and current 5000
                // give 3000, and the first sample at or above it starts the timed span, so the
                // slope reflects recent speed.
                long threeQuarter = firstBytes[1] + ((currentBytes[1] - firstBytes[1]) / 2);
                long[] byteSpan = firstBytes;
                for (long[] sample : byteSamples) {
                    if (sample[1] >= threeQuarter) {
                        byteSpan = sample;
                        break;
                    }
                }
                long copiedSpan = currentBytes[1] - byteSpan[1];
                long timeSpan = nowMs - byteSpan[0];
                // With the span at 20000 ms and 3200 bytes, and now at 40000 ms with 5000 of 9000
                // bytes, 20000/1800 ms per byte times 4000 bytes left is about 44444 ms, plus
                // afterMs.
                if (copiedSpan > 0 && timeSpan > 0)
                    return Math.round((double) timeSpan / copiedSpan
                        * Math.max(0, bytesTotal - currentBytes[1])) + afterMs;
            }
            // Baseline 100 and latest 120 give a midpoint of 110; one large jump can make the
            // latest sample the span, leaving unitsSince zero and falling back to unitMs per unit.
            long threeQuarterDone = baseline + compiled / 2;
            long[] span = samples.get(0);
            for (long[] sample : samples) {
                if (sample[1] >= threeQuarterDone) {
                    span = sample;
                    break;
                }
            }
            long unitsSince = now[1] - span[1];
            long msSince = nowMs - span[0];
            if (unitsSince > 0 && msSince > 0) return Math.round((double) msSince / unitsSince * left) + afterMs;
            return left * unitMs + afterMs;
        }
        // Below MIN_UNITS, the share of bytes still to copy scales toCompile: total 10000, first 0
        // and current 2500 give 0.75; hasBytes guarantees a positive divisor.
        if (hasBytes) {
            // bytes already moved measure the remaining work the unit count cannot see.
            double remaining = (double) (bytesTotal - currentBytes[1])
                / (bytesTotal - firstBytes[1]);
            return Math.round(toCompile * Math.min(1d, remaining) * unitMs) + afterMs;
        }
        return left * unitMs + afterMs; // too little history even for the coarse slope
    }

    /** {done,total} on a {@code @@bytes compile} line; null otherwise. */
    public static long[] bytesLine(String line) {
        if (line == null) return null;
        // The line is trimmed first, so trailing spaces still match; digits too long for a long
        // give null.
        Matcher m = BYTES_LINE.matcher(line.trim());
        if (!m.find()) return null;
        try {
            return new long[] {Long.parseLong(m.group(1)), Long.parseLong(m.group(2))};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** {fromCache,toCompile} off the builder's cache line; null for any other line. */
    public static long[] cacheLine(String line) {
        if (line == null) return null;
        Matcher m = CACHE_LINE.matcher(line.trim());
        if (!m.find()) return null;
        try {
            return new long[] {Long.parseLong(m.group(1)), Long.parseLong(m.group(2))};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
