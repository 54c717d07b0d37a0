/*
 * Stores small text records on disk so that a crash never leaves a half-written one. write fills a
 * sibling .tmp file, forces it to disk, moves it over the target and then forces the folder entry
 * through the replaceable folderSync hook. read caps the size at MAX_BYTES and reports every
 * problem as null rather than throwing.
 */
package io.github.ixvovio.heavenfall;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/** Every record the tool keeps, read and written safely. */
public final class Records {
    /** Ceiling for a record read. */
    public static final int MAX_BYTES = 256 * 1024;

    /** Forces a folder's entry to disk; replaceable. */
    public interface FolderSync {
        void sync(File folder) throws IOException;
    }

    /**
     * Volatile so that a replacement set through setFolderSync is seen by the next write on any
     * thread. It is never null, because setFolderSync maps null back to channelSync.
     */
    private static volatile FolderSync folderSync = Records::channelSync;

    private Records() {
    }

    /** Replaces the folder sync; {@code null} restores the real one. */
    public static void setFolderSync(FolderSync sync) {
        folderSync = sync != null ? sync : Records::channelSync;
    }

    /**
     * Writes {@code content} atomically so a crash mid-write can never leave a torn record behind.
     *
     * @throws IOException if the record cannot be written
     */
    public static void write(File target, String content) throws IOException {
        File file = target.getAbsoluteFile();
        File folder = file.getParentFile();
        // The second isDirectory check covers a folder that another writer created between the
        // first check and mkdirs, which makes mkdirs return false.
        if (folder != null && !folder.isDirectory() && !folder.mkdirs() && !folder.isDirectory()) {
            throw new IOException("no folder " + folder);
        }
        File temp = new File(folder, file.getName() + ".tmp");
        try {
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
                // The bytes are forced to disk before the move; otherwise a crash just after the
                // rename could expose a target whose data was never written.
                out.getFD().sync();
            }
            try {
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException inPlace) {
                // Used when the file system cannot rename atomically; the replacing move still
                // installs a fully synced file.
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException failed) {
            temp.delete();
            throw failed;
        }
        // Best effort: a false result does not fail a write whose record is already in place.
        syncFolder(folder);
    }

    /**
     * Forces a folder's entry to disk. Best effort: false when it could not be done.
     */
    public static boolean syncFolder(File folder) {
        if (folder == null) {
            return false;
        }
        try {
            folderSync.sync(folder);
            return true;
        } catch (IOException | RuntimeException couldNotWrite) {
            return false;
        }
    }

    private static void channelSync(File folder) throws IOException {
        try (FileChannel channel = FileChannel.open(folder.toPath(), StandardOpenOption.READ)) {
            channel.force(true);
        }
    }

    /** A record, or {@code null} when it is missing, too big or cannot be read. */
    public static String read(File file) {
        if (file == null) {
            return null;
        }
        try {
            if (!file.isFile() || file.length() > MAX_BYTES) {
                return null;
            }
            byte[] bytes = Files.readAllBytes(file.toPath());
            // Checked again after reading because the file can grow between the length check and
            // the read; the cap is 262,144 bytes.
            return bytes.length <= MAX_BYTES ? new String(bytes, StandardCharsets.UTF_8) : null;
        } catch (IOException | RuntimeException cannotRead) {
            return null;
        }
    }

    /** Deletes a record; true when it is gone afterwards. */
    public static boolean delete(File file) {
        return !file.exists() || file.delete() || !file.exists();
    }
}
