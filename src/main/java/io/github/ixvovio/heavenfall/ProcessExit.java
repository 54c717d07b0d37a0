package io.github.ixvovio.heavenfall;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One ending of the app, as the system recorded it. The reason code is the system's own numbering.
 */
public final class ProcessExit {

    public final int reason;
    public final String description;
    public final int importance;
    public final long timestamp;
    /** The process that died. */
    public final String process;

    public ProcessExit(int reason, String description, int importance, long timestamp, String process) {
        this.reason = reason;
        // Null is stored as "", so playerStop() and line() need no null checks.
        this.description = description == null ? "" : description;
        this.importance = importance;
        this.timestamp = timestamp;
        this.process = process == null ? "" : process;
    }

    // the system's own numbering
    public static final int REASON_USER_REQUESTED = 10;
    public static final int REASON_USER_STOPPED = 11;
    public static final int REASON_OTHER = 13;

    /** The system's names, by the reason code they have been written under. */
    private static final String[] REASONS = {
            "unknown", "exited by itself", "killed by a signal", "low memory (the system killed it)", "crash (Java)",
            "crash (native)", "ANR (not answering)", "failed to start", "a permission changed",
            "too much resource use", "stopped by the player", "stopped by the player (user)",
            "a process it needs died", "other", "frozen", "its package changed", "the app was updated"};

    /**
     * Whether the player stopped the app: a user-requested or user-stopped ending whose description
     * contains none of the given words.
     */
    public boolean playerStop(List<String> withoutGoingAway) {
        if (reason != REASON_USER_REQUESTED && reason != REASON_USER_STOPPED) return false;
        // The description is lowercased, so only lowercase words in the list can ever match.
        String why = description.toLowerCase(Locale.ROOT);
        // Any one listed word in the description rules out a player stop.
        for (String going : withoutGoingAway) if (why.contains(going)) return false;
        return true;
    }

    public static String reasonName(int code) {
        // A code outside the table gives, for example, "reason 17".
        return code >= 0 && code < REASONS.length ? REASONS[code] : "reason " + code;
    }

    /**
     * What the report reads out: the app's own account for a signal 9 kill it recorded, otherwise the
     * system's name for the reason.
     */
    public static String reasonText(int reason, int signal, String ownKill) {
        // The app's own account is used only for reason 2 with signal 9, the same pair
        // OwnEnds.why() claims.
        if (ownKill != null && reason == SIGNALED && signal == SIGKILL)
            return "the app's own end: " + ownKill + " (it ended its own process, signal 9)";
        return reasonName(reason);
    }

    private static final int SIGKILL = 9;
    private static final int SIGNALED = 2;

    /** The report line, in the report's terms. */
    public String line() {
        // SimpleDateFormat prints in the device's default time zone. Locale.ROOT keeps the digits
        // plain.
        String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(timestamp));
        return "exit of the app: " + when + ", " + process + ": " + reasonName(reason) + ", importance "
                + importance + (description.isEmpty() ? "" : ", \"" + description + "\"");
    }
}
