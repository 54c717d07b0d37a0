/*
 * Runs the updater through Home under Robolectric against served releases. It covers install,
 * offline and newer-release states, skipping, applying options, and cancel followed by resume or
 * discard. The helpers share the home field: open prepares the game folder and serves a mod
 * version before Home is built, reopen asks for a recheck and builds Home again, and press clicks
 * and settles. Each job is driven with run.serve until UpdateService stops. The outcome is then
 * read from UpdateService.progress() and from the installed record.
 */
package io.github.ixvovio.heavenfall.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenterix.port.R;

import io.github.ixvovio.heavenfall.Installed;
import io.github.ixvovio.heavenfall.JobProgress;
import io.github.ixvovio.heavenfall.UpdateCheck;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    private final AppRun run = new AppRun().access();
    /**
     * Reassigned by open, reopen and installFromHome; state() and press() always read the current
     * Home.
     */
    private Activity home;

    @After
    public void stop() {
        run.stop();
    }

    /**
     * The folder and releases must exist before Home is built, so its first check sees them. The
     * wait past "Checking" is not asserted; each test checks the state itself afterwards.
     */
    private void open(String modVersion) throws Exception {
        run.gameFolder();
        run.serveReleases(modVersion);
        home = run.home().get();
        AppRun.waitFor(() -> !state().startsWith("Checking"), 5000);
    }

    private String state() {
        return AppRun.text(home, R.id.hf_state);
    }

    private void press(int id) {
        home.findViewById(id).performClick();
        AppRun.settle();
    }

    private Installed installed() {
        // Null when nothing is installed, as the discard test asserts.
        return UpdateCheck.readInstalled(Locations.installedFile(run.context));
    }

    @Test
    public void installRunsTheJobToTheInstalledState() throws Exception {
        open("1.0.0");
        assertEquals("Heavenfall is not installed.", state());
        assertEquals("Install", AppRun.text(home, R.id.hf_main));
        press(R.id.hf_main);
        // Install asks a question before its job starts; the test answers "Not now".
        AppRun.choose("Not now");
        // The job gets up to 60000 ms; serve returns true once UpdateService has stopped running.
        assertTrue(run.serve(() -> !UpdateService.running(), 60000));
        assertEquals(JobProgress.Phase.DONE, UpdateService.progress().phase);
        AppRun.waitFor(() -> state().equals("Up to date."), 5000);
        assertEquals("Up to date.", state());
        Installed record = installed();
        assertEquals("1.0.0", record.modVersion);
        // The same id PlayTest writes for the app's own library.
        assertEquals("c0de0001", record.libraryId);
    }

    /** Home again, after the releases changed. */
    private void reopen() {
        // Asks for a fresh check, so the new Home reflects the releases served now and not an
        // earlier answer.
        UpdateChecker.requestRecheck();
        home = run.home().get();
    }

    @Test
    public void onceInstalledHomeIsOfflineWithoutTheServerAndOffersANewerRelease() throws Exception {
        home = run.installFromHome();
        // With the server stopped, the check gets no answer, and the installed Home reports
        // Offline rather than an error.
        run.stopReleases();

        reopen();
        AppRun.waitFor(() -> state().startsWith("Offline"), 10000);
        assertEquals("Offline: the update could not be checked.", state());

        run.serveReleases("1.1.0");
        reopen();
        AppRun.waitFor(() -> state().startsWith("Update available"), 5000);
        // The served tag 1.1.0 is shown as 1.1, both in the state and on the main button.
        assertEquals("Update available: 1.1", state());
        assertEquals("Update to 1.1", AppRun.text(home, R.id.hf_main));
        press(R.id.hf_skip);
        AppRun.waitFor(() -> !state().startsWith("Update available"), 5000);
        // Skip writes a record to the skipped file, and Home then stops offering that release.
        assertNotNull(io.github.ixvovio.heavenfall.Skipped.read(Locations.skippedFile(run.context)));
        assertFalse(state().startsWith("Update available"));
    }

    /** Install pressed, then Cancel before the job could end. */
    private void cancelled() throws Exception {
        open("1.0.0");
        press(R.id.hf_main);
        AppRun.choose("Not now");
        press(R.id.hf_cancel);
        // Cancel is pressed right after the job starts; serve waits for it to stop, leaving a
        // half-done job on disk.
        run.serve(() -> !UpdateService.running(), 30000);
    }

    @Test
    public void aScreenLayoutChosenInTheOptionsIsApplied() throws Exception {
        home = run.installFromHome();
        io.github.ixvovio.heavenfall.HeavenfallOptions.write(Locations.optionsFile(run.context),
                new io.github.ixvovio.heavenfall.HeavenfallOptions(true, 80, true, true, false, true, true, true, false, true));
        reopen();
        AppRun.waitFor(() -> AppRun.text(home, R.id.hf_main).equals("Apply options"), 10000);
        press(R.id.hf_main);
        // Applying options is not counted as done until UpdateService has stopped and
        // HeavenfallBridge reports no build in progress.
        run.serve(() -> !UpdateService.running() && !com.fenterix.port.HeavenfallBridge.buildBusy(), 60000);
        assertEquals(JobProgress.Phase.DONE, UpdateService.progress().phase);
        assertEquals("HUD80", installed().variant);
        byte[] code = java.nio.file.Files.readAllBytes(
                new java.io.File(Locations.places(run.context).modDir, "exefs/code.bin").toPath());
        assertEquals("HUD80N", new String(code, 4, 6, java.nio.charset.StandardCharsets.US_ASCII));
        AppRun.waitFor(() -> AppRun.text(home, R.id.hf_main).equals("Play"), 5000);
        // After a successful apply, Home shows no notes.
        assertEquals(0, ((android.view.ViewGroup) home.findViewById(R.id.hf_notes)).getChildCount());
    }

    @Test
    public void aCancelledJobResumesToTheEnd() throws Exception {
        cancelled();
        assertEquals(JobProgress.Phase.CANCELLED, UpdateService.progress().phase);
        // The cancelled job is kept as HALF_DONE, which makes Home offer Resume with the
        // unfinished-update state.
        assertEquals(io.github.ixvovio.heavenfall.HomeModel.Job.HALF_DONE, UpdateService.jobState(run.context));
        AppRun.waitFor(() -> AppRun.text(home, R.id.hf_main).equals("Resume"), 5000);
        assertEquals("The last update was not finished.", state());
        press(R.id.hf_main);
        run.serve(() -> !UpdateService.running(), 60000);
        assertEquals(JobProgress.Phase.DONE, UpdateService.progress().phase);
        // Resuming completes the job with the version it was started for.
        assertEquals("1.0.0", installed().modVersion);
    }

    @Test
    public void aCancelledJobCanBeDiscarded() throws Exception {
        cancelled();
        AppRun.waitFor(() -> home.findViewById(R.id.hf_discard).getVisibility() == android.view.View.VISIBLE, 5000);
        press(R.id.hf_discard);
        // Discard asks for confirmation in a dialog before it acts.
        AppRun.choose("Discard");
        AppRun.waitFor(() -> UpdateService.jobState(run.context) == io.github.ixvovio.heavenfall.HomeModel.Job.NONE, 5000);
        // Discarding deletes the job file and leaves no installed record. Home goes back to
        // Install, and the failure reason is hidden.
        assertFalse(Locations.places(run.context).jobFile.exists());
        assertNull(installed());
        AppRun.waitFor(() -> AppRun.text(home, R.id.hf_main).equals("Install"), 5000);
        assertEquals(android.view.View.GONE, home.findViewById(R.id.hf_failure_reason).getVisibility());
    }
}
