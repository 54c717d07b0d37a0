package io.github.ixvovio.heavenfall.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.fenterix.port.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {
    @Test
    public void homeOpensFromTheLaunchIntent() throws Exception {
        AppRun run = new AppRun().access();
        run.gameFolder();
        Activity home = run.home().get();
        AppRun.waitFor(() -> !AppRun.text(home, R.id.hf_state).contains("Checking"), 5000);
        for (int id : new int[] {R.id.hf_title, R.id.hf_versions, R.id.hf_state, R.id.hf_main, R.id.hf_play, R.id.hf_failure_reason, R.id.hf_failure_advice}) {
            System.out.println("VIEW " + home.getResources().getResourceEntryName(id) + ": " + AppRun.text(home, id));
        }
        System.out.println("NEXT " + org.robolectric.Shadows.shadowOf(home).getNextStartedActivity());
        assertEquals(HomeActivity.class, home.getClass());
    }
}
