/*
 * Covers the More screen after an install driven from Home. more() presses Home's More button and
 * builds MoreActivity from the intent it started; opens() clicks a row and returns the next
 * activity's short class name, adding " export" when the export extra is set. The second test
 * reruns the build from More through UpdateService, then writes a REBUILD home request and checks
 * that a fresh Home passes it on to More.
 */
package io.github.ixvovio.heavenfall.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenterix.port.R;

import io.github.ixvovio.heavenfall.HomeRequest;
import io.github.ixvovio.heavenfall.JobProgress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {
    private final AppRun run = new AppRun().access();
    /**
     * Set by install(), which each test must call before more() reads it.
     */
    private Activity home;

    @After
    public void stop() {
        run.stop();
    }

    private void install() throws Exception {
        home = run.installFromHome();
    }

    /** More, opened from Home's button, once its rows are in. */
    private Activity more() {
        home.findViewById(R.id.hf_more).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        // Built from Home's intent so MoreActivity sees whatever extras Home set.
        Activity more = Robolectric.buildActivity(MoreActivity.class, opened).setup().get();
        // The Credits row appearing shows the rows have loaded.
        AppRun.waitFor(() -> AppRun.button(more, "Credits") != null, 5000);
        return more;
    }

    private String opens(Activity more, String row) {
        AppRun.button(more, row).performClick();
        AppRun.settle();
        Intent next = shadowOf(more).getNextStartedActivity();
        // The regex drops everything up to the last dot, so ".SaveActivity" and a full name both
        // become "SaveActivity".
        return next.getComponent().getShortClassName().replaceFirst(".*\\.", "")
                + (next.getBooleanExtra("export", false) ? " export" : "");
    }

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        install();
        Activity more = more();
        assertEquals("SaveActivity", opens(more, "Import save"));
        assertEquals("SaveActivity export", opens(more, "Export save"));
        assertEquals("SaveFolderActivity", opens(more, "Save folder"));
        assertEquals("ExtraImportActivity", opens(more, "Event quests"));
        assertEquals("LicensesActivity", opens(more, "Credits"));
        assertEquals("LogShareActivity", opens(more, "Share log"));
        assertEquals("XxActivity", opens(more, "XX"));

        // Built on its own, with no XX dump in the folder, to check the texts it shows in that
        // case.
        Activity xx = Robolectric.buildActivity(XxActivity.class).setup().get();
        AppRun.waitFor(() -> !AppRun.text(xx, R.id.hf_xx_state).isEmpty(), 5000);
        assertEquals("The XX dump is not in the folder.", AppRun.text(xx, R.id.hf_xx_state));
        assertTrue(AppRun.text(xx, R.id.hf_xx_what).startsWith("XX lends"));

        AppRun.button(more, "Language").performClick();
        AppRun.settle();
        // Pressing Language leaves the setting at "en".
        assertEquals("en", LanguageSetting.get(run.context));
    }

    @Test
    public void buildAgainRunsTheBuildAndHomeRequestsOpenIt() throws Exception {
        install();
        // The library's time before the rebuild; the check below uses >= because a rebuild within
        // the same clock tick can keep the same time.
        long built = PhoneLibraryBuilder.library(run.context).lastModified();
        Activity more = more();
        AppRun.button(more, "Build again").performClick();
        AppRun.settle();
        // The battery question was answered at the install.
        AppRun.choose("Continue");
        assertTrue(run.serve(() -> !UpdateService.running(), 60000));
        // The message joins the failure reason with the bridge's error stage and text, so a failed
        // build shows why.
        assertEquals(String.valueOf(UpdateService.progress().failureReason) + " / "
                + com.fenterix.port.HeavenfallBridge.buildStatus().errorStage + " "
                + com.fenterix.port.HeavenfallBridge.buildStatus().errorText,
                JobProgress.Phase.DONE, UpdateService.progress().phase);
        assertTrue(PhoneLibraryBuilder.library(run.context).lastModified() >= built);

        // The game asks Home to open More's rebuild after it: Home passes the request on.
        AppRun.write(com.fenterix.port.HeavenfallScreens.homeRequestFile(run.context),
                HomeRequest.write(HomeRequest.Kind.REBUILD, System.currentTimeMillis()));
        Activity again = run.home().get();
        // The new Home starts More straight away, carrying the request's kind as EXTRA_REQUEST.
        Intent opened = shadowOf(again).getNextStartedActivity();
        assertEquals(MoreActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("REBUILD", opened.getStringExtra(MoreActivity.EXTRA_REQUEST));
    }
}
