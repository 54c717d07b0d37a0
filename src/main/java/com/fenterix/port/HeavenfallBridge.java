/*
 * Gives code in another package one entry point to the build service, its keep-alive records, the
 * game folder screen and the native game activity, mostly by forwarding each call. Its own state
 * is two volatile counter pairs. builderLine and bytesLine fill them from builder output lines
 * that BuildEta parses. startBuild clears both before a run starts, and buildStatus reads them,
 * reporting -1 for any pair not seen yet.
 */
package com.fenterix.port;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import io.github.ixvovio.heavenfall.AutoResume;
import io.github.ixvovio.heavenfall.BuildEta;
import io.github.ixvovio.heavenfall.GameOpen;
import io.github.ixvovio.heavenfall.app.HomeActivity;

import java.io.File;

public final class HeavenfallBridge {

    public static final String EXTRA_AUTO_PLAY = "io.github.ixvovio.heavenfall.AUTO_PLAY";

    /**
     * Latest cache pair from BuildEta.cacheLine. Element 0 goes out as cacheHits and element 1 as
     * toCompile. It stays null from startBuild until a matching line arrives.
     */
    private static volatile long[] cacheLine;

    /**
     * Latest byte pair from BuildEta.bytesLine, reported as bytesDone and then bytesTotal. This
     * class replaces the whole array and never changes one in place.
     */
    private static volatile long[] bytesSaid;

    private HeavenfallBridge() {
    }

    public static File home(Context context) {
        return AppHome.home(context);
    }

    /**
     * Returns false instead of throwing when the native method is not linked, so the caller can
     * pick another way to show options.
     */
    public static boolean openOptionsInGame() {
        try {
            GameActivity.nativeOpenOptions();
            return true;
        } catch (UnsatisfiedLinkError notLinked) {

            return false;
        }
    }

    public static boolean updatesOn(Context context) {
        return Notices.updatesOn(context);
    }

    public static String libraryFileName() {
        return GameFolderActivity.LIBRARY;
    }

    public static String wantedId(Context context) {
        return GameFolderActivity.wantedId(context);
    }

    public static boolean buildBusy() {
        return BuilderService.busy();
    }

    /**
     * Immutable snapshot of one moment of a build. Each pair of counters is -1 when no line for it
     * has been parsed this run.
     */
    public static final class BuildStatus {
        public final String status;
        public final String stage;
        public final int percent;
        public final String errorStage;
        public final String errorText;
        public final boolean active;

        public final long done;
        public final long total;

        public final long cacheHits;
        public final long toCompile;

        public final long bytesDone;
        public final long bytesTotal;

        BuildStatus(String status, String stage, int percent,
                    String errorStage, String errorText, boolean active,
                    long done, long total, long cacheHits, long toCompile,
                    long bytesDone, long bytesTotal) {
            this.status = status;
            this.stage = stage;
            this.percent = percent;
            this.errorStage = errorStage;
            this.errorText = errorText;
            this.active = active;
            this.done = done;
            this.total = total;
            this.cacheHits = cacheHits;
            this.toCompile = toCompile;
            this.bytesDone = bytesDone;
            this.bytesTotal = bytesTotal;
        }
    }

    /**
     * Each volatile array is read once into a local, so both elements of a pair come from the same
     * array even if a new line replaces it between the two reads. The job fields are read one by
     * one from BuilderService.job, not as one atomic step.
     */
    public static BuildStatus buildStatus() {
        BuilderService.Job job = BuilderService.job;

        long[] cache = cacheLine;

        long[] bytes = bytesSaid;
        return new BuildStatus(job.status, job.stage, BuilderText.percent(job),
                job.errorStage, job.errorText, job.active(), job.done, job.total,
                cache == null ? -1 : cache[0], cache == null ? -1 : cache[1],
                bytes == null ? -1 : bytes[0], bytes == null ? -1 : bytes[1]);
    }

    /**
     * A line that BuildEta cannot parse gives null and leaves the previous pair in place, so
     * unrelated output does not reset the counts.
     */
    static void bytesLine(String line) {
        long[] counts = BuildEta.bytesLine(line);
        if (counts != null) {
            bytesSaid = counts;
        }
    }

    static void builderLine(String line) {
        long[] counts = BuildEta.cacheLine(line);
        if (counts != null) {
            cacheLine = counts;
        }
    }

    static File objectCache(Context context) {
        return new File(BuilderTools.root(context), "object-cache");
    }

    /**
     * Counts .o files in the work tree's game/recomp/obj folder, then counts them across every
     * subfolder of object-cache/objects, and returns the larger count rather than the sum. For
     * example, 120 in work and 300 cached gives 300. A missing or unreadable folder lists as null
     * and adds nothing. Only direct children of each cache subfolder are counted.
     */
    public static long objectsKept(Context context) {

        long work = 0;
        String[] names = new File(BuilderService.work(context), "game/recomp/obj").list();
        if (names != null) {
            for (String n : names) {
                if (n.endsWith(".o")) {
                    work++;
                }
            }
        }

        long cached = 0;
        File[] dirs = new File(objectCache(context), "objects").listFiles(File::isDirectory);
        if (dirs != null) {
            for (File d : dirs) {
                String[] objs = d.list();
                if (objs == null) {
                    continue;
                }
                for (String o : objs) {
                    if (o.endsWith(".o")) {
                        cached++;
                    }
                }
            }
        }
        return Math.max(work, cached);
    }

    public static long workBytes(Context context) {
        return BuilderTools.sizeOf(BuilderService.work(context));
    }

    public static long cacheBytes(Context context) {
        return BuilderTools.sizeOf(objectCache(context));
    }

    /**
     * Any entry left in the work folder counts as a build that did not finish. A missing folder
     * lists as null and gives false.
     */
    public static boolean buildCutShort(Context context) {
        String[] left = BuilderService.work(context).list();

        return left != null && left.length > 0;
    }

    /**
     * Refuses while a build is busy. The clearing flag is set only while startOver runs. It is
     * reset in finally, and forget then runs on the application context even if startOver throws.
     */
    public static boolean discardBuild(Context context, File code) {
        if (BuilderService.busy()) {
            return false;
        }
        BuilderService.clearing = true;
        Context app = context.getApplicationContext();
        try {
            BuilderService.startOver(app, code.getAbsolutePath(), false);
        } finally {
            BuilderService.clearing = false;
            BuilderService.forget(app);
        }
        return true;
    }

    public static void markSystemStop(Context context, String reason) {
        KeepAlive.markSystemStop(context, reason);
    }

    public static AutoResume.Stop lastBuildStop(Context context) {
        return KeepAlive.lastStop(context);
    }

    public static String lastBuildFailure(Context context) {
        return KeepAlive.lastFailure(context);
    }

    public static void noteKilledBuild(Context context) {
        KeepAlive.noteKilledBuild(context);
    }

    /**
     * Only an inactive job's status drops to "idle"; a running job keeps its status.
     */
    public static void buildAcknowledged() {
        BuilderService.Job job = BuilderService.job;
        if (!job.active()) {
            job.status = "idle";
        }
    }

    public static void listen(Runnable repaint) {
        BuilderService.listen(repaint);
    }

    public static void unlisten(Runnable repaint) {
        BuilderService.unlisten(repaint);
    }

    public static void startBuild(Context context, File game, File update,
                                  File code, String modFlag, File modLua) {
        // Clearing both pairs first keeps a new run's status from showing the previous run's
        // numbers.
        cacheLine = null;
        bytesSaid = null;
        Intent intent = new Intent(context, BuilderService.class)
                .putExtra("game", game.getAbsolutePath())
                .putExtra("update", update.getAbsolutePath())
                .putExtra("dest", code.getAbsolutePath());
        // The mod extras go out only when a mod file is given, and a null modFlag then becomes
        // "--mod".
        if (modLua != null) {
            intent.putExtra("mod_flag",
                            modFlag == null ? "--mod" : modFlag)
                  .putExtra("mod", modLua.getAbsolutePath());
        }
        // On Android 8 and later, a service started this way has to call startForeground soon
        // after it starts, or the system stops it.
        context.startForegroundService(intent);
    }

    public static void cancelBuild(Context context) {
        // Sends the "cancel" action to the service as a start request, so the service's own
        // command handling decides how to stop.
        context.startService(new Intent(context, BuilderService.class)
                .setAction("cancel"));
    }

    public static String buildInLauncher() {
        // Look.es() picks the language: Spanish text when it is true, English otherwise.
        return Look.es()
                ? "Heavenfall crea el c\u00F3digo del juego desde su pantalla de inicio, con su mod: "
                + "Crear, o M\u00E1s > Crear de nuevo."
                : "Heavenfall builds the game's code from its home screen, with its mod: "
                + "Build, or More > Build again.";
    }

    public static void toLauncher(Activity from) {
        Toast.makeText(from, buildInLauncher(), Toast.LENGTH_LONG).show();
        Intent intent = new Intent(from, HomeActivity.class);

        // When the game is not open, CLEAR_TOP with SINGLE_TOP reuses an existing home screen and
        // removes activities above it. While the game is open it is a plain start, so nothing
        // above the home screen is removed.
        if (!GameOpen.isOpen()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        from.startActivity(intent);
        // The calling screen finishes after the start request, so Back does not return to it.
        from.finish();
    }
}
