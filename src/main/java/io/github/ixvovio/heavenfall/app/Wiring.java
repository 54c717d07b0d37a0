package io.github.ixvovio.heavenfall.app;

import android.content.Context;
import android.util.Log;

import io.github.ixvovio.heavenfall.DumpIdentifier;

import java.io.File;

/**
 * Hands on, once per process, what the screens and the job take from here: the dump identifier
 * over the native engine. The engine is loaded at the first dump asked about, so a missing
 * library leaves every dump unidentified rather than the start crashed.
 */
public final class Wiring {

    private static boolean installed;

    private Wiring() {}

    public static synchronized void install(Context context) {
        if (installed) return;
        installed = true;
        PhoneReader.setIdentifier(new DumpIdentifier() {
            private DumpIdentifier engine;

            @Override
            public synchronized Identity identify(File dump) {
                if (engine == null) {
                    try {
                        engine = new NativeDumpIdentifier(new HeavenfallNative());
                    } catch (LinkageError missing) {
                        Log.w("Heavenfall", "the mod engine is missing: " + missing);
                        return Identity.NOT_A_DUMP;
                    }
                }
                return engine.identify(dump);
            }
        });
    }
}
