package com.fenterix.port;

import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;

/**
 * La segunda pantalla del juego en una pantalla externa: se muestra mientras el juego la quiere
 * y la actividad está iniciada, y sigue a las pantallas que llegan y se van.
 */
final class SecondScreen implements DisplayManager.DisplayListener {
    private final GameActivity activity;
    private final DisplayManager displays;
    private boolean started;
    private boolean wanted;
    private Presentation shown;

    SecondScreen(GameActivity activity) {
        this.activity = activity;
        this.displays = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
    }

    void watch() {
        if (displays != null) displays.registerDisplayListener(this, new Handler(Looper.getMainLooper()));
        update();
    }

    void stop() {
        if (displays != null) displays.unregisterDisplayListener(this);
        started = false;
        update();
    }

    void setStarted(boolean started) {
        this.started = started;
        update();
    }

    void setWanted(boolean wanted) {
        this.wanted = wanted;
        update();
    }

    /** Whether the second screen is showing. */
    boolean showing() {
        return shown != null;
    }

    /** Shows or hides the presentation as the state now asks. */
    private void update() {
        Display target = started && wanted ? external() : null;
        if (shown != null && (target == null || shown.getDisplay().getDisplayId() != target.getDisplayId())) {
            shown.dismiss();
            shown = null;
            Diag.event("second screen: off");
        }
        if (shown == null && target != null) {
            Presentation presentation = new Presentation(activity, target);
            // The game draws its lower screen here.
            View surface = new View(presentation.getContext());
            surface.setBackgroundColor(android.graphics.Color.BLACK);
            presentation.setContentView(surface);
            try {
                presentation.show();
                shown = presentation;
                Diag.event("second screen: on " + target.getName());
            } catch (RuntimeException e) {
                Diag.event("second screen: " + e);
            }
        }
    }

    /** The first display for presentations, or null. */
    private Display external() {
        Display[] found = displays == null ? new Display[0]
                : displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        return found.length > 0 ? found[0] : null;
    }

    @Override
    public void onDisplayAdded(int displayId) {
        update();
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        update();
    }

    @Override
    public void onDisplayChanged(int displayId) {
    }
}
