/*
 * Classifies why a job stopped and decides whether to resume it automatically. Only SYSTEM stops
 * are resumed, and only while done stays below the limit.
 */
package io.github.ixvovio.heavenfall;

import java.util.Collections;
import java.util.List;

public final class AutoResume {
    public enum Stop { NONE, PLAYER, SYSTEM, ERROR }

    public static final class Decision {
        public final boolean go;
        public final List<HomeModel.Block> held;

        Decision(boolean go, List<HomeModel.Block> held) {
            this.go = go;
            this.held = held;
        }
    }

    private static final Decision NO = new Decision(false, Collections.emptyList());

    private AutoResume() {}

    public static Stop classify(String result, boolean log, List<ProcessExit> exits,
            long start, List<String> clients) {
        String kind = result == null ? "" : result.trim();
        // For a result that is still running, the first exit in list order at or after start
        // decides the outcome. With no such exit, the stop counts as SYSTEM.
        if (kind.startsWith("running")) {
            for (ProcessExit exit : exits) {
                if (exit.timestamp < start) continue;
                return exit.playerStop(clients) ? Stop.PLAYER : Stop.SYSTEM;
            }
            return Stop.SYSTEM;
        }
        // When log is true, both cancelled and failed count as SYSTEM stops. A null or
        // unrecognised result gives NONE.
        if (kind.startsWith("cancelled")) return log ? Stop.SYSTEM : Stop.PLAYER;
        if (kind.startsWith("failed")) return log ? Stop.SYSTEM : Stop.ERROR;
        return Stop.NONE;
    }

    public static Decision decide(HomeModel.Action action, boolean moved, Stop stop,
            int done, int limit, List<HomeModel.Block> held) {
        // Example: done 3 with limit 3 returns NO. When blocks are held, a resume that would go
        // ahead is refused and lists those blocks.
        if (action != HomeModel.Action.RESUME || stop != Stop.SYSTEM || moved || done >= limit) return NO;
        if (!held.isEmpty()) return new Decision(false, held);
        return new Decision(true, Collections.emptyList());
    }
}
