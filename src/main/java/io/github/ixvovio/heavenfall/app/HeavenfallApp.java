package io.github.ixvovio.heavenfall.app;

import android.app.Application;

/**
 * Wires the process once, before anything can ask.
 */
public final class HeavenfallApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, service or receiver in this process is
        // created.
        Wiring.install(this);
    }
}
