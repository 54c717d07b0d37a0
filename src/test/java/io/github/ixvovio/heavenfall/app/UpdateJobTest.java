package io.github.ixvovio.heavenfall.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenterix.port.R;

import io.github.ixvovio.heavenfall.Installed;
import io.github.ixvovio.heavenfall.UpdateCheck;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import releases.ReleaseServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {
    private ReleaseServer server;

    @After
    public void stop() {
        if (server != null) server.close();
        System.clearProperty(TestReleases.SETTING);
    }

    @Test
    public void installRunsTheJobToTheInstalledState() throws Exception {
        AppRun run = new AppRun().access();
        run.gameFolder();
        server = new ReleaseServer(run.releases("1.0.0"), 0);
        System.setProperty(TestReleases.SETTING, server.address());
        Activity home = run.home().get();
        AppRun.waitFor(() -> AppRun.text(home, R.id.hf_main).equals("Install"), 5000);
        System.out.println("STATE " + AppRun.text(home, R.id.hf_state) + " / " + AppRun.text(home, R.id.hf_main));
        System.out.println("ENABLED " + home.findViewById(R.id.hf_main).isEnabled() + " blocks " + AppRun.blocks(home));
        home.findViewById(R.id.hf_main).performClick();
        AppRun.settle();
        AppRun.choose("Not now");
        run.serve(() -> !UpdateService.running(), 60000);
        AppRun.settle();
        System.out.println("PROGRESS " + UpdateService.progress().phase + " " + UpdateService.progress().state + " " + UpdateService.progress().failureReason);
        System.out.println("STATE " + AppRun.text(home, R.id.hf_state) + " / " + AppRun.text(home, R.id.hf_main)
                + " / " + AppRun.text(home, R.id.hf_failure_reason));
        Installed installed = UpdateCheck.readInstalled(Locations.installedFile(run.context));
        System.out.println("INSTALLED " + (installed == null ? null : installed.toJson()));
        java.io.File mod = io.github.ixvovio.heavenfall.LauncherMod.modDir(Locations.home(run.context));
        System.out.println("MODDIR " + mod + " digest " + io.github.ixvovio.heavenfall.ModCode.digestOrNull(mod));
        try (java.util.stream.Stream<java.nio.file.Path> w = java.nio.file.Files.walk(mod.getParentFile().toPath())) { w.forEach(x -> System.out.println("FILE " + x)); }
        assertTrue(installed != null);
        assertEquals("1.0.0", installed.modVersion);
    }
}
