/*
 * Walks the setup assistant through its three steps. With all-files access refused through
 * AppOpsManager, its action button sends the player to the system's all-files access screen; once
 * access is given and the saved folder is cleared, it offers a folder picker; once a folder is
 * chosen, it offers Finish. Each step is reached by pressing check again and polling the step's
 * button text for up to 5 s.
 */
package io.github.ixvovio.heavenfall.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenterix.port.HeavenfallScreens;
import com.fenterix.port.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssistantTest {

    @Test
    public void theAssistantAsksForAccessThenForTheFolderThenFinishes() throws Exception {
        // This run starts from phone() rather than access(), so access is granted only later in
        // the test.
        AppRun run = new AppRun().phone();
        // All-files access not given yet.
        shadowOf(run.context.getSystemService(android.app.AppOpsManager.class)).setMode(
                android.app.AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(),
                run.context.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
        Activity assistant = Robolectric.buildActivity(AssistantActivity.class).setup().get();
        AppRun.waitFor(() -> "Give access".equals(AppRun.text(assistant, R.id.hf_step_action)), 5000);
        assistant.findViewById(R.id.hf_step_action).performClick();
        // The click starts an activity instead of changing the screen; its intent names the system
        // settings screen.
        Intent settings = shadowOf(assistant).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", settings.getAction());

        // Access given in the settings, the player comes back and chooses the dumps' folder.
        run.access();
        File dumps = run.gameFolder();
        // The folder is the player's to choose here.
        new File(HeavenfallScreens.homeRequestFile(run.context).getParentFile(), "game_folder.txt").delete();
        assistant.findViewById(R.id.hf_check_again).performClick();
        AppRun.waitFor(() -> "Choose folder".equals(AppRun.text(assistant, R.id.hf_step_action)), 5000);
        assistant.findViewById(R.id.hf_step_action).performClick();
        AppRun.settle();
        // The "▸ " entry enters the dumps' folder, and "Use this folder" then saves it.
        AppRun.choose("▸ " + dumps.getName());
        AppRun.choose("Use this folder");
        assertEquals(dumps, HeavenfallScreens.savedFolder(run.context));
        assistant.findViewById(R.id.hf_check_again).performClick();
        // Check again is needed once more before the leave button turns to Finish.
        AppRun.waitFor(() -> "Finish".equals(AppRun.text(assistant, R.id.hf_leave)), 5000);
        assertEquals("Finish", AppRun.text(assistant, R.id.hf_leave));
    }
}
