/*
 * Drives GameActivity under Robolectric the way its native code would. The tests check that a
 * start without the entry is rerouted and that staged imports land before the game runs. They also
 * cover the Android 10 folder copy, every screen the game can open, and the static helpers. Each
 * activity built here is kept in games and torn down after its test.
 */
package com.fenterix.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import io.github.ixvovio.heavenfall.HeavenfallFlags;
import io.github.ixvovio.heavenfall.HomeRequest;
import io.github.ixvovio.heavenfall.SaveTransfer;
import io.github.ixvovio.heavenfall.app.AppRun;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The game's Android side as the game's native code meets it. */
@RunWith(RobolectricTestRunner.class)
public class GameSideTest {
    private final AppRun run = new AppRun().access();
    private final Context context = run.context;

    /**
     * Every controller a test builds goes here, so close() can end it.
     */
    private final java.util.List<org.robolectric.android.controller.ActivityController<? extends GameActivity>> games =
            new java.util.ArrayList<>();

    private GameActivity game() {
        // Marked as entered first; the first test shows that without this the start is sent to
        // PhoenixActivity.
        GameActivity.entered = true;
        games.add(Robolectric.buildActivity(GameActivity.class).setup());
        AppRun.settle();
        return games.get(games.size() - 1).get();
    }

    /** The player closes the game. */
    @org.junit.After
    public void close() {
        for (org.robolectric.android.controller.ActivityController<? extends GameActivity> each : games) {
            // Torn down in lifecycle order: pause, then stop, then destroy.
            each.pause().stop().destroy();
        }
    }

    @Test
    public void aStartWithoutTheEntryGoesThroughPhoenix() {
        GameActivity.entered = false;
        games.add(Robolectric.buildActivity(GameActivity.class).setup());
        Activity started = games.get(0).get();
        Intent next = shadowOf(started).getNextStartedActivity();
        assertEquals(PhoenixActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(started.isFinishing());
        // The reroute is recorded as an own end, with its reason.
        assertTrue(BuilderTools.readText(new File(context.getFilesDir(), "diag/own_ends.txt"))
                .contains("a start without the entry"));
    }

    @Test
    public void optionsOpenWithoutTheEntryOnThePageAsked() {
        // The options screen opens even with the entry unset, and hands on the page and value it
        // was given as OptionsLaunch.arguments.
        GameActivity.entered = false;
        org.robolectric.android.controller.ActivityController<OptionsActivity> started = Robolectric.buildActivity(
                OptionsActivity.class, HeavenfallScreens.optionsIntent(context, "controls/pad", "connect")).setup();
        games.add(started);
        OptionsActivity options = started.get();
        assertFalse(options.isFinishing());
        assertEquals(java.util.Arrays.asList(io.github.ixvovio.heavenfall.OptionsLaunch.arguments("controls/pad", "connect")),
                java.util.Arrays.asList(options.getArguments()));
    }

    @Test
    public void whatWasStagedIsInPlaceBeforeTheGameRuns() throws Exception {
        // An existing save file holding 1, and an import holding 2 for the same title folder. The
        // game start has to leave 2 in place.
        File old = new File(SaveFolder.sdmc(SaveFolder.active(context)), SaveFolder.TITLES + "/00126300/data/system");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[] {1});
        File picked = new File(context.getCacheDir(), "picked/00126300/data/system");
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), new byte[] {2});
        // The folder staged is picked/00126300, two levels above the picked file.
        SaveActivity.stageImport(context, picked.getParentFile().getParentFile(), false);
        File quests = new File(context.getCacheDir(), "quests");
        quests.mkdirs();
        Files.write(new File(quests, "m60001.ext").toPath(), new byte[] {3});
        // A quest file staged as an extra import, expected later in the extdata user folder.
        ExtraImportActivity.stage(context, quests);
        File extdata = new File(SaveFolder.sdmc(SaveFolder.active(context)), "extdata/00000000/00001263/user");
        extdata.mkdirs();
        // Options with cheats on. The start is expected to write both the cheat file and the
        // option file into extdata.
        AppRun.write(new File(context.getFilesDir(), "heavenfall_options.json"), "{\"format\":1,\"cheats\":true}");

        game();
        assertEquals(2, Files.readAllBytes(old.toPath())[0]);
        assertTrue(new File(extdata, "m60001.ext").isFile());
        assertTrue(new File(extdata, HeavenfallFlags.CHEAT_FILE).isFile());
        assertTrue(new File(extdata, HeavenfallFlags.OPTION_FILE).isFile());
        // The import left an undo copy in the backups folder.
        assertTrue(SaveTransfer.undoCopy(SaveFolder.backups(context)) != null);
    }

    @Test
    public void onAndroid10TheOldFolderIsCopiedIntoThePrivateOne() throws Exception {
        File load = new File(context.getExternalFilesDir(null), "user/load");
        new File(load, "mods/some").mkdirs();
        Files.write(new File(load, "textures.txt").toPath(), new byte[] {1});
        new File(context.getFilesDir(), "home.txt").delete();
        // SDK_INT is forced to 29 for ensure and set back to 35 in finally, even if ensure throws.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 29);
        try {
            AppHome.ensure(context);
        } finally {
            org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 35);
        }
        assertTrue(new File(context.getFilesDir(), "user/load/textures.txt").isFile());
        // Only files come across: the empty mods/some folder is not created.
        assertFalse(new File(context.getFilesDir(), "user/load/mods/some").exists());
    }

    @Test
    public void eachScreenTheGameOpensOpens() throws Exception {
        GameActivity game = game();
        // A LinkedHashMap keeps the listed order, so each getNextStartedActivity picks up the
        // intent its entry just started.
        Map<Runnable, String> screens = new LinkedHashMap<>();
        screens.put(GameActivity::showLicenses, "LicensesActivity");
        screens.put(GameActivity::showSaveImport, "SaveActivity");
        screens.put(GameActivity::showSaveExport, "SaveActivity export");
        screens.put(GameActivity::showExtraImport, "ExtraImportActivity");
        screens.put(GameActivity::showShortcut, "ShortcutActivity");
        screens.put(GameActivity::showSaveFolder, "SaveFolderActivity");
        screens.put(GameActivity::showDriverImport, "DriverActivity");
        screens.put(GameActivity::importPictures, "PicturesActivity");
        screens.put(GameActivity::exportProfile, "ProfileZipActivity");
        screens.put(GameActivity::importProfile, "ProfileZipActivity import");
        screens.put(GameActivity::showCheatImport, "ImportActivity kind 0");
        screens.put(GameActivity::showModImport, "ImportActivity kind 1");
        screens.put(GameActivity::showModFolderImport, "ImportActivity kind 2");
        screens.put(GameActivity::showShareLog, "LogShareActivity");
        screens.put(GameActivity::crashReport, "LogShareActivity crash");
        screens.put(GameActivity::showGameFolder, "GameFolderActivity change");
        for (Map.Entry<Runnable, String> each : screens.entrySet()) {
            each.getKey().run();
            Intent opened = shadowOf(game).getNextStartedActivity();
            assertNotNull(each.getValue(), opened);
            Bundle extras = opened.getExtras();
            // The label is the short class name without its dot, plus a suffix from the extras.
            // kind is checked first, then the first true flag among export, import, crash and
            // change. For example, ImportActivity with kind 1 reads ImportActivity kind 1.
            String seen = opened.getComponent().getShortClassName().replace(".", "")
                    + (extras == null ? "" : extras.containsKey("kind") ? " kind " + extras.getInt("kind")
                    : extras.getBoolean("export") ? " export" : extras.getBoolean("import") ? " import"
                    : extras.getBoolean("crash") ? " crash" : extras.getBoolean("change") ? " change" : "");
            assertEquals(each.getValue(), seen);
            // Each screen opens on what the game passed.
            Activity screen = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName())
                    .asSubclass(Activity.class), opened).setup().get();
            // Fails only for a screen that stays open showing no text; a screen that finishes
            // itself at once still passes.
            assertFalse(each.getValue(), AppRun.texts(screen).isEmpty() && !screen.isFinishing());
        }
        GameActivity.showBuilder();
        AppRun.settle();
        // The builder is not a screen here: the game shows the toast text that
        // HeavenfallBridge.buildInLauncher gives.
        assertEquals(HeavenfallBridge.buildInLauncher(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theHelpersAnswerTheGame() throws Exception {
        GameActivity game = game();
        // -2 stays if the box never answers, and no button id here matches it.
        int[] chosen = {-2};
        // The message box blocks its caller until it is answered, so it is asked from another
        // thread. The buttons carry ids 7 and 8.
        Thread asking = new Thread(() -> chosen[0] = game.messageboxShowMessageBox(0, "Save", "Overwrite?",
                new int[] {0, 0}, new int[] {7, 8}, new String[] {"Yes", "No"}, null));
        asking.start();
        // Waits up to five seconds for the dialog to show before choosing No.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        AppRun.choose("No");
        asking.join(5000);
        // No was the second button, so its id 8 comes back.
        assertEquals(8, chosen[0]);

        GameActivity.openBluetoothSettings();
        // Opening Bluetooth settings starts the system's settings action.
        assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS,
                shadowOf(game).getNextStartedActivity().getAction());
        // These helpers are called for their effects, which are checked only through the log
        // below, or not at all.
        GameActivity.lanSearch(true);
        GameActivity.lanSearch(false);
        GameActivity.setFrameCap(30f);
        GameActivity.setFrameGen(true);
        GameActivity.setSecondScreen(true);
        assertEquals(0, GameActivity.keyboardMouse());
        assertNotNull(GameActivity.inputReport(true));
        assertNotNull(GameActivity.imeInsets());
        GameActivity.presentationDeadlineNs();
        GameActivity.cutoutSides();
        // Running low on memory is written to the diagnostic log, which is checked below along
        // with the LAN line.
        game.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        AppRun.settle();
        String log = BuilderTools.readText(Diag.logFile(context));
        assertTrue(log, log.contains("LAN: Wi-Fi broadcasts on"));
        assertTrue(log, log.contains("RUNNING_LOW"));

        GameActivity.homeAfterRebuild();
        // The home request file reads back as REBUILD when read with a 60-second window from now.
        assertEquals(HomeRequest.Kind.REBUILD, HomeRequest.read(
                BuilderTools.readText(HeavenfallScreens.homeRequestFile(context)), System.currentTimeMillis(), 60_000));
        GameActivity.restartApp();
        Intent phoenix = shadowOf(game).getNextStartedActivity();
        assertEquals(PhoenixActivity.class.getName(), phoenix.getComponent().getClassName());
        // The extra defaults to true here, so the assertion needs restartApp to set it to false
        // explicitly.
        assertFalse(phoenix.getBooleanExtra(PhoenixActivity.EXTRA_TO_HOME, true));
    }
}
