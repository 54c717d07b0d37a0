/*
 * Turns a remaining duration into a Text: null, under a minute, minutes, or hours plus minutes.
 */
package io.github.ixvovio.heavenfall;

/** Remaining time as text, rounded up to whole minutes. */
public final class TimeLeft {
    private TimeLeft() {
    }

    public static Text of(long millis) {
        if (millis <= 0) {
            return null;
        }

        // Adding 59,999 before dividing rounds up: 61,000 ms gives 2 minutes, 60,000 gives 1, and
        // 125 minutes becomes hours "2" and minutes "5".
        long minutes = (millis + 59_999) / 60_000;
        if (minutes <= 1) {
            return new Text("hf_time_left_under_minute");
        }
        if (minutes < 60) {
            return new Text("hf_time_left_minutes", String.valueOf(minutes));
        }
        return new Text(
            "hf_time_left_hours",
            String.valueOf(minutes / 60),
            String.valueOf(minutes % 60));
    }
}
