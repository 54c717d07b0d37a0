/*
 * Checks how FolderBrowser.pathOf turns external-storage tree URIs into folders, and which URIs it
 * answers with null.
 */
package com.fenterix.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FolderBrowserTest {
    private static final String STORAGE = "com.android.externalstorage.documents";

    @Test
    public void pathOfTurnsAStorageTreeIntoItsFolder() {
        // The primary volume maps under getExternalStorageDirectory().
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Games/3DS"),
                FolderBrowser.pathOf(DocumentsContract.buildTreeDocumentUri(STORAGE, "primary:Games/3DS")));
        // Any other volume id maps to /storage/ followed by that id.
        assertEquals(new File("/storage/1A2B-3C4D/dumps"),
                FolderBrowser.pathOf(DocumentsContract.buildTreeDocumentUri(STORAGE, "1A2B-3C4D:dumps")));
        // A tree from another provider gives null.
        assertNull(FolderBrowser.pathOf(DocumentsContract.buildTreeDocumentUri(
                "com.android.providers.downloads.documents", "msf:12")));
        // A document URI, not a tree, also gives null.
        assertNull(FolderBrowser.pathOf(Uri.parse("content://" + STORAGE + "/document/primary%3Ax")));
    }
}
