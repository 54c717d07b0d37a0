/*
 * Stand-in for the controller part of SDL3's Java glue (org.libsdl.app.SDLControllerManager),
 * which no package registry serves. It answers from Android's own input devices.
 */
package org.libsdl.app;

import android.view.InputDevice;

public class SDLControllerManager {
    /** Bit set by keyboardMouse for a physical keyboard. */
    public static final int KEYBOARD = 1;
    /** Bit set by keyboardMouse for a mouse. */
    public static final int MOUSE = 2;

    private SDLControllerManager() {}

    /** One line for each input device: id, name, sources and whether it is a game controller. */
    public static String inputReport(boolean andFeed) {
        StringBuilder out = new StringBuilder();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device == null) continue;
            int sources = device.getSources();
            boolean pad = (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
            out.append(id).append(' ').append(device.getName())
                    .append(" sources=0x").append(Integer.toHexString(sources))
                    .append(pad ? " controller" : "")
                    .append(andFeed && pad ? " (fed to the game)" : "").append('\n');
        }
        return out.toString();
    }

    /** KEYBOARD and MOUSE bits for the physical keyboards and mice connected. */
    public static int keyboardMouse() {
        int found = 0;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device == null || device.isVirtual()) continue;
            if (device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC) found |= KEYBOARD;
            if ((device.getSources() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) found |= MOUSE;
        }
        return found;
    }
}
