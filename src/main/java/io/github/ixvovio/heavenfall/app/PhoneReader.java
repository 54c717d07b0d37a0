/*
 * Gathers one PhoneFacts snapshot for the screen by running setup steps first (wiring, home, mod
 * recovery), then reading permission, the saved folder's dumps, the installed record, the library
 * state on disk, device conditions, job state and stored files. readAsync runs the blocking read
 * on a daemon thread and posts the result to the main looper. The dump identifier is static state
 * set through setIdentifier, and it is passed to DumpScan as it stands, even if it was never set.
 */
package io.github.ixvovio.heavenfall.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.fenterix.port.HeavenfallBridge;
import com.fenterix.port.HeavenfallScreens;

import io.github.ixvovio.heavenfall.ByHandInstall;
import io.github.ixvovio.heavenfall.DumpIdentifier;
import io.github.ixvovio.heavenfall.DumpScan;
import io.github.ixvovio.heavenfall.GameOpen;
import io.github.ixvovio.heavenfall.HeavenfallOptions;
import io.github.ixvovio.heavenfall.HomeModel;
import io.github.ixvovio.heavenfall.JobPaths;
import io.github.ixvovio.heavenfall.LauncherMod;
import io.github.ixvovio.heavenfall.ModCode;
import io.github.ixvovio.heavenfall.PhoneFacts;
import io.github.ixvovio.heavenfall.Skipped;
import io.github.ixvovio.heavenfall.UpdateCheck;

import java.io.File;

/** Reads everything that is known about a phone, in the form the screen looks at, in one pass. */
public final class PhoneReader {

    /** Identifies the dumps found in the game folder. */
    private static volatile DumpIdentifier identifier;

    /** Results are handed back on the main thread. */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * The class is only used through its static methods.
     */
    private PhoneReader() {
    }

    public interface Done {

        void onRead(PhoneFacts facts);
    }

    public static void setIdentifier(DumpIdentifier identifier) {
        // The field is volatile, so a read thread started later sees an identifier set on another
        // thread.
        PhoneReader.identifier = identifier;
    }

    /** Take the reading off the main thread and hand it back on the main thread. */
    public static void readAsync(Context context, Done done) {
        // The background thread captures only the application context, not the caller's context.
        Context app = context.getApplicationContext();

        Thread thread = new Thread(() -> {
            PhoneFacts facts = read(app);

            // The callback always runs on the main thread, so it can touch views.
            MAIN.post(() -> done.onRead(facts));
        }, "heavenfall-read");
        // The thread is a daemon, so it does not keep the process alive on its own.
        thread.setDaemon(true);
        thread.start();
    }

    /** Read everything, blocking; not for the UI thread. */
    public static PhoneFacts read(Context context) {
        PhoneFacts facts = new PhoneFacts();

        // The setup steps run before any reading, so the values read afterwards reflect them.
        Wiring.install(context);
        HeavenfallScreens.ensureHome(context);
        Locations.recoverMod(context);

        facts.appVersion = appVersion(context);
        facts.permission = HeavenfallScreens.hasAccess(context);

        File saved = HeavenfallScreens.savedFolder(context);
        // The folder is used only with access granted and a saved path that is an existing
        // directory. Otherwise folder stays null and no scan is done.
        File folder = facts.permission && saved != null && saved.isDirectory() ? saved : null;

        facts.folder = folder;
        if (folder != null)
            facts.found = DumpScan.scan(folder, identifier);

        // The mkdirs result is ignored; the reads that follow rely on their own helpers.
        Locations.base(context).mkdirs();

        facts.installed = UpdateCheck.readInstalled(Locations.installedFile(context));
        // The mod code on disk is only read when something is installed.
        if (facts.installed != null)
            facts.modCodeOnDisk = ModCode.digestOrNull(LauncherMod.modDir(Locations.home(context)));
        facts.wantedId = HeavenfallBridge.wantedId(context);
        facts.library = PhoneLibraryBuilder.stateOf(context);

        PhoneConditions conditions = new PhoneConditions(context);

        facts.freeBytes = conditions.freeBytes();
        facts.memoryInAllMb = conditions.memoryInAllMb();
        facts.builderWorkBytes = HeavenfallBridge.workBytes(context);
        facts.objectCacheBytes = HeavenfallBridge.cacheBytes(context);
        facts.batteryPercent = conditions.batteryPercent();
        facts.charging = conditions.charging();
        // The live service state (RUNNING or NONE) is combined with the stored job state to give
        // the job shown.
        facts.job = PhoneFacts.effectiveJob(
                UpdateService.running() ? HomeModel.Job.RUNNING : HomeModel.Job.NONE,
                UpdateService.jobState(context));
        facts.gameOpen = GameOpen.isOpen();

        HeavenfallBridge.noteKilledBuild(context);
        facts.buildStop = HeavenfallBridge.lastBuildStop(context);
        facts.lastBuildFailure = HeavenfallBridge.lastBuildFailure(context);
        facts.skipped = Skipped.read(Locations.skippedFile(context));
        facts.options = HeavenfallOptions.read(Locations.optionsFile(context));
        facts.undoImport = HeavenfallScreens.undoImportAvailable(context);
        JobPaths.Places places = Locations.places(context);
        // The by-hand check looks for the edition's APK file name inside the downloads folder and
        // compares it against the app's own version.
        facts.installByHand = ByHandInstall.pending(places,
                new File(places.downloads, Config.editions(context).app().apk),
                facts.appVersion);

        return facts;
    }

    static String appVersion(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty version stands for a package that cannot be found.
            return "";
        }
    }
}
