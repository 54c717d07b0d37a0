package io.github.ixvovio.heavenfall;

/**
 * A pad drives the screen by the standard gamepad keys: A confirms, B backs out.
 */
public final class PadKeys {

    // the Android key codes of the A and B buttons
    public static final int BUTTON_A = 96;
    public static final int BUTTON_B = 97;

    /** What a key does here, or that it does nothing. */
    public static enum Press { NONE, CONFIRM, BACK }

    private PadKeys() {
    }

    /** What a key does, or that it does nothing. */
    public static Press press(int keyCode) {
        if (keyCode == BUTTON_A) return Press.CONFIRM;
        if (keyCode == BUTTON_B) return Press.BACK;
        return Press.NONE;
    }

    /**
     * Where the focus lands when there is none, or when what it was on is gone: the first control that is
     * both wanted and shown. -1 when there is none.
     */
    public static int firstFocus(boolean[] wanted, boolean[] card) {
        // The scan stops at the shorter array, so entries past it are never chosen.
        for (int i = 0; i < wanted.length && i < card.length; i++) if (wanted[i] && card[i]) return i;
        return -1;
    }

    /** Focus survives a remake of the screen while and only while its control is still there. */
    public static boolean keepFocus(boolean hadFocus, boolean stillShown) {
        return hadFocus && stillShown;
    }
}
