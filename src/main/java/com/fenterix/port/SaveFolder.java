package com.fenterix.port;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Las carpetas de partidas: cada una con su raíz sdmc (title/00040000/&lt;id&gt;/data para la
 * partida, extdata/00000000/&lt;id&gt;/user para los datos extra), una activa, y el cambio de
 * carpeta que se deja preparado y se aplica antes de que arranque el código nativo del juego.
 */
final class SaveFolder {
    private static final String TAG = "MH4U";
    static final String DEFAULT = "default";
    private static final String ACTIVE = "active.txt";
    private static final String PENDING = "pending.txt";
    /** Where the game's saves lie under the sdmc root, one folder per title id. */
    static final String TITLES = "title/00040000";

    private SaveFolder() {
    }

    /** The folder that holds every save folder. */
    static File root(Context context) {
        return new File(new File(AppHome.home(context), "user"), "saves");
    }

    /** The active save folder, made when missing. */
    static File active(Context context) {
        String name = AppHome.read(new File(root(context), ACTIVE));
        File folder = new File(root(context), valid(name) ? name : DEFAULT);
        folder.mkdirs();
        return folder;
    }

    /** Whether the player has a save folder set. */
    static boolean chosen(Context context) {
        return valid(AppHome.read(new File(root(context), ACTIVE)));
    }

    /** The emulated SD card of a save folder. */
    static File sdmc(File active) {
        return new File(active, "sdmc");
    }

    /** AppHome's save_backups, where import copies and update backups go. */
    static File backups(Context context) {
        return new File(AppHome.home(context), "save_backups");
    }

    /** A folder name the player may give: no separators, no hidden names. */
    static boolean valid(String name) {
        return name != null && !name.isEmpty() && !name.startsWith(".")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
    }

    /** Leaves a switch to {@code name} for the game's next start. */
    static boolean stage(Context context, String name) {
        root(context).mkdirs();
        return valid(name) && AppHome.writeText(new File(root(context), PENDING), name);
    }

    /** The staged switch, or null. */
    static String pending(Context context) {
        String name = AppHome.read(new File(root(context), PENDING));
        return valid(name) ? name : null;
    }

    /** Applies a staged switch; runs before the game's native code starts. */
    static void applyPending(Context context) {
        File pending = new File(root(context), PENDING);
        String name = pending(context);
        if (name != null) {
            File folder = new File(root(context), name);
            folder.mkdirs();
            if (folder.isDirectory() && AppHome.writeText(new File(root(context), ACTIVE), name)) {
                Log.i(TAG, "save folder: " + name + " is active now");
            }
        }
        pending.delete();
    }

    /**
     * Copies the game's saves of {@code active} into {@code into}, one folder per title id;
     * false when there is no save to copy.
     */
    static boolean copySaveInto(File active, File into) throws IOException {
        File[] titles = new File(sdmc(active), TITLES).listFiles(File::isDirectory);
        int copied = 0;
        if (titles != null) {
            for (File title : titles) copied += copyTree(title, new File(into, title.getName()));
        }
        return copied > 0;
    }

    /** Copies a tree, replacing what is there; the number of files copied. */
    static int copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.isDirectory() && !to.mkdirs()) throw new IOException("no folder " + to);
            int copied = 0;
            File[] children = from.listFiles();
            if (children != null) {
                for (File child : children) copied += copyTree(child, new File(to, child.getName()));
            }
            return copied;
        }
        File folder = to.getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("no folder " + folder);
        AppHome.copy(from, to);
        return 1;
    }
}
