package io.github.ixvovio.heavenfall;

import java.util.ArrayList;
import java.util.List;

/**
 * What the app knows about its own deaths: an ending owed to the app's own hand is written down with
 * what the app was doing.
 *
 *   one line per row: <epoch-ms> TAB <process> TAB <what it was doing>
 */
public final class OwnEnds {

    public static final class End {
        public final long time;
        /** The process that died, named the way the system names it: the report reads them together. */
        public final String process;
        /** What the app was doing when it was ending, in the app's words. */
        public final String why;

        End(long time, String process, String why) {
            this.time = time;
            this.process = process;
            this.why = why;
        }
    }

    /** Rows kept, and the window in which an ending of a known process explains a signal the system gives. */
    public static final int KEEP = 20;
    /**
     * For example, a SIGKILL at 100000 is explained by a record from 85000 (gap 15000) through
     * 102000 (gap -2000).
     */
    private static final long WINDOW_MS = 15000L;
    // how far after the ending a record may still be dated
    private static final long SKEW_MS = 2000L;
    private static final int SIGKILL = 9;
    private static final int SIGNALED = 2;

    private OwnEnds() {
    }

    public static String line(long time, String process, String why) {
        // Tabs and line breaks are blanked so every record stays one row of three columns. A null
        // process or why becomes "", and parse() then drops that row.
        return time + "\t" + clean(process) + "\t" + clean(why) + "\n";
    }

    private static String clean(String s) {
        return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }

    public static List<End> parse(String text) {
        List<End> out = new ArrayList<>();
        if (text == null) return out;
        for (String row : text.split("\n")) {
            // Limit -1 keeps trailing empty columns, so a row with an empty why still counts three
            // columns and is rejected by the check below.
            String[] cols = row.split("\t", -1);
            if (cols.length != 3 || cols[1].isEmpty() || cols[2].isEmpty()) continue;
            try {
                out.add(new End(Long.parseLong(cols[0].trim()), cols[1], cols[2]));
            } catch (NumberFormatException e) {
                // a row without a readable time is skipped
            }
        }
        return out;
    }

    /** The last KEEP rows, in the one form they are written in. */
    public static String keep(String text) {
        List<End> all = parse(text);
        StringBuilder out = new StringBuilder();
        // For example, 25 readable rows give start index 5, keeping rows 5 to 24. Rows that
        // parse() drops are lost here too.
        for (int i = Math.max(0, all.size() - KEEP); i < all.size(); i++) {
            End e = all.get(i);
            out.append(line(e.time, e.process, e.why));
        }
        return out.toString();
    }

    /**
     * The app's own account of an ending the system just described, or null when it has none.
     *
     * Only a signaled ending by SIGKILL is claimed, only by a record of the same process dated from
     * WINDOW_MS before the ending to SKEW_MS after it; the latest such record wins.
     */
    public static String why(List<End> ends, String process, long endedAt, int reason, int signal) {
        // The reason and signal codes are the system's numbering: signaled is 2, SIGKILL is 9.
        if (reason != SIGNALED || signal != SIGKILL || process == null) return null;
        String why = null;
        for (End e : ends) {
            // The gap is positive when the record comes before the ending.
            long gap = endedAt - e.time;
            // Later rows overwrite earlier ones, so the last matching row in the list wins,
            // whatever its time.
            if (e.process.equals(process) && gap >= -SKEW_MS && gap <= WINDOW_MS) why = e.why;
        }
        return why;
    }
}
