package io.github.ixvovio.heavenfall.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.fenterix.port.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import releases.ReleaseServer;

/**
 * Starts the app as Android would, under Robolectric, with the release stand-in serving a
 * folder: HeavenfallApp, then the launcher activity from its launch intent. It prints what Home
 * shows and saves a screenshot to target/home.png.
 *
 *   -Dreleases=<folder>  the releases to serve (<owner>/<repo>/<tag>/<files>); without it, a
 *                        folder with the mod at 1.0.0 is made
 *   -Ddumps=true         puts a game folder with the game and its update on the phone
 *   -Dinstall=true       presses Install and runs the update job to its end
 */
public final class Start {

    public static void main(String[] args) throws Exception {
        String given = System.getProperty("releases", "");
        File releases = given.isEmpty()
                ? AppRun.releases(Files.createTempDirectory("releases").toFile(), "1.0.0") : new File(given);
        int code;
        try (ReleaseServer server = new ReleaseServer(releases, 0)) {
            System.setProperty(TestReleases.SETTING, server.address());
            System.out.println("releases of " + releases + " at " + server.address());
            Result result = new JUnitCore().run(Screen.class);
            for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
            code = result.wasSuccessful() ? 0 : 1;
        }
        // Robolectric leaves its main thread running.
        System.exit(code);
    }

    /** The run itself, in Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static final class Screen {
        @Test
        public void start() throws Exception {
            AppRun run = new AppRun().access();
            if (Boolean.getBoolean("dumps")) run.gameFolder();
            Activity home = run.home().get();
            AppRun.waitFor(() -> !AppRun.text(home, R.id.hf_state).startsWith("Checking"), 10000);
            if (Boolean.getBoolean("install")) {
                home.findViewById(R.id.hf_main).performClick();
                AppRun.settle();
                AppRun.choose("Not now");
                run.serve(() -> !UpdateService.running(), 120000);
                AppRun.waitFor(() -> false, 1500);
            }
            android.content.Intent opened = shadowOf(home).peekNextStartedActivity();
            if (opened != null) System.out.println("opened next: " + opened.getComponent().getShortClassName());
            for (int id : new int[] {R.id.hf_title, R.id.hf_versions, R.id.hf_state, R.id.hf_failure_reason,
                    R.id.hf_failure_advice, R.id.hf_main, R.id.hf_play, R.id.hf_skip, R.id.hf_discard,
                    R.id.hf_cancel, R.id.hf_options, R.id.hf_more}) {
                String text = AppRun.text(home, id);
                if (!text.isEmpty()) System.out.println(home.getResources().getResourceEntryName(id) + ": " + text);
            }
            String blocks = AppRun.blocks(home).trim();
            if (!blocks.isEmpty()) System.out.println("hf_blocks: " + blocks.replace("\n", " | "));
            View decor = home.getWindow().getDecorView();
            decor.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1280, 720);
            Bitmap picture = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(picture));
            File png = new File(System.getProperty("user.dir"), "target/home.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png);
        }
    }
}
