package io.github.ixvovio.heavenfall.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenterix.port.HeavenfallBridge;

import io.github.ixvovio.heavenfall.Editions;
import io.github.ixvovio.heavenfall.HomeModel;
import io.github.ixvovio.heavenfall.ReleaseClient;
import io.github.ixvovio.heavenfall.UpdateCheck;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Looks for a newer release in the background, one check at a time.
 */
public final class UpdateChecker {

    private UpdateChecker() {}

    /** Answers once the question has an answer - on the main thread, so the screen can repaint. */
    public interface Done {
        void onChecked();
    }

    /**
     * Posts results to the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final AtomicBoolean RUNNING = new AtomicBoolean();

    /** The last release found in this process (see {@link UpdateCheck#fill}). */
    private static volatile UpdateCheck.Latest last;

    /** Whether the question is asked at all. */
    public static boolean enabled(Context context) {
        return HeavenfallBridge.updatesOn(context);
    }

    /** What the last check found, or null. */
    public static UpdateCheck.Latest last() {
        return last;
    }

    /** Marks that a new check is owed; consumed by {@link #takeRecheck}. */
    public static void requestRecheck() {
        recheck = true;
    }

    /** Returns whether a recheck was requested, and clears the request. */
    public static boolean takeRecheck() {
        // Reads and clears the request; a request made in between is not merged.
        boolean owed = recheck;
        recheck = false;
        return owed;
    }

    /** Whether a recheck was requested. */
    private static volatile boolean recheck;

    /**
     * Starts the question unless one is already running or checks are off.
     *
     * @return whether a check was started
     */
    public static boolean check(Context context, HomeModel.Input input, Done done) {
        return check(context, input, done, false);
    }

    /**
     * @param forced true to check even when checks are off
     */
    public static boolean check(Context context, HomeModel.Input input, Done done, boolean forced) {
        // forced skips only the enabled test, not the one-at-a-time guard. The guard is taken
        // last, so a refused call never sets RUNNING.
        if (!forced && !enabled(context) || !RUNNING.compareAndSet(false, true)) {
            return false;
        }
        // Set on the caller's thread and cleared on the main thread when the check ends.
        input.checking = true;
        Context app = context.getApplicationContext();
        Thread thread = new Thread(() -> {
            // Stays null when the fetch fails.
            UpdateCheck.Latest latest = null;
            try {
                Editions editions = Config.editions(app);
                latest = UpdateCheck.fetch(new ReleaseClient(Networks.urlMap(app)),
                        editions, editions.first());
            } catch (RuntimeException ignored) {
                // Not connected, or refused: the number simply does not arrive.
            }
            final UpdateCheck.Latest finished = latest;
            MAIN.post(() -> {
                // RUNNING is cleared before done runs, so onChecked may start the next check.
                RUNNING.set(false);
                // Kept, and not only filled in, so a screen rebuilt mid-flight
                // can fill itself from it.
                if (finished != null) {
                    // Only a found release replaces last; a failed check keeps the previous one.
                    last = finished;
                    UpdateCheck.fill(finished, Config.editions(app), input);
                }
                input.checking = false;
                if (done != null) done.onChecked();
            });
        }, "heavenfall-check");
        // A daemon thread, so a pending check does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
        return true;
    }
}
