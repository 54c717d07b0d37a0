/*
 * Runs PhoneLibraryBuilder on its own thread while the test thread pumps Android's side through
 * run.serve, and reads the build's state through HeavenfallBridge.buildStatus. The runner helper
 * replaces the native library folder with one whose libpyrun.so is a shell script, so each test
 * decides that script's output and exit. The failures the builder derives from them are checked as
 * UpdateFailure values and in the build notification. A Control shared with the worker lets a test
 * cancel a build that is under way.
 */
package io.github.ixvovio.heavenfall.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenterix.port.HeavenfallBridge;

import io.github.ixvovio.heavenfall.Control;
import io.github.ixvovio.heavenfall.Fraction;
import io.github.ixvovio.heavenfall.JobPaths;
import io.github.ixvovio.heavenfall.LibraryBuilder;
import io.github.ixvovio.heavenfall.UpdateException;
import io.github.ixvovio.heavenfall.UpdateFailure;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The on-phone build as the update job runs it: PhoneLibraryBuilder, BuilderService, the tools. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    /**
     * access() gives the app all-files access before each build.
     */
    private final AppRun run = new AppRun().access();

    /** Builds on a worker thread while Android's side runs the services; the result or failure. */
    private Object build(Control control, Runnable meanwhile) throws Exception {
        File folder = run.gameFolder();
        JobPaths paths = Locations.paths(run.context, new File(folder, "game.3ds"),
                new File(folder, "update.cia"), null);
        // Holds either the Built result or the caught exception; callers cast to whichever they
        // expect.
        AtomicReference<Object> result = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                result.set(new PhoneLibraryBuilder(run.context, Config.tuning(run.context))
                        .build(paths, control, new Fraction() {
                            @Override public void fraction(double value) {}
                        }));
            } catch (UpdateException | RuntimeException e) {
                result.set(e);
            }
        });
        worker.start();
        // Waits until the build reports active or the worker has ended, so meanwhile acts on a
        // started build; the 20 s limit is not asserted.
        run.serve(() -> HeavenfallBridge.buildStatus().active || !worker.isAlive(), 20000);
        if (meanwhile != null) meanwhile.run();
        // Serves for up to 60 s until the worker ends; if it is still alive, the result may still
        // be null.
        run.serve(() -> !worker.isAlive(), 60000);
        return result.get();
    }

    /** Tools whose Python runner is {@code script}, in place of the APK's. */
    private void runner(String script) throws Exception {
        File bin = new File(run.context.getCacheDir(), "bin");
        // The script gets a shell header and is made executable, and nativeLibraryDir is pointed
        // at its folder so the tools run it in place of the APK's.
        AppRun.write(new File(bin, "libpyrun.so"), "#!/bin/sh\n" + script + "\n");
        new File(bin, "libpyrun.so").setExecutable(true);
        run.context.getApplicationInfo().nativeLibraryDir = bin.getAbsolutePath();
    }

    @Test
    public void aBuildEndsWithTheLibraryAndItsIdInTheAppsFiles() throws Exception {
        // The build follows the apply, which left the mod's folder.
        Locations.places(run.context).modDir.mkdirs();
        Object built = build(new Control(), null);
        assertTrue(String.valueOf(built), built instanceof LibraryBuilder.Built);
        assertEquals("c0de0001", ((LibraryBuilder.Built) built).toolsId);
        assertTrue(PhoneLibraryBuilder.stateOf(run.context).present);
        // The build leaves its scripts copied into the app's files folder.
        assertTrue(new File(run.context.getFilesDir(), "builder/scripts/tools/android/phone_build.py").isFile());
    }

    @Test
    public void theScriptsWordsBecomeTheJobsFailure() throws Exception {
        // @@stage and @@error lines in the script's output set the stage and the words; an
        // out-of-memory error while compiling maps to BUILD_COMPILE_MEMORY.
        runner("echo '@@stage compile'; echo '@@error compile the phone ran out of memory compiling'; exit 1");
        assertEquals(UpdateFailure.BUILD_COMPILE_MEMORY, ((UpdateException) build(new Control(), null)).failure);
        // With no @@error line, exit 3 during extract maps to BUILD_GAME_FILES.
        runner("echo '@@stage extract'; exit 3");
        assertEquals(UpdateFailure.BUILD_GAME_FILES, ((UpdateException) build(new Control(), null)).failure);
        // The build's own note says why, in the build's words.
        android.app.Notification note = org.robolectric.Shadows.shadowOf(
                run.context.getSystemService(android.app.NotificationManager.class)).getNotification(47);
        assertTrue(String.valueOf(note.extras.getCharSequence(android.app.Notification.EXTRA_BIG_TEXT))
                .startsWith("Your game files aren't the ones needed"));
        // kill -9 ends the script by signal with no stage or error line, which maps to
        // BUILD_MEMORY.
        runner("kill -9 $$");
        assertEquals(UpdateFailure.BUILD_MEMORY, ((UpdateException) build(new Control(), null)).failure);
    }

    @Test
    public void cancelStopsTheBuild() throws Exception {
        // exec replaces the shell with sleep, so the cancel must stop the 30 s sleep itself, well
        // inside build's 60 s wait.
        runner("echo '@@stage compile'; exec sleep 30");
        Control control = new Control();
        // Cancelled once the script runs: its compile stage is under way.
        Object result = build(control, () -> {
            // Waits until the bridge reports the compile stage, so the cancel lands mid-build
            // rather than before the script starts.
            run.serve(() -> "compile".equals(HeavenfallBridge.buildStatus().stage), 20000);
            control.cancel();
        });
        // On a build that finished instead of cancelling, fail prints the result it returned.
        if (!(result instanceof UpdateException)) fail(String.valueOf(result));
        assertEquals(UpdateFailure.CANCELLED, ((UpdateException) result).failure);
        assertEquals("cancelled", HeavenfallBridge.buildStatus().status);
    }
}
