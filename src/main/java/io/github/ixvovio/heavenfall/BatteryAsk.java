/*
 * Decides whether to ask now. It asks only when fixes is true, sdk is at least 23, exempt is false
 * and Memory reports no earlier ask, and it calls remember before returning true.
 */
package io.github.ixvovio.heavenfall;

public final class BatteryAsk {
    public static final int FIRST_SDK = 23;

    private BatteryAsk() {}

    public static boolean ask(int sdk, boolean exempt, boolean fixes, Memory memory) {
        if (!fixes || sdk < FIRST_SDK || exempt || memory.asked()) return false;
        memory.remember();
        return true;
    }

    public interface Memory {
        boolean asked();
        void remember();
    }
}
