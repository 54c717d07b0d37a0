/*
 * Opens Home with nothing in place and checks that it starts the assistant only once. The first
 * Home polls for a started activity and reads its class, while a second Home starts nothing.
 */
package io.github.ixvovio.heavenfall.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenterix.port.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {
    private final AppRun run = new AppRun().access();

    @org.junit.After
    public void stop() {
        run.stop();
    }

    @Test
    public void withNothingFoundHomeOpensTheAssistantOnce() {
        Activity home = run.home().get();
        AppRun.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null, 5000);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AssistantActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Heavenfall", AppRun.text(home, R.id.hf_title));

        // The second Home in the same run starts no activity, so the assistant opens once per run,
        // not once per Home.
        Activity again = run.home().get();
        AppRun.settle();
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
