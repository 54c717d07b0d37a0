package io.github.ixvovio.heavenfall;

import java.io.File;
import java.io.IOException;

/**
 * The library's installed file, and the way to recognize that the file still there is the one
 * that was written - cheaply by its size and its date, and by its bytes only when the date has
 * changed.
 */
public final class LibraryFile {

    /** The answer of a comparison. */
    public enum Check {
        /** Same size and same date as the one made. */
        SAME_STAT,

        /** Same size and same bytes, different date. */
        SAME_HASH,

        /** A different file, or one that could not be read. */
        DIFFERENT,

        /** There is no file there. */
        MISSING
    }

    /** The SHA-256 of the library, the lower-case hex. */
    public final String sha256;

    /** The size of the library. */
    public final long size;

    /** Its time of last modification. */
    public final long modifiedMs;

    public LibraryFile(final String sha256, final long size, final long modifiedMs) {
        if (!Json.isSha256(sha256)) {
            throw new IllegalArgumentException("the library's hash is not a SHA-256");
        }
        // A zero size is refused, so an empty file can never be recorded as the installed library.
        if (size <= 0) {
            throw new IllegalArgumentException("the library's size is not a size");
        }
        // Stored in lower case, so the comparison in check is a plain equals against this value.
        this.sha256 = Json.lower(sha256);
        this.size = size;
        this.modifiedMs = modifiedMs;
    }

    /**
     * The identity of a file just written. The size and the time are read before the hash and
     * again after it, so that a file that changed while it was read is refused.
     */
    public static LibraryFile of(final File file) throws IOException {
        if (!file.isFile()) {
            throw new IOException("no library at " + file);
        }
        // Size and date are read before hashing and compared again afterwards. A write during the
        // hash makes them differ, and the file is refused.
        final long size = file.length();
        final long modified = file.lastModified();
        final String sha256 = InstalledStore.sha256(file);
        if (file.length() != size || file.lastModified() != modified) {
            throw new IOException("the library changed while it was read");
        }
        return new LibraryFile(sha256, size, modified);
    }

    /** {@link #check(File)}, with a yes for the two matching answers. */
    public boolean matches(final File file) {
        final Check check = check(file);
        return check == Check.SAME_STAT || check == Check.SAME_HASH;
    }

    public Check check(final File file) {
        if (file == null || !file.isFile()) {
            return Check.MISSING;
        }
        // A size mismatch answers right away, without reading the file.
        if (file.length() != size) {
            return Check.DIFFERENT;
        }
        // The same size and the same date are taken as the same file without reading its bytes.
        if (file.lastModified() == modifiedMs) {
            return Check.SAME_STAT;
        }
        // The bytes are hashed only here, when the size matches but the date has moved, for
        // example after a copy that kept the content.
        try {
            return InstalledStore.sha256(file).equals(sha256) ? Check.SAME_HASH : Check.DIFFERENT;
        } catch (IOException ex) {
            // A file that cannot be read is not taken for the installed library.
            return Check.DIFFERENT;
        }
    }
}
