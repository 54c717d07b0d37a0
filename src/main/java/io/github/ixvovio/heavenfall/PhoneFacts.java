package io.github.ixvovio.heavenfall;

import java.io.File;

/**
 * What the phone reported, and the model they feed.
 */
public final class PhoneFacts {

    public Installed installed;
    public Skipped skipped;
    /** Whether the last import can still be undone. */
    public boolean undoImport;
    public DumpScan.Found found = DumpScan.Found.NONE;
    public LibraryBuilder.State library = new LibraryBuilder.State(false, "", null);
    /** The hash of the mod's code on disk; null when none could be read. */
    public String modCodeOnDisk;

    public String wantedId = "";
    public File folder;
    /** Whether the access rule is in place. */
    public boolean permission;
    public boolean installByHand;
    // -1 is unmeasurable
    public long freeBytes = -1;
    /** True while the game is open. */
    public boolean gameOpen;
    /** The last failure a build hit; the model names it. */
    public String lastBuildFailure = "";
    public long memoryInAllMb = -1;
    // what the app has written under files/
    public long builderWorkBytes;
    public long objectCacheBytes;
    // -1 is unknown
    public int batteryPercent = -1;
    public boolean charging;
    /** What is running now. */
    public HomeModel.Job job = HomeModel.Job.NONE;
    public String appVersion = "";
    public AutoResume.Stop buildStop = AutoResume.Stop.NONE;
    public HeavenfallOptions options = HeavenfallOptions.defaults();

    public HomeModel.Storage storage() {
        if (!permission) return HomeModel.Storage.NO_PERMISSION;
        // Permission is checked first: without it, a chosen folder still reads as NO_PERMISSION.
        return folder == null ? HomeModel.Storage.NO_FOLDER : HomeModel.Storage.READY;
    }

    public HomeModel.Library library() {
        // With no install record there is nothing to match the library against, so only its
        // presence is passed on.
        return installed != null
                ? installed.libraryState(library.present, library.id, wantedId, library.matches(installed))
                : Installed.libraryStateWithoutRecord(library.present);
    }

    public HomeModel.ModCode modCode() {
        return modCode(installed, modCodeOnDisk);
    }

    /** The one comparison: no install record is GOOD, no code on disk is MISSING. */
    public static HomeModel.ModCode modCode(Installed installed, String onDisk) {
        // With no install record there is no expected hash, so the code cannot be wrong.
        if (installed == null) return HomeModel.ModCode.GOOD;
        if (onDisk == null) return HomeModel.ModCode.MISSING;
        // This is an exact, case-sensitive string match against the recorded hash.
        return onDisk.equals(installed.modCodeSha256) ? HomeModel.ModCode.GOOD : HomeModel.ModCode.CHANGED;
    }

    /** Copy the facts over; nothing is decided here, the model decides from what was copied. */
    public void applyTo(HomeModel.Input in) {
        in.storage = storage();
        // Found dumps count only when storage is READY. Otherwise every source reads MISSING, even
        // if an earlier scan found it.
        boolean reachable = in.storage == HomeModel.Storage.READY;
        in.game = reachable ? found.game : HomeModel.Source.MISSING;
        in.update = reachable ? found.update : HomeModel.Source.MISSING;
        in.xx = reachable ? found.xx : HomeModel.Source.MISSING;
        in.installed = installed;
        in.modCode = modCode();
        in.library = library();
        in.libraryId = library.id;
        in.appVersion = appVersion;
        in.freeBytes = freeBytes;
        in.memoryInAllMb = memoryInAllMb;
        in.builderWorkBytes = builderWorkBytes;
        in.objectCacheBytes = objectCacheBytes;
        in.batteryPercent = batteryPercent;
        in.charging = charging;
        in.job = job;
        in.gameOpen = gameOpen;
        in.lastBuildFailure = lastBuildFailure;
        in.skipped = skipped;
        in.chosenVariant = options.variant();
        in.undoImport = undoImport;
        in.installByHand = installByHand;
    }

    /** The job the scan has to see: the running one, else the pending one. */
    public static HomeModel.Job effectiveJob(HomeModel.Job running, HomeModel.Job pending) {
        if (running != HomeModel.Job.NONE) return running;
        // A running job always wins over a pending one. A null pending job is NONE.
        return pending == null ? HomeModel.Job.NONE : pending;
    }
}
