/*
 * Drives the save screens' static helpers under Robolectric. Imports, undos, folder switches and
 * event quests are only staged at first and take effect when applyPending runs, so each test
 * compares bytes before and after that call. Two helpers write a picked save into the cache and
 * the region's current save into the active save folder. The gate test shows the save-folder
 * question is asked once and then remembered. buttons() and collect() gather every Button under a
 * view, and OtherScreensTest uses them too.
 */
package com.fenterix.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import io.github.ixvovio.heavenfall.SaveTransfer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SaveScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A save folder as a player picks it: named after its id, with data/system. */
    private File save(String id, byte[] system) throws Exception {
        File folder = new File(context.getCacheDir(), "picked/" + id);
        // The data folder is made first because Files.write creates no missing parent folders.
        new File(folder, "data").mkdirs();
        Files.write(new File(folder, "data/system").toPath(), system);
        return folder;
    }

    /** The region's save in the active save folder, holding {@code system}. */
    private File inPlace(String id, byte[] system) throws Exception {
        // The file sits at sdmc of the active folder under TITLES/<id>/data/system, the layout
        // SaveFolderTest shows copySaveInto reading.
        File file = new File(SaveFolder.sdmc(SaveFolder.active(context)), SaveFolder.TITLES + "/" + id + "/data/system");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), system);
        return file;
    }

    @Test
    public void anImportIsAppliedAtTheNextStartAndCanBeUndone() throws Exception {
        File current = inPlace(SaveTransfer.EUR, new byte[] {1});

        // A USA save may replace a Europe one; it goes where the current save is.
        assertNull(SaveActivity.stageImport(context, save(SaveTransfer.USA, new byte[] {2}), false));
        // Nothing changes until applyPending runs; after it, the Europe file holds the USA bytes
        // {2} and a copy of the old save is in backups.
        SaveActivity.applyPending(context);
        assertArrayEquals(new byte[] {2}, Files.readAllBytes(current.toPath()));
        File copy = SaveTransfer.undoCopy(SaveFolder.backups(context));
        assertNotNull(copy);

        // stageUndo takes an Activity; a plain created one is enough, and null means the undo was
        // staged.
        Activity any = Robolectric.buildActivity(Activity.class).create().get();
        assertNull(SaveActivity.stageUndo(any));
        SaveActivity.applyPending(context);
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(current.toPath()));
        // Applying the undo brings back {1} and marks the copy RESTORED, which is why a second
        // stageUndo answers that there is nothing to undo.
        assertTrue(new File(copy, SaveTransfer.RESTORED).exists());
        // The undo is not offered twice.
        assertEquals("There is no import to undo.", SaveActivity.stageUndo(any));
    }

    @Test
    public void aJapaneseSaveIsRefusedOverAnotherRegion() throws Exception {
        File current = inPlace(SaveTransfer.USA, new byte[] {1});
        // Staging a JPN save over a USA one returns a message, and applyPending leaves {1} in
        // place.
        assertNotNull(SaveActivity.stageImport(context, save(SaveTransfer.JPN, new byte[] {3}), false));
        SaveActivity.applyPending(context);
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(current.toPath()));

        // Over a Japanese save it goes, and that import can be undone too.
        BuilderTools.deleteTree(current.getParentFile().getParentFile());
        File japanese = inPlace(SaveTransfer.JPN, new byte[] {4});
        assertNull(SaveActivity.stageImport(context, save(SaveTransfer.JPN, new byte[] {5}), false));
        SaveActivity.applyPending(context);
        assertArrayEquals(new byte[] {5}, Files.readAllBytes(japanese.toPath()));
        assertNull(SaveActivity.stageUndo(Robolectric.buildActivity(Activity.class).create().get()));
        SaveActivity.applyPending(context);
        assertArrayEquals(new byte[] {4}, Files.readAllBytes(japanese.toPath()));
    }

    @Test
    public void theGateAsksOnceThenLetsTheGameStart() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] started = {false};
        // The first call shows a dialog instead of running the callback; pressing its first button
        // and idling the looper runs the callback and records the choice.
        SaveFolderActivity.gate(from, () -> started[0] = true);
        assertFalse(started[0]);
        Dialog asked = ShadowDialog.getLatestDialog();
        ((Button) buttons(asked.findViewById(android.R.id.content))[0]).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(started[0]);
        assertTrue(SaveFolder.chosen(context));

        started[0] = false;
        // Once a folder is chosen, gate runs the callback straight away with no dialog.
        SaveFolderActivity.gate(from, () -> started[0] = true);
        assertTrue(started[0]);
    }

    @Test
    public void aStagedSwitchOfSaveFolderAndEventQuestsApplyAtTheStart() throws Exception {
        // stage returns true, yet the active folder only becomes second after applyPending.
        assertTrue(SaveFolder.stage(context, "second"));
        SaveFolder.applyPending(context);
        assertEquals("second", SaveFolder.active(context).getName());

        File quests = new File(context.getCacheDir(), "quests");
        quests.mkdirs();
        Files.write(new File(quests, "m60001.ext").toPath(), new byte[] {9});
        // One quest file is staged; after applyPending it sits under extdata in the active save
        // folder's sdmc.
        assertEquals(1, ExtraImportActivity.stage(context, quests));
        ExtraImportActivity.applyPending(context);
        assertTrue(new File(SaveFolder.sdmc(SaveFolder.active(context)),
                "extdata/00000000/00001263/user/m60001.ext").isFile());
    }

    /**
     * The tree is walked depth first with each parent before its children, so index 0 is the first
     * Button met from the root.
     */
    static View[] buttons(View root) {
        java.util.List<View> found = new java.util.ArrayList<>();
        collect(root, found);
        return found.toArray(new View[0]);
    }

    private static void collect(View view, java.util.List<View> found) {
        if (view instanceof Button) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
        }
    }
}
