/*
 * Reads a short text id stored as a fixed entry inside a zip-format package, and returns an empty
 * string whenever it cannot.
 */
package io.github.ixvovio.heavenfall;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class AppLibraryId {
    public static final String ENTRY = "assets/code_library_id.txt";
    private static final int MAX = 128;

    private AppLibraryId() {}

    public static String read(File file) {
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry(ENTRY);
            // An entry whose stated size is over 128 bytes gives an empty string, while an unknown
            // size (-1) passes this check and at most 128 bytes are read.
            if (entry == null || entry.getSize() > MAX) return "";
            try (InputStream in = zip.getInputStream(entry)) {
                byte[] bytes = new byte[MAX];
                int read = in.read(bytes);
                // The bytes are decoded as UTF-8 and trimmed, so surrounding whitespace or a
                // trailing newline is dropped.
                return read > 0 ? new String(bytes, 0, read, StandardCharsets.UTF_8).trim() : "";
            }
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }
}
