package io.github.ixvovio.heavenfall;

import java.util.List;
import java.util.Locale;

/**
 * What the hardware reports, turned into the words the options say.
 */
public final class PadDevices {

    /** The axis ids, by the names they are printed with. */
    private static final String[] AXIS_NAMES = {
            "X", "Y", "PRESSURE", "SIZE", "TOUCH_MAJOR", "TOUCH_MINOR", "TOOL_MAJOR", "TOOL_MINOR",
            "ORIENTATION", "VSCROLL", "HSCROLL", "Z", "RX", "RY", "RZ",
            "HAT_X", "HAT_Y", "LTRIGGER", "RTRIGGER", "THROTTLE", "RUDDER", "WHEEL",
            "GAS", "BRAKE", "DISTANCE", "TILT", "SCROLL", "RELATIVE_X", "RELATIVE_Y"};

    /** The device sources of a gamepad and of a joystick. */
    public static final int SOURCE_GAMEPAD = 0x00000401;
    public static final int SOURCE_JOYSTICK = 0x01000010;

    /** Device names that mark something that is not a pad: keyboards and virtual devices. */
    public static final String[] NOT_CONTROLLERS = {"qwerty", "virtual", "uinput", "gpio", "keypad", "consumer control"};

    private PadDevices() {
    }

    /** The name an axis goes by, or its number when it has no name. */
    public static String axisName(int axis) {
        // The array index is the axis id, so the names must stay in id order, 0 through 28.
        if (axis >= 0 && axis < AXIS_NAMES.length) return AXIS_NAMES[axis];
        // Ids 32 through 47 are the generic axes, numbered from 1: 32 gives GENERIC_1 and 47 gives
        // GENERIC_16. Ids 29 to 31 and anything else print as a number.
        if (axis >= 32 && axis <= 47) return "GENERIC_" + (axis - 31);
        return Integer.toString(axis);
    }

    /** The axes, space-separated; "none" when there are none. */
    public static String axisList(int[] axes) {
        if (axes == null || axes.length == 0) return "none";
        StringBuilder out = new StringBuilder();
        for (int axis : axes) out.append(out.length() > 0 ? " " : "").append(axisName(axis));
        return out.toString();
    }

    /**
     * Whether a device belongs on the pad list: an external, non-virtual device with a pad source whose
     * name marks it as none of NOT_CONTROLLERS.
     */
    public static boolean isController(int sources, boolean isVirtual, boolean isExternal, String name) {
        if (isVirtual || !isExternal) return false;
        // All bits of a source mask must be set, not just any one of them. A device that has only
        // part of the gamepad bits is not a pad.
        boolean padSource = (sources & SOURCE_GAMEPAD) == SOURCE_GAMEPAD
                || (sources & SOURCE_JOYSTICK) == SOURCE_JOYSTICK;
        if (!padSource) return false;
        // Keys and axes can share one device; only its name tells a keyboard from a pad.
        String who = name == null ? "" : name.toLowerCase(Locale.ROOT);
        for (String not : NOT_CONTROLLERS) if (who.contains(not)) return false;
        return true;
    }

    /** One line of connected controllers, or null when there are none. */
    public static Text connectedLine(List<String> names) {
        // names must not be null; an empty list gives no line.
        if (names.isEmpty()) return null;
        return new Text("hf_pad_connected", String.join(", ", names));
    }

    /** The home line connected pads get; null when there is none. */
    public static Text homeLine(List<String> names) {
        if (names.isEmpty()) return null;
        // One pad and several pads use different text keys.
        return names.size() == 1 ? new Text("hf_home_pad", names.get(0))
                : new Text("hf_home_pads", String.join(", ", names));
    }
}
