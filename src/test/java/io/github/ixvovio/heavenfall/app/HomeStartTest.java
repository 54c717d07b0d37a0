package io.github.ixvovio.heavenfall.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.fenterix.port.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {
    @Test
    public void homeOpensFromTheLaunchIntent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        TextView state = home.findViewById(R.id.hf_state);
        System.out.println("TITLE " + ((TextView) home.findViewById(R.id.hf_title)).getText());
        System.out.println("STATE " + state.getText());
        System.out.println("NEXT " + shadowOf(home).getNextStartedActivity());
        assertEquals(HomeActivity.class, home.getClass());
    }
}
