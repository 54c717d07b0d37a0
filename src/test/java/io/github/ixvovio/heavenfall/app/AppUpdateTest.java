/*
 * Drives a full self-update under Robolectric. A served releases folder offers the app at 1.4.0,
 * and the package manager is primed so the downloaded APK reads as this package with the same
 * signer. Home's main button then starts the update job, and the test follows UpdateService by
 * polling its progress key: first waiting for the player to leave, then installing once no app
 * process is listed, then ending after a success status reaches the install receiver. AppRun holds
 * the context and served files that every step shares, and stop() releases them after each test.
 */
package io.github.ixvovio.heavenfall.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.fenterix.port.R;

import io.github.ixvovio.heavenfall.JobProgress;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own update: the APK downloaded, checked and handed to Android's installer. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * access() gives the app all-files access up front, the state AssistantTest reaches only after
     * its settings step.
     */
    private final AppRun run = new AppRun().access();

    @After
    public void stop() {
        // Ends whatever AppRun started for the test, so a running service does not leak into the
        // next test.
        run.stop();
    }

    @Test
    public void aNewerAppIsCheckedAndInstalledOnceThePlayerLeaves() throws Exception {
        run.gameFolder();
        File releases = run.releases("1.0.0");
        // The APK's content is only text; what Android would read from it comes from the archive
        // info set below.
        AppRun.write(new File(releases, "ixvovio/heavenfall/1.4.0/heavenfall.apk"), "the app at 1.4.0");
        run.serveReleases("1.0.0");

        // What Android reads of the installed app and of the downloaded one: the same signer.
        PackageManager packages = run.context.getPackageManager();
        SigningInfo signer = new SigningInfo();
        shadowOf(signer).setSignatures(new Signature[] {new Signature(new byte[] {1, 2, 3})});
        // The installed package gets the same signer as the archive, so comparing the two sees
        // equal signatures.
        shadowOf(packages).getInternalMutablePackageInfo(run.context.getPackageName()).signingInfo = signer;
        PackageInfo apk = new PackageInfo();
        apk.packageName = run.context.getPackageName();
        apk.versionName = "1.4.0";
        apk.setLongVersionCode(10400);
        apk.signingInfo = signer;
        // Archive info is keyed by the absolute path of heavenfall.apk in the downloads folder, so
        // it is returned only for that path.
        shadowOf(packages).setPackageArchiveInfo(
                new File(Locations.places(run.context).downloads, "heavenfall.apk").getAbsolutePath(), apk);
        shadowOf(packages).setCanRequestPackageInstalls(true);

        Activity home = run.home().get();
        // Waits up to 5 s for Home's check to finish, so the click acts on the state the check
        // produced.
        AppRun.waitFor(() -> !AppRun.text(home, R.id.hf_state).startsWith("Checking"), 5000);
        home.findViewById(R.id.hf_main).performClick();
        AppRun.settle();
        // Answers the dialog the click opens; the job still goes on to the leave-app states below.
        AppRun.choose("Not now");
        PackageInstaller installer = packages.getPackageInstaller();
        // The new app waits in a session until the player has left the app.
        assertTrue(run.serve(() -> "hf_state_job_leave_app_last".equals(UpdateService.progress().state.key)
                || "hf_state_job_leave_app_then".equals(UpdateService.progress().state.key), 60000));
        // Exactly one installer session holds the new app while it waits.
        assertEquals(1, installer.getAllSessions().size());
        // An empty process list stands for the player having left, which lets the job move to
        // installing.
        shadowOf(run.context.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
        assertTrue(run.serve(() -> "hf_state_job_installing_app".equals(UpdateService.progress().state.key), 30000));
        // Android installs it and answers through the session's receiver, as its installer does.
        run.context.sendBroadcast(new android.content.Intent(SelfUpdate.ACTION)
                .setClass(run.context, InstallResultReceiver.class)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, installer.getAllSessions().get(0).getSessionId())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        // After the success status the service stops within 30 s and ends in RESTARTING, not DONE.
        assertTrue(run.serve(() -> !UpdateService.running(), 30000));
        assertEquals(JobProgress.Phase.RESTARTING, UpdateService.progress().phase);
    }
}
