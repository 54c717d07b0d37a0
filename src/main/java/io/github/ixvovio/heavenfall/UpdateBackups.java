/*
 * Makes a backup before an update by having a Source copy data into a staging folder in dir, then
 * renaming that folder to a stamped name and writing the name to a pointer file. make works in a
 * fixed order: clear and refill the stage, write a marker, rename, write the pointer, then delete
 * the backup the pointer named before. expected reads the pointer back and accepts the folder only
 * if it is a plain, non-link child of dir whose marker has the magic first line and a matching
 * folder line. beforeUpdate wraps any failure as BACKUP_FAILED.
 */
package io.github.ixvovio.heavenfall;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class UpdateBackups implements SaveBackup {

    /**
     * Required first line of the marker file; expected() compares it after trimming.
     */
    public static final String MAGIC = "heavenfall-update-backup 1";
    public static final String POINTER = "latest.txt";
    public static final String MARKER = ".heavenfall-update-backup";
    /**
     * Starts with a dot, so expected() never accepts the stage as a backup even if the pointer
     * names it.
     */
    private static final String PARTIAL = ".partial";

    private final File dir;
    private final Source source;

    /**
     * copyInto returns false when there is nothing to back up; make then deletes the stage and
     * returns null.
     */
    public interface Source {
        boolean copyInto(File dest) throws IOException;
    }

    public UpdateBackups(File dir, Source source) {
        this.dir = dir;
        this.source = source;
    }

    @Override
    public void beforeUpdate(String current, String target) throws UpdateException {
        try {
            // RuntimeException is caught too, so every failure reaches the caller as
            // BACKUP_FAILED; a null message becomes the text "null".
            make(current, target, System.currentTimeMillis());
        } catch (IOException | RuntimeException e) {
            throw new UpdateException(UpdateFailure.BACKUP_FAILED, String.valueOf(e.getMessage()), e);
        }
    }

    /**
     * Returns the new backup folder, or null when the source copied nothing.
     */
    public File make(String current, String target, long now) throws IOException {
        // Read before the pointer is rewritten, so the previous backup can still be found and
        // removed at the end.
        File old = expected();
        // The second isDirectory covers mkdirs returning false because the folder appeared in the
        // meantime.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) throw new IOException("no folder " + dir);
        File partial = new File(dir, PARTIAL);
        // Removes a stage left by an earlier run that stopped halfway.
        deleteTree(partial);
        if (!partial.mkdirs()) throw new IOException("no folder " + partial);
        boolean data;
        try {
            data = source.copyInto(partial);
        } catch (IOException | RuntimeException e) {
            deleteTree(partial);
            throw e;
        }
        if (!data) { deleteTree(partial); return null; }
        // The stamp uses the JVM's default time zone; current "1.2 beta" yields the part
        // "_mod-1.2_beta".
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date(now));
        String base = stamp + "_mod-" + clean(current) + "_app-" + clean(target);
        String name = base;
        int n = 2;
        while (new File(dir, name).exists()) name = base + "-" + n++;
        File folder = new File(dir, name);
        try {
            // Written into the stage before renaming, so the folder appears complete with its
            // marker.
            Records.write(new File(partial, MARKER),
                    MAGIC + "\n"
                    + "folder=" + name + "\n"
                    + "mod=" + current + "\n"
                    + "app=" + target + "\n"
                    + "time=" + now + "\n");
            if (!partial.renameTo(folder)) throw new IOException("couldn't name " + folder);
            try {
                // The pointer is written last; if that fails the renamed folder is deleted so no
                // backup exists that the pointer does not name.
                Records.write(new File(dir, POINTER), name);
            } catch (IOException e) {
                deleteTree(folder);
                throw e;
            }
        } catch (IOException e) {
            deleteTree(partial);
            throw e;
        }
        // The old backup is removed only after the pointer names the new one.
        if (old != null && !old.equals(folder)) deleteTree(old);
        return folder;
    }

    public File expected() {
        String text = Records.read(new File(dir, POINTER));
        if (text == null) return null;
        String name = text.trim();
        // Rejects empty names, hidden or stage names, and any name with a path separator that
        // could leave dir.
        if (name.isEmpty() || name.startsWith(".") || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) return null;
        File folder = new File(dir, name);
        try {
            if (!folder.isDirectory() || Files.isSymbolicLink(folder.toPath())) return null;
            // Canonical paths make sure the folder sits directly in dir after links are resolved.
            if (!dir.getCanonicalFile().equals(folder.getCanonicalFile().getParentFile())) return null;
        } catch (IOException e) {
            return null;
        }
        String marker = Records.read(new File(folder, MARKER));
        if (marker == null) return null;
        String[] lines = marker.split("\n");
        boolean magic = lines.length > 0 && lines[0].trim().equals(MAGIC);
        boolean keep = false;
        // Any line may hold the folder entry; it ties the marker to this name, so a copied or
        // renamed backup folder is rejected.
        for (String x : lines) keep |= x.trim().equals("folder=" + name);
        return magic && keep ? folder : null;
    }

    /**
     * Runs of other characters become one underscore: "v1.0 (test)" gives "v1.0_test_"; null or
     * empty gives "unknown".
     */
    static String clean(String token) {
        String value = token == null ? "" : token.replaceAll("[^A-Za-z0-9._-]+", "_");
        return value.isEmpty() ? "unknown" : value;
    }

    /**
     * A symbolic link is deleted itself without entering its target; failed deletes are ignored.
     */
    static void deleteTree(File target) {
        if (!Files.isSymbolicLink(target.toPath())) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) deleteTree(child);
            }
        }
        target.delete();
    }
}
