package io.github.ixvovio.heavenfall.app;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Build;
import android.view.InputDevice;

import io.github.ixvovio.heavenfall.PadDevices;

import java.util.ArrayList;
import java.util.List;

/**
 * The names Android itself reports for the device's game controllers, so the screen can tell the
 * player what will vibrate rather than merely that something will.
 *
 * Names only, never identifiers.
 */
final class ConnectedPads {

    private ConnectedPads() {}

    /**
     * Returns an empty list when no controller is found; two pads with the same name give that
     * name twice.
     */
    static List<String> names() {
        List<String> pads = new ArrayList<>();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            // A device can go away between listing its id and looking it up.
            if (device == null) {
                continue;
            }
            // Before API 29 there is no isExternal(), so every device counts as external.
            boolean external = Build.VERSION.SDK_INT < 29 || device.isExternal();
            if (PadDevices.isController(
                    device.getSources(), device.isVirtual(), external, device.getName())) {
                pads.add(device.getName());
            }
        }
        return pads;
    }

    /**
     * Tells the screen whenever an input device is added, removed or changed, so it can ask for
     * the names again rather than asking once.
     */
    static final class Watch implements InputManager.InputDeviceListener {
        private final InputManager manager;
        private final Runnable changed;

        Watch(Context context, Runnable changed) {
            manager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
            this.changed = changed;
            if (manager != null) {
                // A null handler delivers callbacks on the constructing thread's looper, so
                // construct this on a thread that has one.
                manager.registerInputDeviceListener(this, null);
            }
        }

        /**
         * Until this is called, the input manager keeps this listener and the runnable it holds.
         */
        void stop() {
            if (manager != null) {
                manager.unregisterInputDeviceListener(this);
            }
        }

        @Override
        public void onInputDeviceAdded(int deviceId) {
            // The device id is ignored; every kind of change runs the same callback.
            changed.run();
        }

        @Override
        public void onInputDeviceRemoved(int deviceId) {
            changed.run();
        }

        @Override
        public void onInputDeviceChanged(int deviceId) {
            changed.run();
        }
    }
}
