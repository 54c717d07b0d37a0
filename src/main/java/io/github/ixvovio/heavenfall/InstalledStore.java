/*
 * Computes a file's SHA-256 by streaming it in 64 KiB chunks, so no file is loaded whole.
 */
package io.github.ixvovio.heavenfall;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The digests the installed record keeps of the files it names. */
public final class InstalledStore {
    private InstalledStore() {
    }

    /** The file's SHA-256 as lower-case hex. */
    public static String sha256(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm comes out as an IOException, so callers deal with a single
            // failure type.
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] chunk = new byte[64 * 1024];
            int read;
            while ((read = in.read(chunk)) > 0) {
                digest.update(chunk, 0, read);
            }
        }
        return Downloader.hex(digest.digest());
    }
}
