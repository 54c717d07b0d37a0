/*
 * Checks SaveFolder.copySaveInto against a temporary folder. With no save under the active folder
 * it returns false; once a title's data/system exists under sdmc it copies the title folder into
 * the target and returns true.
 */
package com.fenterix.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.github.ixvovio.heavenfall.SaveTransfer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SaveFolderTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void copySaveIntoCopiesEachTitlesSaveOrSaysThereIsNone() throws Exception {
        File active = temp.newFolder("active");
        // The assertion at the end shows undoCopy, given the temp root, picks out this folder.
        File into = temp.newFolder("2026-01-02_03-04-05-import");
        assertFalse(SaveFolder.copySaveInto(active, into));

        File system = new File(SaveFolder.sdmc(active), SaveFolder.TITLES + "/00126300/data/system");
        system.getParentFile().mkdirs();
        Files.write(system.toPath(), new byte[] {1, 2, 3});
        assertTrue(SaveFolder.copySaveInto(active, into));
        assertArrayEquals(new byte[] {1, 2, 3},
                Files.readAllBytes(new File(into, "00126300/data/system").toPath()));
        // The copy is what an undo looks for.
        assertTrue(into.equals(SaveTransfer.undoCopy(temp.getRoot())));
    }
}
