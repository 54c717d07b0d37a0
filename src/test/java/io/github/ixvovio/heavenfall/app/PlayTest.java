/*
 * Drives the app's play path under Robolectric: the game folder screen's checks, the folder
 * browser, the auto-play token on Home's launch intent, and the walk from Home through the folder
 * screen to the running game. Each test gets its own AppRun, made with access(), and the @After
 * method stops it. The refusal helper builds the folder screen again from a fresh intent on each
 * call, so each check sees the files the test has just changed.
 */
package io.github.ixvovio.heavenfall.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenterix.port.GameActivity;
import com.fenterix.port.GameFolderActivity;
import com.fenterix.port.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /**
     * JUnit makes a new instance for each test method, so what one AppRun sets up is not carried
     * into the next test.
     */
    private final AppRun run = new AppRun().access();
    @After
    public void stop() {
        run.stop();
    }

    /** The game folder screen on the saved folder, once it has said what stops the game. */
    private String refusal(String expected) {
        // A new activity on each call, so the check reads the folder and files as they are now,
        // not as an earlier screen found them.
        Activity check = Robolectric.buildActivity(GameFolderActivity.class,
                new Intent(run.context, GameFolderActivity.class)).setup().get();
        // The result of waitFor is not asserted here; if the text never appears within 10000 ms,
        // the caller's assertion fails and shows the screen's texts as its message.
        AppRun.waitFor(() -> AppRun.texts(check).contains(expected), 10000);
        return AppRun.texts(check);
    }

    @Test
    public void theFolderCheckRefusesAMissingOrForeignLibraryAndANotInstalledMod() throws Exception {
        java.io.File folder = run.gameFolder();
        // This first check runs before any library is written, so it finds none and offers to
        // build one on the phone.
        String missing = "libmh4u_code_native.so is missing from that folder";
        String shown = refusal(missing);
        assertTrue(shown, shown.contains(missing));
        assertTrue(shown.contains("Build on this phone"));

        // A library put in the chosen folder is the one checked while the app has none of its own.
        AppRun.write(new java.io.File(folder, "libmh4u_code_native.so"), "not a library");
        // The file carries the expected library name, so this refusal comes from its content, a
        // line of text, and not from its name.
        String notLibrary = "is not an Android (arm64) library";
        shown = refusal(notLibrary);
        assertTrue(shown, shown.contains(notLibrary));

        // A library another version's tools made.
        java.io.File library = new java.io.File(run.context.getFilesDir(), "libmh4u_code_native.so");
        // The library now goes into the app's own files folder. That makes the folder's text file
        // no longer the one checked. The id file written beside it holds a value that differs from
        // the one the last step writes.
        java.nio.file.Files.write(library.toPath(), new byte[] {0x7F, 'E', 'L', 'F', 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                3, 0, (byte) 0xB7, 0});
        AppRun.write(new java.io.File(run.context.getFilesDir(), "libmh4u_code_native.id"), "0ther001");
        String foreign = "from another version of the app";
        shown = refusal(foreign);
        assertTrue(shown, shown.contains(foreign));

        // The right library, and no mod installed: the start gate says so.
        AppRun.write(new java.io.File(run.context.getFilesDir(), "libmh4u_code_native.id"), "c0de0001");
        // Only the id file changed since the step before. The same library passes with c0de0001,
        // the id UpdateFlowTest expects an install to record. The check then reaches the mod's
        // start gate.
        shown = refusal("Heavenfall is not installed.");
        assertTrue(shown, shown.contains("Heavenfall is not installed."));
    }

    @Test
    public void chooseFolderOpensTheBrowserAndChecksTheChosenFolder() throws Exception {
        java.io.File folder = run.gameFolder();
        // With game.3ds gone, a folder the screen really checked must report the missing game, so
        // the final wait shows the browser's choice was examined.
        new java.io.File(folder, "game.3ds").delete();
        Activity check = Robolectric.buildActivity(GameFolderActivity.class,
                new Intent(run.context, GameFolderActivity.class).putExtra("change", true)).setup().get();
        AppRun.button(check, "folder").performClick();
        // Choose picks browser entries by their shown text: first the dumps folder, then the
        // button that takes it.
        AppRun.settle();
        // The player walks to the dumps' folder in the browser and takes it.
        AppRun.choose("▸ dumps");
        AppRun.choose("Use this folder");
        assertTrue(AppRun.waitFor(() -> AppRun.texts(check).contains("The game (.3ds or .cci, decrypted) is missing"), 10000));
    }

    @Test
    public void aRestartsTokenMakesHomePlayByItself() throws Exception {
        run.installFromHome();
        // What PhoenixActivity hands the launcher after the game's Restart.
        Intent launch = run.context.getPackageManager().getLaunchIntentForPackage(run.context.getPackageName())
                .putExtra("io.github.ixvovio.heavenfall.AUTO_PLAY",
                        io.github.ixvovio.heavenfall.AutoPlay.issue(run.context.getFilesDir(), System.currentTimeMillis()));
        // Home is built from the launcher's own intent plus a token issued now from the files
        // folder. Nothing is clicked afterwards, so any activity it starts came from the token.
        Activity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        assertTrue(AppRun.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null, 10000));
        assertEquals(GameFolderActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playGoesFromHomeThroughTheGameFolderToTheGame() throws Exception {
        // installFromHome gives a Home with the mod installed, so its main button leads to play
        // rather than to install.
        Activity home = run.installFromHome();
        home.findViewById(R.id.hf_main).performClick();
        AppRun.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null, 10000);
        Intent folder = shadowOf(home).getNextStartedActivity();
        assertEquals(GameFolderActivity.class.getName(), folder.getComponent().getClassName());

        // The folder screen is built from the exact intent Home started, with any extras Home put
        // on it.
        Activity check = Robolectric.buildActivity(GameFolderActivity.class, folder).setup().get();
        AppRun.waitFor(() -> AppRun.asked("Continue"), 10000);
        // The first start asks about the save folder.
        AppRun.choose("Continue");
        // Answering Continue has the folder screen start the game activity itself; the intent is
        // taken from its shadow, not from Home's.
        Intent game = shadowOf(check).getNextStartedActivity();
        assertNotNull(game);
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<GameActivity> running =
                Robolectric.buildActivity(GameActivity.class, game).setup();
        Activity playing = running.get();
        AppRun.settle();
        // GameOpen reports open while the game activity is alive, and closed again once the
        // controller has destroyed it.
        assertTrue(io.github.ixvovio.heavenfall.GameOpen.isOpen());
        assertTrue(!playing.isFinishing());
        // What the game reads to start: its prepared copy and the paths.
        assertTrue(new java.io.File(run.context.getFilesDir(), "game/code.bin").isFile());
        // Once the game has started, the folder screen either shows no texts or is finishing.
        assertTrue(AppRun.texts(check).isEmpty() || check.isFinishing());
        running.pause().stop().destroy();
        assertTrue(!io.github.ixvovio.heavenfall.GameOpen.isOpen());
    }
}
