package io.github.ixvovio.heavenfall;

import java.io.File;
import java.util.Locale;

/**
 * Where the mod lives under an emulator root: the mod's folder, the staging folder a new mod is
 * written to, and the folder the older mod is moved to while the new one replaces it
 * ({@link ModSwap}).
 */
public final class LauncherMod {

    /** The mod's folder, under {@code <root>/user/load/mods/}. */
    public static final String NAME = "Heavenfall";

    /** Where a new mod is written before it replaces {@link #NAME}. A sibling, never inside it. */
    public static final String STAGING = ".heavenfall-staging";

    /** Where the older mod waits while the newer one settles in. */
    public static final String OLD = ".heavenfall-old";

    /** The files whose presence means a folder patches the game's code. */
    private static final String[] CODE_FILES = {
            "exefs/code.ips", "exefs/code.bps", "exefs/code.bin", "code.ips", "code.bps", "code.bin",
            "exheader.bin"
    };

    private LauncherMod() {}

    /** The user folder, {@code <root>/user}. */
    public static File userFolder(final File root) {
        return new File(root, "user");
    }

    /** The shared mods folder, {@code <root>/user/load/mods}. */
    public static File modsFolder(final File root) {
        return new File(userFolder(root), "load/mods");
    }

    /** Where the mod is. */
    public static File modDir(final File root) {
        return new File(modsFolder(root), NAME);
    }

    /** Where a new mod is assembled before it is swapped in. */
    public static File stagingDir(final File root) {
        return new File(modsFolder(root), STAGING);
    }

    /** Where the older mod waits. */
    public static File oldDir(final File root) {
        return new File(modsFolder(root), OLD);
    }

    /** The swap that replaces the mod, over the three folders. */
    public static ModSwap swap(final File root) {
        // All three folders are siblings under the shared mods folder.
        return new ModSwap(modDir(root), stagingDir(root), oldDir(root));
    }

    /**
     * Whether a mod name is one the launcher uses for itself: the mods folder is shared, and a mod
     * under one of these names would be taken by the swap.
     */
    public static boolean isReserved(final String name) {
        if (name == null) {
            return false;
        }
        // Trimmed and lower-cased before comparing, so " HEAVENFALL " is reserved. Only NAME needs
        // folding here, because STAGING and OLD are already lower case.
        final String folded = name.trim().toLowerCase(Locale.ROOT);
        return folded.equals(NAME.toLowerCase(Locale.ROOT))
                || folded.equals(STAGING)
                || folded.equals(OLD);
    }

    /**
     * Whether a mod folder carries code, either at its top or in a subfolder named by a 16-digit
     * hex title id.
     */
    public static boolean carriesCode(final File modDir) {
        if (hasCodeFile(modDir)) {
            return true;
        }
        // listFiles gives null when the folder is missing or cannot be listed. In that case only
        // the top-level check above counts.
        final File[] versions = modDir.listFiles(File::isDirectory);
        if (versions != null) {
            for (final File version : versions) {
                // The name must be exactly sixteen hex digits, in either case. Subfolders with
                // other names are not searched, and the search goes only one level down.
                if (version.getName().matches("(?i)[0-9a-f]{16}") && hasCodeFile(version)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasCodeFile(final File root) {
        // Any single one of the names is enough, whether it sits under exefs/ or at the top.
        for (final String name : CODE_FILES) {
            if (new File(root, name).isFile()) {
                return true;
            }
        }
        return false;
    }
}
