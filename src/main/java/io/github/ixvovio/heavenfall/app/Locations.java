package io.github.ixvovio.heavenfall.app;

import android.content.Context;
import android.util.Log;

import com.fenterix.port.HeavenfallBridge;
import com.fenterix.port.HeavenfallScreens;

import io.github.ixvovio.heavenfall.HeavenfallOptions;
import io.github.ixvovio.heavenfall.JobPaths;
import io.github.ixvovio.heavenfall.LauncherMod;
import io.github.ixvovio.heavenfall.ModRecovery;

import java.io.File;
import java.io.IOException;

/**
 * Every place the app keeps anything, computed in one place.
 */
public final class Locations {

    private Locations() {}

    public static File home(Context context) {
        return HeavenfallBridge.home(context);
    }

    /**
     * The app's own folder inside the private files directory. Installed, skipped, downloads,
     * resume and job files sit here.
     */
    public static File base(Context context) {
        return new File(context.getFilesDir(), "heavenfall");
    }

    /** Where the library lives: the app's private files directory. */
    public static File libraryDir(Context context) {
        // This is the parent of base(), so base() lies inside the library directory.
        return context.getFilesDir();
    }

    public static File installedFile(Context context) {
        return new File(base(context), "installed.json");
    }

    public static File optionsFile(Context context) {
        // Kept directly in the files directory, not under base().
        return new File(context.getFilesDir(), HeavenfallOptions.FILE);
    }

    public static File skippedFile(Context context) {
        return new File(base(context), "skipped.json");
    }

    /** The chosen save folder, or null when none is chosen or it is not a directory. */
    public static File gameFolder(Context context) {
        File folder = HeavenfallScreens.savedFolder(context);
        return folder != null && folder.isDirectory() ? folder : null;
    }

    /**
     * Downloads, resume and job files sit under base(). Staging and the mod folder sit under the
     * home.
     */
    public static JobPaths.Places places(Context context) {
        File base = base(context);
        File home = home(context);
        return new JobPaths.Places(new File(base, "downloads"), LauncherMod.stagingDir(home),
                LauncherMod.modDir(home), installedFile(context),
                new File(base, "resume.json"), new File(base, "job.json"), libraryDir(context));
    }

    /** Where every job's files go. */
    public static JobPaths paths(Context context, File gameDump, File updateDump,
                                 File xxDump) {
        return new JobPaths(places(context), gameDump, updateDump, xxDump);
    }

    /**
     * Puts the mod's folders right, once; a failure is only logged.
     */
    public static void recoverMod(Context context) {
        try {
            // Only an IOException is caught, so any other exception reaches the caller.
            ModRecovery.once(home(context));
        } catch (IOException e) {
            Log.w("Heavenfall",
                    "the mod's folders could not be put right: " + e);
        }
    }
}
