package io.github.ixvovio.heavenfall;

/**
 * Tells when the player has been away long enough: both signs of presence must stay off for the
 * whole quiet time before it answers yes.
 */
public final class LeaveGate {

    private final long quietMs;

    /** The time at which both signs went off; -1 while either is on. */
    private long awaySince = -1;

    public LeaveGate(final long quietMs) {
        // A negative quiet time counts as zero, so the first call with both signs off already
        // answers yes.
        this.quietMs = Math.max(0L, quietMs);
    }

    /** Whether both signs have been off for at least the quiet time, as of {@code now}. */
    public boolean left(final boolean present, final boolean nearby, final long now) {
        if (present || nearby) {
            awaySince = -1;
            return false;
        }
        // The start is recorded only on the first call with both signs off. Any sign coming back
        // resets it, so the quiet time starts over.
        if (awaySince < 0) {
            awaySince = now;
        }
        // If the clock goes backwards, the difference is negative and the answer stays no.
        return now - awaySince >= quietMs;
    }
}
