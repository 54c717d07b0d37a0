package io.github.ixvovio.heavenfall;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Puts a finished moddir in place over the installed one.
 *
 * The install is a folder; the swap is two renames and a delete, so the mod is gone or fresh, never half.
 * The three folders have to be in one folder, because the swap is a rename.
 *
 * If the power goes between the renames the installed folder is missing and the old one is there: recover() puts
 * the old one back. If both the installed and the old folder are left, the old one is deleted instead.
 */
public final class ModSwap {

    public static enum Recovery { NOTHING, OLD_RESTORED, OLD_REMOVED }
    private final File installed;
    private final File staging;
    private final File old;
    private final Hook hook;

    public ModSwap(File installed, File staging, File old) {
        this(installed, staging, old, new Hook() { public void step(String name) { } });
    }

    ModSwap(File installed, File staging, File old, Hook hook) {
        // Each role needs its own folder. If two of them were the same folder, a move in commit()
        // or recover() would act on a folder that is also the source or target of another move.
        if (installed.equals(staging) || installed.equals(old) || staging.equals(old))
            throw new IllegalArgumentException("the mod, staging and old folders are three folders");
        File parent = installed.getParentFile();
        // An ATOMIC_MOVE rename cannot cross file systems, so all three folders must share one
        // parent. File.equals compares paths, so a relative and an absolute path to the same
        // parent are rejected. A folder with no parent is rejected too.
        if (parent == null || !parent.equals(staging.getParentFile()) || !parent.equals(old.getParentFile()))
            throw new IllegalArgumentException("the three folders must be in one folder: a rename is the swap");
        this.installed = installed;
        this.staging = staging;
        this.old = old;
        this.hook = hook;
    }

    public File installedDir() {
        return installed;
    }

    public File stagingDir() {
        return staging;
    }

    /** Whether a staging folder is left over. */
    public boolean stagingLeft() {
        return staging.exists();
    }

    /** Bring the three folders to a state the model can read right. */
    public Recovery recover() throws IOException {
        boolean inPlace = installed.exists();
        boolean previous = old.exists();
        // Only old is there: the swap stopped after the installed folder went aside and before the
        // new one arrived.
        if (!inPlace && previous) {
            move(old, installed);
            return Recovery.OLD_RESTORED; // the power went between the two renames
        }
        // Both are there: the new one is in place and only the final delete was missed.
        if (inPlace && previous) {
            deleteTree(old);
            return Recovery.OLD_REMOVED; // the swap finished, the old one was left behind
        }
        return Recovery.NOTHING;
    }

    /** An empty staging folder to build the new moddir in, beside the installed one. */
    public File begin() throws IOException {
        // A swap interrupted earlier is settled first, so wiping staging cannot be mixed up with
        // half-done renames.
        recover();
        deleteTree(staging);
        File parent = staging.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("cannot make " + parent);
        // mkdir fails if staging still exists, which happens when deleteTree above could not
        // remove everything.
        if (!staging.mkdir()) throw new IOException("cannot make " + staging);
        return staging;
    }

    /** A build that did not finish: its folder goes, and the installed mod is untouched. */
    public void discardStaging() {
        deleteTree(staging);
    }

    /** The staging folder becomes the installed mod; a mod installed before is replaced. */
    public void commit() throws IOException {
        if (!staging.isDirectory()) throw new IOException("no staging folder to put in place");
        // Settling first makes sure no old folder is lying in the way when the installed folder is
        // moved onto that name.
        recover();
        hook.step("start");
        // This is remembered so the rollback only moves a folder back when one was set aside.
        boolean previous = installed.exists();
        if (previous) move(installed, old);
        hook.step("old aside");
        try {
            move(staging, installed);
        } catch (IOException e) {
            // the new one could not be put in place; the old one goes back
            if (previous) {
                try {
                    move(old, installed);
                } catch (IOException restoreFailure) {
                    // The first failure is the one thrown. If the restore also fails, installed is
                    // missing and old is left, which is the state recover() restores.
                    e.addSuppressed(restoreFailure);
                }
            }
            throw e;
        }
        hook.step("new in place");
        deleteTree(old); // a crash before this delete leaves the old one for recover()
        hook.step("done");
    }

    private static void move(File from, File to) throws IOException {
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    static void deleteTree(File f) {
        // exists() follows links, so a dangling symlink reads as absent; it is still removed here.
        if (!f.exists() && !Files.isSymbolicLink(f.toPath())) return;
        // a symlink is removed, never followed
        if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
            // listFiles gives null when the folder cannot be read. The children are then skipped,
            // and the delete below fails.
            File[] children = f.listFiles();
            if (children != null)
                for (File c : children) deleteTree(c);
        }
        // A failed delete is not reported. Callers find out later, for example through mkdir in
        // begin().
        f.delete();
    }

    /** Seam for the power-loss test: a step that throws is the power going that moment. */
    interface Hook {
        /**
         * A step that throws stops commit() at that point, as if the power went there.
         */
        void step(String name) throws IOException;
    }
}
