package io.github.ixvovio.heavenfall;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Runs {@link ModSwap#recover} once per root for the life of the process; later calls for the
 * same root answer {@link ModSwap.Recovery#NOTHING}. A recovery that throws is tried again on the
 * next call.
 */
public final class ModRecovery {

    private static final Set<String> DONE = new HashSet<>();

    private ModRecovery() {}

    /** Only the first call for a root runs the recovery. */
    public static synchronized ModSwap.Recovery once(File root) throws IOException {
        // Keyed by absolute path, not resolved, so two spellings of one folder count as two roots.
        String key = root.getAbsolutePath();
        if (DONE.contains(key)) return ModSwap.Recovery.NOTHING;
        ModSwap.Recovery recovery = LauncherMod.swap(root).recover();
        // The root is marked only after recover returns. A recover that throws leaves the root to
        // be tried again.
        DONE.add(key);
        return recovery;
    }

    /** Forgets which roots were recovered. */
    static synchronized void forget() {
        // After this call, the next once for any root runs recovery again.
        DONE.clear();
    }
}
