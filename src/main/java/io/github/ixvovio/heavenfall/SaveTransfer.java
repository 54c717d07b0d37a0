/*
 * Decides whether a save from one region id may replace another, and finds the import copy that an
 * undo would restore. undoCopy scans the immediate subfolders of a root. It keeps only folders
 * whose name matches IMPORT_COPY, that have no restored marker and that hold a system save, and
 * picks the one with the largest order key.
 */
package io.github.ixvovio.heavenfall;

import java.io.File;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The region rules of importing a game's saves, and finding the copy an import left behind
 * so it can be undone.
 */
public final class SaveTransfer {
    /** The Japanese id. */
    public static final String JPN = "0011d700";
    /** The USA id. */
    public static final String USA = "00126300";
    /** The Europe id. */
    public static final String EUR = "00126100";

    /** The kind of a backup kept to undo. */
    public static final String UNDO_MARK = "undo";
    /** Marker in a copy that has already been put back. */
    public static final String RESTORED = "restored";

    /** Folder name of an import copy: a timestamp, {@code -import} and an optional number. */
    private static final Pattern IMPORT_COPY =
            Pattern.compile("\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}-import(-\\d+)?");

    private SaveTransfer() {
    }

    /**
     * True when a save of {@code incoming} may go where {@code current} is: no current, the
     * same, or neither of them Japanese.
     */
    public static boolean takes(String current, String incoming) {
        // Examples: a USA save into a Europe slot is allowed, a Japanese save into a USA slot is
        // not, and any save may go into an empty slot.
        return current == null || current.equals(incoming)
                || !japanese(current) && !japanese(incoming);
    }

    /** True for the Japanese id. */
    public static boolean japanese(String region) {
        return JPN.equals(region);
    }

    /**
     * The newest import copy not yet put back that holds a save; null when there is none.
     */
    public static File undoCopy(File root) {
        // listFiles gives null when root is not a readable folder, and that ends the search with
        // null.
        File[] folders = root == null ? null : root.listFiles(File::isDirectory);
        if (folders == null) {
            return null;
        }
        File best = null;
        for (File folder : folders) {
            if (IMPORT_COPY.matcher(folder.getName()).matches()
                    && !new File(folder, RESTORED).exists() && holdsSave(folder)
                    && (best == null
                            || order(folder.getName()).compareTo(order(best.getName())) > 0)) {
                best = folder;
            }
        }
        return best;
    }

    /**
     * The kind a backup carries: {@code undo} for a manual one, {@code import} otherwise.
     */
    public static String backupKind(boolean manual) {
        return manual ? UNDO_MARK : "import";
    }

    /**
     * Sort key of an import copy: its timestamp followed by its number, zero-padded, so that
     * copy 10 sorts after copy 9. A copy without a number counts as 1.
     */
    private static String order(String name) {
        int mark = name.indexOf("-import");
        String rest = name.substring(mark + "-import".length());
        // Example: T-import-10 gives T followed by 000010, and T-import gives T followed by
        // 000001, so a copy without a number sorts before T-import-2.
        int sequence = rest.isEmpty() ? 1 : Integer.parseInt(rest.substring(1));
        return name.substring(0, mark)
                + String.format(Locale.ROOT, "%06d", sequence);
    }

    /** Whether a folder holds a game's system saves under its id. */
    private static boolean holdsSave(File folder) {
        for (String id : new String[]{JPN, USA, EUR}) {
            // Each region's id is looked at through the file at id/data/system.
            if (new File(folder, id + "/data/system").isFile()) {
                return true;
            }
        }
        return false;
    }
}
