package io.github.ixvovio.heavenfall;

/**
 * Whether to ask for the notification permission now (Android 13 holds notifications behind it).
 *
 * A decision, not the asking; the dialog itself is the device's part.
 */
public final class NotificationAsk {

    /** From this level the system has the dialog. Below it the thing simply does not exist. */
    public static final int FIRST_SDK = 33;

    private NotificationAsk() {
    }

    /** Ask only where the dialog exists, the permission is not granted and it was not asked already. */
    public static boolean shouldAsk(int sdk, boolean granted, boolean alreadyAsked) {
        // Below level 33 the answer is always false, even when the permission is not granted.
        return sdk >= FIRST_SDK && !granted && !alreadyAsked;
    }
}
