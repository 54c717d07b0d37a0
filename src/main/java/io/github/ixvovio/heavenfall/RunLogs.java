/*
 * Names numbered log files after a prefix and shifts them up one slot per run, so slot 0 is the
 * newest and slot keep-1 the oldest kept.
 */
package io.github.ixvovio.heavenfall;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Names and rotates the logs kept beside each run: the current one and the ones before it.
 */
public final class RunLogs {
    private RunLogs() {
    }

    /** The file a slot names; slot 0 is the file a run appends to. */
    public static File of(File folder, String prefix, int slot) {
        return new File(folder, slot == 0 ? prefix : prefix + "." + slot);
    }

    /**
     * Opens a run: ages each existing log one slot, beyond {@code keep} deleted, and leaves
     * slot 0 for the new run to create.
     */
    public static void rotate(File folder, String prefix, int keep) {
        if (keep < 1) {
            throw new IllegalArgumentException("keep at least one log");
        }
        // Example with prefix run.log and keep 3: run.log.2 is deleted, run.log.1 becomes
        // run.log.2, run.log becomes run.log.1, and any run.log.3 and above is removed.
        of(folder, prefix, keep - 1).delete();
        // The loop goes downward, so each target slot has just been emptied before anything is
        // moved into it.
        for (int slot = keep - 2; slot >= 0; slot--) {
            File log = of(folder, prefix, slot);
            // A log that cannot be moved up is deleted so its slot is free.
            if (log.isFile() && !log.renameTo(of(folder, prefix, slot + 1))) {
                log.delete();
            }
        }
        // A keep lowered between runs strands older slots no later rotation touches.
        for (int slot = keep; of(folder, prefix, slot).exists(); slot++) {
            of(folder, prefix, slot).delete();
        }
    }

    /**
     * The logs present, oldest run first; the last is the current one.
     */
    public static List<File> existing(File folder, String prefix, int keep) {
        List<File> present = new ArrayList<>();
        // Walks from the oldest slot down to 0; a keep below 1 gives an empty list.
        for (int slot = keep - 1; slot >= 0; slot--) {
            File log = of(folder, prefix, slot);
            if (log.isFile()) {
                present.add(log);
            }
        }
        return present;
    }
}
