package com.fenterix.port;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.system.OsConstants;
import android.util.Log;

import io.github.ixvovio.heavenfall.BuilderExit;
import io.github.ixvovio.heavenfall.Headroom;
import io.github.ixvovio.heavenfall.HeatRule;
import io.github.ixvovio.heavenfall.app.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The builder's foreground service: it makes sure the tools are there,
 * runs the phone build script and reports its progress to the
 * listeners and to the notification.
 */
public class BuilderService extends Service {

    // -- Requests ----------------------------------------------------------

    // The action and the extras of the intents that start the service.
    static final String ACTION_CANCEL = "cancel";
    static final String EXTRA_GAME = "game", EXTRA_UPDATE = "update",
            EXTRA_MOD = "mod", EXTRA_MOD_FLAG = "mod_flag",
            EXTRA_DEST = "dest";

    static final String TAG = "MH4U";
    // The library the build installs in the destination folder.
    static final String LIBRARY = "libmh4u_code_native.so";
    // How long the build may print nothing before the log gets a
    // snapshot of its processes.
    static final long QUIET_MS = 60000L;

    /**
     * The id of the ongoing note; the result note uses 47.
     */
    private static final int NOTE = 46;
    private static final String CHANNEL = "builder";

    // The stages the bar shows, in order.
    static final String[] STAGES =
            {"tools", "extract", "recompile", "compile", "install"};

    // The job the service has (an activity that comes back in reads
    // from here) and its listeners.
    static final Job job = new Job();
    static final class Job {
        volatile String status = "idle";
        volatile String stage = "tools";
        volatile String detail = "";   // what the script calls it
        volatile long done, total;
        volatile String errorStage = "", errorText = "";
        volatile String library = "";
        volatile String folder = "";
        /** The battery's temperature, degrees C, from the last heat
            sample; NaN when the reading is not plausible. */
        volatile float batteryC = Float.NaN;
        volatile long started, stageStarted, lastLine;
        // The last lines of output, for the error case.
        final ArrayDeque<String> tail = new ArrayDeque<>();

        /**
         * Any status that starts with "paused", as HeatRule.state may set it, still counts as a
         * live build.
         */
        boolean active() {
            return status.equals("running") || status.startsWith("paused");
        }
    }
    private static volatile Thread worker;
    private static volatile int pythonPid;   // announced by the script's @@pid
    // True while the builder's files are being deleted: a build can't
    // start over files that are being erased.
    static volatile boolean clearing;
    /**
     * Guarded by its own monitor: listen, unlisten and changed lock it.
     */
    private static final List<Runnable> listeners = new ArrayList<>();
    private static final Handler main = new Handler(Looper.getMainLooper());

    static void listen(Runnable runnable) {
        synchronized (listeners) {
            listeners.add(runnable);
        }
    }

    static void unlisten(Runnable runnable) {
        synchronized (listeners) {
            listeners.remove(runnable);
        }
    }

    private static void changed() {
        // The listeners run on the main thread. The list is copied under the lock so a listener
        // may unlisten while being called.
        main.post(() -> {
            List<Runnable> toCall;
            synchronized (listeners) {
                toCall = new ArrayList<>(listeners);
            }
            for (Runnable runnable : toCall) {
                runnable.run();
            }
        });
    }

    // -- The files of the work ------------------------------------------

    static File stateFile(Context context) {
        return new File(BuilderTools.root(context), "state.txt");
    }
    static File logFile(Context context) {
        return new File(AppHome.home(context), "builder_log.txt");
    }
    static File work(Context context) {
        return new File(BuilderTools.root(context), "work");
    }

    static boolean busy() {
        Thread current = worker;
        // A worker thread still alive after finish has set the status counts as busy too.
        return job.active() || clearing
                || (current != null && current.isAlive());
    }

    /** Whether a build left anything behind to clean. */
    static boolean halfDone(Context context) {
        File root = BuilderTools.root(context);
        String[] left = work(context).list();
        if (left != null && left.length > 0) return true;
        String state = BuilderTools.readText(stateFile(context));
        // A running, failed or cancelled build always leaves
        // something to clean.
        if (state.startsWith("running") || state.startsWith("failed")
                || state.startsWith("cancelled")) {
            return true;
        }
        String[] downloads = new File(root, "downloads").list();
        if (downloads != null && downloads.length > 0) return true;
        String[] parked = root.list();
        if (parked != null) {
            for (String entry : parked) {
                if (entry.startsWith(TRASH)) return true;
            }
        }
        // The live job's status is the last check, for a failure whose files are gone.
        return job.status.equals("failed")
                || job.status.equals("cancelled");
    }

    /** How much the files halfDone looks at take. */
    static long halfDoneSize(Context context) {
        File root = BuilderTools.root(context);
        long bytes = BuilderTools.sizeOf(work(context))
                + BuilderTools.sizeOf(new File(root, "tmp"))
                + BuilderTools.sizeOf(new File(root, "downloads"));
        String[] parked = root.list();
        if (parked != null) {
            for (String entry : parked) {
                if (entry.startsWith(TRASH)) {
                    bytes += BuilderTools.sizeOf(new File(root, entry));
                }
            }
        }
        return bytes;
    }

    /** Start over: the last build's answers, state and files are
        deleted, and with toolsToo the tools as well. The partial
        library files in the given folder and in the last build's one
        go too. */
    static void startOver(Context context, String destination,
            boolean toolsToo) {
        File root = BuilderTools.root(context);
        String[] state = BuilderTools.readText(stateFile(context))
                .split("\n");
        // Where the last build put its library, from the state file.
        String dest = state.length >= 5 ? state[4].trim() : "";
        new File(work(context), "inputs.txt").delete();
        new File(work(context), "inputs.txt.part").delete();
        stateFile(context).delete();
        new File(root, "last_failure.txt").delete();
        KeepAlive.clearStop(context);
        if (toolsToo) {
            deleteAside(root);
        } else {
            deleteAside(work(context));
            deleteAside(new File(root, "tmp"));
            deleteAside(new File(root, "downloads"));
        }
        sweep(context);
        for (String folder : new String[] {destination, dest}) {
            // A null or empty folder is skipped; the same folder twice is harmless.
            if (folder == null || folder.isEmpty()) continue;
            new File(folder, LIBRARY + ".part").delete();
            // LIBRARY without ".so" plus ".id.part" gives "libmh4u_code_native.id.part".
            new File(folder, LIBRARY.substring(0,
                    LIBRARY.length() - ".so".length())
                    + ".id.part").delete();
        }
        Log.i(TAG, "builder: " + (toolsToo
                ? "the tools and the last build deleted"
                : "started over: the last build's files deleted, the tools kept"));
    }

    private static void deleteAside(File doomed) {
        if (!doomed.exists()) return;
        // In the same folder, so the rename never becomes a copy
        File aside = new File(doomed.getParentFile(),
                TRASH + doomed.getName() + "-" + System.nanoTime());
        // When the rename fails the tree is deleted where it is.
        BuilderTools.deleteTree(doomed.renameTo(aside) ? aside : doomed);
    }

    // The prefix of what deleteAside parks for deletion; sweep removes
    // whatever an earlier erase left unfinished.
    static final String TRASH = "trash-";

    static void sweep(Context context) {
        // Only entries starting with TRASH are removed, in both folders.
        for (File parent : new File[] {
                context.getFilesDir(), BuilderTools.root(context)}) {
            File[] leftovers = parent.listFiles();
            if (leftovers == null) continue;
            for (File leftover : leftovers) {
                if (leftover.getName().startsWith(TRASH)) {
                    BuilderTools.deleteTree(leftover);
                }
            }
        }
    }

    /** Back to the beginning, after the errors were read or the job
        is gone. */
    static void forget(Context context) {
        job.status = "idle";
        job.stage = STAGES[0];
        job.library = "";
        job.errorText = "";
        job.errorStage = "";
        job.detail = "";
        job.total = 0;
        job.done = 0;
        synchronized (job.tail) {
            job.tail.clear();
        }
        NotificationManager manager = (NotificationManager)
                context.getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            // The same id 47 that finish gives the result note.
            manager.cancel(47);
        }
        changed();
    }

    /** The state file of a build that was left as "running" without
        a job running now, or null. */
    static String interrupted(Context context) {
        // A live job owns the state file, so its "running" is not an interruption.
        if (job.active()) return null;   // a running service owns that note
        String state = BuilderTools.readText(stateFile(context));
        return state.startsWith("running") ? state : null;
    }

    // -- The service -----------------------------------------------------

    private volatile boolean cancel;
    private volatile Process process;
    private PowerManager.WakeLock wake;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every start, the cancel and refused ones included, before any early return.
        startForegroundNote();
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancel();
            if (!job.active()) stopSelf();
            return START_NOT_STICKY;
        }
        // A new build only when none is running or being cleared.
        if (intent == null || job.active() || clearing) {
            if (!job.active()) stopSelf();
            return START_NOT_STICKY;
        }
        String game = intent.getStringExtra(EXTRA_GAME);
        String update = intent.getStringExtra(EXTRA_UPDATE);
        String mod = intent.getStringExtra(EXTRA_MOD);
        String destination = intent.getStringExtra(EXTRA_DEST);
        String modFlag = intent.getStringExtra(EXTRA_MOD_FLAG);
        synchronized (job.tail) {
            job.tail.clear();
        }
        job.status = "running";
        job.stage = STAGES[0];
        job.detail = "";
        job.total = 0;
        job.done = 0;
        job.library = "";
        job.errorText = "";
        job.errorStage = "";
        job.folder = destination == null ? "" : destination;
        job.started = job.stageStarted = System.currentTimeMillis();
        cancel = false;
        changed();

        PowerManager power =
                (PowerManager) getSystemService(POWER_SERVICE);
        wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "mh4u:builder");
        // 6 × 60 × 60 × 1000 = 21,600,000 ms; finish releases it earlier.
        wake.acquire(6 * 60 * 60 * 1000L);   // six hours at most

        worker = new Thread(() -> run(game, update, modFlag, mod,
                destination), "builder");
        worker.start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        // The system's time limit for the service: the next run goes
        // on from the files on disk.
        Log.w(TAG, "builder: the system's time limit for this service: "
                + "stopping (the next run goes on from here)");
        // The stop is marked before the cancel.
        KeepAlive.markSystemStop(this, "the system's time limit"
                + " for the service");
        cancel();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * The flag is set before the kill, so run() sees it when the read loop ends and reports a
     * cancel.
     */
    private void cancel() {
        cancel = true;
        Process running = process;
        if (running != null) {
            // SIGKILL also triggers signalTree's destroyForcibly fallback.
            signalTree(running, OsConstants.SIGKILL);
        }
    }

    // -- The run ---------------------------------------------------------

    private void run(String game, String update, String modFlag,
            String mod, String destination) {
        KeepAlive.beginRun(this);
        // false truncates the log, so it holds only this run.
        try (OutputStream log =
                new FileOutputStream(logFile(this), false)) {
            // The log says which device produced it.
            say(log, "MH4U builder, " + new Date()
                    + ", " + Build.MANUFACTURER + " " + Build.MODEL
                    + ", Android " + Build.VERSION.RELEASE
                    + ", " + Runtime.getRuntime().availableProcessors()
                    + " cores, " + (totalMemory() >> 20) + " MB");
            say(log, "game " + game + "\nupdate " + update
                    + "\nmods " + modFlag + " " + mod
                    + "\ndest " + destination);
            say(log, "heat at the start: " + heatReading());

            sweep(this);

            // This is the layout that startOver reads back: status, game, update, mod (empty when
            // null) and destination, one per line.
            BuilderTools.writeText(stateFile(this),
                    "running\n" + game + "\n" + update + "\n"
                    + (mod == null ? "" : mod) + "\n" + destination);

            BuilderTools.ensure(this, new BuilderTools.Progress() {
                @Override
                public void step(String detail, long done,
                        long total) {
                    job.detail = detail;
                    job.done = done;
                    job.total = total;
                    note();
                    changed();
                }
                @Override
                public boolean cancelled() {
                    return cancel;
                }
                @Override
                public void log(String line) {
                    say(log, line);
                }
            });
            say(log, "tools: " + BuilderTools.PYTHON.name + " "
                    + BuilderTools.PYTHON.version + ", "
                    + BuilderTools.ZIG.name + " "
                    + BuilderTools.ZIG.version);

            int code = build(log, game, update, modFlag, mod,
                    destination);
            // The cancel flag is checked before the exit code, so a tree killed by a cancel (exit
            // 137) is reported as cancelled and not as a memory failure.
            if (cancel) {
                finish("cancelled", "", "");
            } else if (code == 0 && !job.library.isEmpty()) {
                finish("done", "", "");
            } else if (code == 137 || code == 9) {
                // SIGKILL while the service lives: Android closed
                // the process.
                KeepAlive.markSystemStop(this, "a process was closed"
                        + " by Android (exit " + code + ")");
                finish("failed", "memory",
                        "a process was closed by Android (most"
                        + " likely for memory)");
            } else if (job.errorStage.isEmpty()) {
                finish("failed", job.stage, "exit " + code);
            } else {
                finish("failed", job.errorStage, job.errorText);
            }
        } catch (BuilderTools.Cancelled cancelled) {
            finish("cancelled", "", "");
        } catch (IOException failure) {
            Log.e(TAG, "builder", failure);
            // String.valueOf turns a null message into "null", so contains() can't throw.
            String message = String.valueOf(failure.getMessage());
            // No space is recognised from the message text. Other failures while the tools are
            // fetched count as "download".
            String stage = message.contains("ENOSPC")
                    || message.contains("No space")
                            ? "space"
                            : (job.stage.equals("tools") ? "download"
                            : job.stage);
            finish("failed", stage, message);
        } catch (Exception failure) {
            Log.e(TAG, "builder", failure);
            finish("failed", job.stage, String.valueOf(failure));
        }
    }

    private int build(OutputStream log, String game, String update,
            String modFlag, String mod, String destination)
            throws IOException, InterruptedException {
        String bin = getApplicationInfo().nativeLibraryDir;
        File scripts = BuilderTools.scripts(this);
        File tree = work(this);
        File python = BuilderTools.python(this);
        List<String> command = new ArrayList<>();
        command.add(bin + "/libpyrun.so");
        command.add("-u");
        command.add(new File(scripts, "tools/android/phone_build.py")
                .getAbsolutePath());
        command.add("--update");
        command.add(update);
        if (game != null) {
            command.add("--game");
            command.add(game);
        }
        if (mod != null) {
            // A given modFlag replaces "--mod" as the option name.
            command.add(modFlag == null ? "--mod" : modFlag);
            command.add(mod);
        }
        command.add("--work");
        command.add(tree.getAbsolutePath());
        command.add("--dest");
        command.add(destination);
        command.add("--cc");
        command.add(bin + "/libzigcc.so");
        int jobs = jobs();
        command.add("--jobs");
        command.add(String.valueOf(jobs));
        command.add("--clean");
        // The game's identity the folder screen expects, if any.
        String expect = GameFolderActivity.wantedId(this);
        if (!expect.isEmpty()) {
            command.add("--expect-id");
            command.add(expect);
        }

        // The compiler's cache lives under the work tree.
        ProcessBuilder builder = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .directory(tree.getParentFile());
        Map<String, String> env = builder.environment();
        File tmp = new File(BuilderTools.root(this), "tmp");
        // Made before the launch, since TMPDIR points here.
        tmp.mkdirs();
        env.put("PYTHONHOME", python.getAbsolutePath());
        env.put("LD_LIBRARY_PATH", new File(python, "lib").getAbsolutePath());
        env.put("PYTHONUNBUFFERED", "1");
        env.put("PYTHONNOUSERSITE", "1");
        env.put("PYTHONUTF8", "1");
        env.put("HOME", BuilderTools.root(this).getAbsolutePath());
        env.put("TMPDIR", tmp.getAbsolutePath());
        env.put("BUILDER_ZIG", BuilderTools.zig(this).getAbsolutePath());
        env.put("ZIG_LIB_DIR", BuilderTools.zigLib(this).getAbsolutePath());
        env.put("ZIG_GLOBAL_CACHE_DIR",
                new File(tree, "zig-cache").getAbsolutePath());
        env.put("ZIG_LOCAL_CACHE_DIR",
                new File(tree, "zig-cache").getAbsolutePath());

        say(log, "run: " + String.join(" ", command));
        stage("extract");

        // The pid of a former run must not be signalled: the new one
        // comes with the script's @@pid line.
        pythonPid = 0;
        // The quiet timer counts from the launch, not from an earlier build's last line.
        job.lastLine = System.currentTimeMillis();
        process = builder.start();
        // Steers the compilers by the heat while the build runs.
        Thread heat = new Thread(() -> watchHeat(log), "builder-heat");
        // This starts after process is set, because watchHeat returns at once while process is
        // null.
        heat.start();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(),
                        StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                job.lastLine = System.currentTimeMillis();
                say(log, line);
                if (line.startsWith("@@")) {
                    at(line.substring(2));
                } else {
                    HeavenfallBridge.builderLine(line);
                }
            }
        }
        int code = process.waitFor();
        // The process is set to null before the interrupt: watchHeat and its loop stop when they
        // find it null, and the interrupt wakes their 5 s sleep.
        process = null;
        heat.interrupt();
        // What exited, in words.
        say(log, BuilderExit.describe(code));
        return code;
    }

    /** One @@ line from the build script. */
    private void at(String line) {
        // The limit of 4 keeps spaces in the last field, e.g. "progress compile 12 40" gives
        // fields 1 to 3 as compile, 12 and 40.
        String[] fields = line.split(" ", 4);
        switch (fields[0]) {
        case "stage":
            if (fields.length > 1) stage(fields[1]);
            break;
        case "progress":
            // Only the recompile and compile stages report counts.
            try {
                if (fields.length > 3 && (fields[1].equals("recompile")
                        || fields[1].equals("compile"))) {
                    // A count for a stage the bar is not on moves the bar there first; stage()
                    // resets the counts on a move.
                    if (!job.stage.equals(fields[1])) stage(fields[1]);
                    job.done = Long.parseLong(fields[2]);
                    job.total = Long.parseLong(fields[3].trim());
                }
            } catch (NumberFormatException ignored) {
                // a malformed count is skipped
            }
            break;
        case "done":
            // Everything after "done " is taken, so a path with spaces stays whole.
            job.library = fields.length > 1
                    ? line.substring("done ".length()).trim() : "";
            break;
        case "error":
            job.errorStage = fields.length > 1 ? fields[1] : job.stage;
            // The offset skips "error ", the stage word and one space: for "error compile out of
            // memory" it is 6 + 7 + 1 = 14, leaving "out of memory". Math.min keeps a bare "error"
            // line from throwing, and such a line gives empty text with the current stage.
            job.errorText = line.substring(Math.min(line.length(),
                    "error ".length() + job.errorStage.length() + 1)).trim();
            break;
        case "bytes": {
            HeavenfallBridge.bytesLine(line);
            break;
        }
        case "pid":
            // The process the tree walks start from.
            try {
                pythonPid = Integer.parseInt(fields[1].trim());
            } catch (RuntimeException ignored) {
                // a malformed pid is skipped
            }
            break;
        default:
            break;   // an unknown line: nothing to do
        }
        note();
        changed();
    }

    private void stage(String name) {
        String bar;
        switch (name) {
        case "version": case "extract": case "mods":
            bar = "extract"; break;
        case "shaders": case "recompile":
            bar = "recompile"; break;
        case "link": case "compile":
            bar = "compile"; break;
        case "install": bar = "install"; break;
        // An unknown name keeps the current bar but still becomes the detail.
        default: bar = job.stage; break;
        }
        job.detail = name;
        if (!bar.equals(job.stage)) {
            job.stage = bar;
            job.stageStarted = System.currentTimeMillis();
            // The counts are reset only when the bar moves, not when only the detail changes.
            job.total = job.done = 0;
        }
        changed();
    }

    private void say(OutputStream log, String line) {
        try {
            // The read loop and the heat thread both write here, so each line is written and
            // flushed under the log's lock.
            synchronized (log) {
                log.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                log.flush();
            }
        } catch (IOException ignored) {
            // the log is best effort
        }
        // @@ lines stay out of the tail, which keeps at most the last 60 lines for the error
        // screen.
        if (!line.startsWith("@@")) {
            synchronized (job.tail) {
                job.tail.addLast(line);
                while (job.tail.size() > 60) {
                    job.tail.removeFirst();
                }
            }
        }
    }

    private void finish(String status, String stage, String error) {
        job.status = status;
        // A failure in compiling, linking or for memory records how
        // many compilers ran, for the next retry; a success clears it.
        try {
            File note = new File(BuilderTools.root(this),
                    "last_failure.txt");
            if (status.equals("failed") && (stage.equals("compile")
                    || stage.equals("link") || stage.equals("memory"))) {
                // The note reads, for example, "compile 8" when jobs() last gave 8.
                BuilderTools.writeText(note, "compile " + lastJobs);
            } else if (status.equals("done")) {
                note.delete();
            }
        } catch (IOException ignored) {
            // without the note the retry just doesn't know the count
        }
        // A done or cancel passes an empty stage and leaves the error fields as they were.
        if (!stage.isEmpty()) {
            job.errorStage = stage;
            job.errorText = error;
        }
        try {
            // Only the status is kept, so interrupted() finds "running" only when a run never
            // reached finish.
            BuilderTools.writeText(stateFile(this), status);
        } catch (IOException ignored) {
            // the screen reads the live job; the file is for restarts
        }
        Log.w(TAG, "builder: " + status
                + (stage.isEmpty() ? "" : " in " + stage + ": " + error));
        if (wake != null && wake.isHeld()) {
            wake.release();
        }
        // On the main thread: the running note goes and the result
        // note comes. A cancel doesn't get a note: it was asked for.
        main.post(() -> {
            NotificationManager manager = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            stopForeground(STOP_FOREGROUND_REMOVE);
            if (manager != null && !status.equals("cancelled")) {
                manager.notify(47, notification(true));
            }
            stopSelf();
        });
        changed();
    }

    // -- Reading the device ----------------------------------------------

    /** The compiler count the last build was given, written where
        jobs() computes it, for the failure note. */
    private int lastJobs;

    /** The compilers the build starts: one per core. */
    int jobs() {
        int cores = Runtime.getRuntime().availableProcessors();
        // Never less than one compiler.
        int count = Math.max(1, cores);
        Log.i(TAG, "builder: at most " + count
                + " compilers (the cores; the build follows the memory"
                + " available)");
        // The heat loop and finish read this count.
        lastJobs = count;
        return count;
    }

    /** The device's whole memory, in bytes. */
    long totalMemory() {
        ActivityManager activity =
                (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info =
                new ActivityManager.MemoryInfo();
        if (activity != null) {
            activity.getMemoryInfo(info);
        }
        // totalMem stays 0 when there is no ActivityManager.
        return info.totalMem;
    }

    // -- The heat rule (steers the build's process tree) -----------------
    //
    // Every 5 s the thermal status, the headroom and the battery are
    // read; HeatRule decides how many compilers may run, and the rest
    // are stopped with SIGSTOP and later continued. The values live in
    // Config; the decision itself is HeatRule's.

    private volatile HeatRule.Level heatLevel = HeatRule.start();
    private final Headroom headroomReader =
            new Headroom(this::readHeadroom);

    private HeatRule heatRule() {
        return new HeatRule(Config.tuning(this).heat);
    }

    // The thermal headroom, NaN before Android 11 or when unsupported.
    private float readHeadroom() {
        // 30 is Android 11.
        if (Build.VERSION.SDK_INT < 30) return Float.NaN;
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        try {
            return power == null ? Float.NaN
                    : power.getThermalHeadroom(0);
        } catch (RuntimeException notSupported) {
            return Float.NaN;
        }
    }

    /** The device's heat readings in one line, for the log. */
    String heatReading() {
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        int thermal = Build.VERSION.SDK_INT >= 29 && power != null
                ? power.getCurrentThermalStatus()
                : -1;
        float headroom = headroomReader.get(SystemClock.elapsedRealtime());
        Intent battery = registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Percent of scale: level 45 of scale 50 gives 90. With no battery intent or no level this
        // is negative and left out of the line; the heat loop uses 100 instead.
        int level = battery == null ? -1
                : 100 * battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                        / Math.max(1, battery.getIntExtra(
                                BatteryManager.EXTRA_SCALE, 100));
        boolean charging = battery != null
                && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        float celsius = batteryCelsius(battery == null ? 0 : battery.getIntExtra(
                BatteryManager.EXTRA_TEMPERATURE, 0));
        return (thermal < 0 ? "thermal status unknown (before Android 10)"
                           : "thermal status " + thermal)
                + (Float.isNaN(headroom) ? ""
                                         : String.format(Locale.ROOT,
                                                ", headroom %.2f", headroom))
                + (Float.isNaN(celsius) ? ", battery temperature unknown"
                        : String.format(Locale.ROOT,
                                ", battery %.1f C", celsius))
                + (level < 0 ? "" : ", battery " + level + "%")
                + (charging ? ", charging" : "")
                + "; the build's state " + job.status;
    }

    /** Runs the heat loop while the build's process lives; a failing
        check is logged and retried after 5 s, and the build goes on. */
    private void watchHeat(OutputStream log) {
        // Each build starts from HeatRule's first level.
        heatLevel = HeatRule.start();
        while (process != null
                && !Thread.currentThread().isInterrupted()) {
            try {
                watchHeatLoop(log);
                return;
            } catch (RuntimeException failure) {
                Log.w(TAG, "builder: heat check", failure);
                say(log, "heat check failed (" + failure
                        + "): the build goes on");
                // A dead loop must not leave its work paused behind it.
                Process stuck = process;
                if (stuck != null) {
                    signalTree(stuck, OsConstants.SIGCONT);
                }
                Job working = job;
                // A paused status is set back to running, since nothing is stopped now.
                if (working.active()
                        && !working.status.equals("running")) {
                    working.status = "running";
                    note();
                    changed();
                }
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException stopped) {
                    return;
                }
            }
        }
    }

    private void watchHeatLoop(OutputStream log) {
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        HeatRule rule = heatRule();
        try {
            long lastQuiet = 0;
            String moved = "";
            boolean disagreed = false, ignoring = false;
            while (!Thread.currentThread().isInterrupted()) {
                // The first check comes 5 s after the launch; an interrupt here ends the loop
                // through the catch below.
                Thread.sleep(5000);
                Process running = process;
                if (running == null) return;
                Job working = job;

                // The heat goes on the log whenever the stage changes.
                if (!working.stage.equals(moved)) {
                    moved = working.stage;
                    say(log, "heat at the stage " + moved + ": " + heatReading());
                }

                // Thermal status (Android 10 and later), headroom and
                // battery temperature; HeatRule.wrongReading decides
                // whether the status disagrees with the other two.
                int thermal = Build.VERSION.SDK_INT >= 29
                        ? power.getCurrentThermalStatus()
                        : 0;
                float headroom = headroomReader.get(SystemClock.elapsedRealtime());
                Intent battery = registerReceiver(null,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int batteryLevel = battery == null ? 100
                        : 100 * battery.getIntExtra(BatteryManager.EXTRA_LEVEL,
                                100) / Math.max(1, battery.getIntExtra(
                                        BatteryManager.EXTRA_SCALE, 100));
                boolean charging = battery != null
                        && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
                float celsius = batteryCelsius(battery == null ? 0
                        : battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0));
                working.batteryC = celsius;
                boolean blindNow = HeatRule.wrongReading(thermal, headroom, celsius);
                String reading = "thermal status " + thermal
                        + (Float.isNaN(headroom) ? ""
                                                 : String.format(Locale.ROOT,
                                                        ", headroom %.2f", headroom))
                        + (Float.isNaN(celsius) ? ", battery temperature unknown"
                                : String.format(Locale.ROOT,
                                        ", battery %.1f C", celsius))
                        + ", battery " + batteryLevel + "%"
                        + (charging ? ", charging" : "");
                // The log gets a line only when the verdict changes.
                if (blindNow != disagreed) {
                    disagreed = blindNow;
                    say(log, disagreed
                            ? "heat: " + reading
                                    + ": the status is taken as a wrong"
                                    + " reading (the phone is cool): taken as moderate"
                            : "heat: " + reading
                                    + ": the status agrees with the"
                                    + " phone's heat again");
                }

                // The option to not slow the build for heat, read on
                // every loop; the log notes when it changes.
                boolean ignored = HeatRule.ignoredBy(HeavenfallScreens.readText(
                        HeavenfallScreens.appSettingsFile(this)));
                if (ignored != ignoring) {
                    ignoring = ignored;
                    say(log, ignored
                            ? "heat: the option to not slow the build for"
                                    + " heat is on: every compiler runs while"
                                    + " the thermal status is below critical"
                            : "heat: the option to not slow the build for"
                                    + " heat is off: the heat rule applies");
                }
                HeatRule.Level before = heatLevel;
                HeatRule.Level now = rule.step(before,
                        SystemClock.elapsedRealtime(), thermal, headroom,
                        celsius, ignored);
                heatLevel = now;
                String stateBefore = working.status;
                String stateAfter = HeatRule.state(stateBefore, now.percent,
                        batteryLevel, charging);
                if (now.percent != before.percent) {
                    say(log, "heat: " + now.percent + " % of the compilers ("
                            + reading + ")");
                }
                if (!stateAfter.equals(stateBefore)) {
                    Log.i(TAG, "builder: " + stateAfter + " (" + reading + ")");
                    say(log, "heat: " + stateAfter + " (" + reading + ")");
                    working.status = stateAfter;
                    note();
                    changed();
                }

                List<Integer> members = tree(running);
                Set<Integer> leaves = leaves(members);
                // A pause stops every member, the root too, not only the compilers.
                if (stateAfter.startsWith("paused")) {
                    for (int pid : members) {
                        android.os.Process.sendSignal(pid, OsConstants.SIGSTOP);
                    }
                } else {
                    // The oldest compilers the level allows keep
                    // running; the other leaves are stopped, and
                    // everything else is continued, children first.
                    int leafCount = leaves.size();
                    // Parallel arrays: startedAt[i] is the start time of compilers[i], read from
                    // its stat.
                    int[] compilers = new int[leafCount];
                    long[] startedAt = new long[leafCount];
                    int index = 0;
                    for (int pid : leaves) {
                        compilers[index] = pid;
                        startedAt[index] = HeatRule.startTime(
                                BuilderTools.readText(new File("/proc/" + pid + "/stat")));
                        index += 1;
                    }
                    // The count is taken from the larger of the jobs asked for and the leaves
                    // seen, so extra leaves do not raise the share that may run.
                    Set<Integer> keep = HeatRule.oldest(compilers, startedAt,
                            HeatRule.compilers(now.percent,
                                    Math.max(lastJobs, leafCount)));
                    // tree() lists members breadth first, so parents come before their children;
                    // walking backwards continues children before their parents.
                    for (int i = members.size() - 1; i >= 0; i--) {
                        int pid = members.get(i);
                        // The root and every inner member always get SIGCONT; only the leaves
                        // beyond the kept ones are stopped.
                        android.os.Process.sendSignal(pid, leaves.contains(pid)
                                && !keep.contains(pid)
                                ? OsConstants.SIGSTOP : OsConstants.SIGCONT);
                    }
                }
                // A build that prints nothing for a minute leaves a
                // snapshot of its processes in the log, at most one a
                // minute.
                long clock = System.currentTimeMillis();
                long silence = clock - job.lastLine;
                // Both at least QUIET_MS (60 s) of silence and 60 s since the last snapshot.
                if (silence >= QUIET_MS && clock - lastQuiet >= QUIET_MS) {
                    lastQuiet = clock;
                    say(log, quiet(members, silence));
                }
            }
        } catch (InterruptedException stopped) {
            // the build is over
        }
    }

    /** The log line for a quiet build: each process's state, CPU
        time, faults and memory, and the device's free memory. */
    static String quiet(List<Integer> members, long silence) {
        StringBuilder line =
                new StringBuilder("quiet for " + silence / 1000 + " s:");
        for (int pid : members) {
            line.append(' ').append(procLine(pid,
                    BuilderTools.readText(
                            new File("/proc/" + pid + "/stat")),
                    BuilderTools.readText(
                            new File("/proc/" + pid + "/status")))).append(';');
        }
        return line.append(' ').append(memLine(BuilderTools.readText(
                new File("/proc/meminfo")))).toString();
    }

    static String procLine(int pid, String stat, String status) {
        // the process name can bring parentheses: the last one closes
        int close = stat.lastIndexOf(')');
        // A missing ")" or nothing after it means the stat text was empty or cut short.
        if (close < 0 || close + 2 > stat.length()) {
            return "pid " + pid + " gone";
        }
        // Skipping ") " makes fields[0] the state, so index i is stat field i + 3: fields[9] is
        // field 12, fields[11] is 14 and fields[12] is 15.
        String[] fields = stat.substring(close + 2).split(" ");
        if (fields.length < 13) return "pid " + pid + " gone";
        long faults, user, system;
        try {
            faults = Long.parseLong(fields[9]);      // majflt
            user = Long.parseLong(fields[11]);       // utime
            system = Long.parseLong(fields[12]);     // stime
        } catch (NumberFormatException torn) {
            return "pid " + pid + " gone";
        }
        return "pid " + pid + " " + fields[0] + ", "
                + ((user + system) / 100) + " s of CPU, "
                + faults + " major faults, "
                + (kb(status, "VmRSS:") / 1024) + " MB ("
                + (kb(status, "VmSwap:") / 1024) + " MB swapped)";
    }

    static String memLine(String meminfo) {
        return "memory available " + (kb(meminfo, "MemAvailable:") / 1024)
                + " MB, swap free " + (kb(meminfo, "SwapFree:") / 1024) + " MB";
    }

    static long kb(String text, String key) {
        for (String line : text.split("\n")) {
            if (line.startsWith(key)) {
                // For "VmRSS:    12345 kB" this gives 12345, and the callers divide by 1024 (12
                // MB). A missing key or an unreadable number gives 0.
                String[] value = line.substring(key.length()).trim().split("\\s+");
                try {
                    return Long.parseLong(value[0]);
                } catch (RuntimeException bad) {
                    return 0;
                }
            }
        }
        return 0;
    }

    // -- The builder's process tree --------------------------------------
    //
    // The compilers are descendants of the build script, not its
    // direct children, so every signal walks the whole tree, found
    // through the parent field of /proc/<pid>/stat.

    private static List<Integer> tree(Process root) {
        int rootPid = pidOf(root);
        List<Integer> members = new ArrayList<>();
        if (rootPid <= 0) return members;
        Map<Integer, List<Integer>> children = new HashMap<>();
        // One pass over /proc maps each parent to its children; a breadth-first walk from the root
        // then collects the tree.
        File[] processes = new File("/proc").listFiles();
        if (processes != null) {
            for (File process : processes) {
                int pid;
                try {
                    pid = Integer.parseInt(process.getName());
                } catch (NumberFormatException skip) {
                    continue;
                }
                // Processes whose stat can't be read give -1 and are left out.
                int parent = parentOf(pid);
                if (parent > 0) {
                    children.computeIfAbsent(parent,
                            key -> new ArrayList<>()).add(pid);
                }
            }
        }
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(rootPid);
        while (!queue.isEmpty()) {
            int current = queue.poll();
            members.add(current);
            List<Integer> kids = children.get(current);
            if (kids != null) queue.addAll(kids);
        }
        return members;
    }

    private static int parentOf(int pid) {
        // the process name can bring parentheses: the last one closes
        String stat = BuilderTools.readText(new File("/proc/" + pid + "/stat"));
        int close = stat.lastIndexOf(')');
        // The same check as procLine; a process that is gone gives -1.
        if (close < 0 || close + 2 > stat.length()) return -1;
        String[] fields = stat.substring(close + 2).split(" ");
        try {
            // After the ") " skip, fields[0] is the state and fields[1] is the parent pid.
            return fields.length > 1 ? Integer.parseInt(fields[1]) : -1;
        } catch (NumberFormatException bad) {
            return -1;
        }
    }

    /** The tree's members that are nobody's parent, the root left out:
        the compilers the heat rule stops and continues. */
    private static Set<Integer> leaves(List<Integer> members) {
        // The root is dropped by starting the sublist at 1; an empty list gives min(1, 0) = 0 and
        // stays empty. Removing every member's parent then leaves the childless ones. For the tree
        // [10, 11, 12] with 12 a child of 11, this leaves {12}.
        Set<Integer> compilers =
                new HashSet<>(members.subList(Math.min(1, members.size()),
                        members.size()));
        for (int pid : members) {
            // parentOf returns -1 for a process that has exited, and removing -1 changes nothing.
            compilers.remove(parentOf(pid));
        }
        return compilers;
    }

    /** The whole tree gets the signal, root first; SIGCONT goes from
        the last member to the first, children before their parents. */
    private static void signalTree(Process root, int signal) {
        List<Integer> members = tree(root);
        // An empty tree means the root's pid was not found.
        if (members.isEmpty()) {
            // pid unknown: the leader, at least, has to die
            if (signal == OsConstants.SIGKILL) root.destroyForcibly();
            return;
        }
        if (signal == OsConstants.SIGCONT) {
            Collections.reverse(members);
        }
        for (int pid : members) {
            android.os.Process.sendSignal(pid, signal);
        }
    }

    private static int pidOf(Process process) {
        // The pid the script announced; before that, the one in the
        // Process's toString.
        if (pythonPid > 0) return pythonPid;
        // The fallback looks for "pid=<digits>" in the toString text; without a match the pid is
        // -1, and tree() then returns no members.
        Matcher matcher = Pattern.compile("pid=(\\d+)")
                .matcher(String.valueOf(process));
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
    }

    // -- The notification ------------------------------------------------

    private void startForegroundNote() {
        NotificationManager manager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        if (manager != null
                && manager.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL, Look.es()
                            ? "Crear el código del juego"
                            : "Build the game code",
                    NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Special-use type from Android 14; 0 for Android 10 to 13.
            startForeground(NOTE, notification(false),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                    : 0);
        } else {
            startForeground(NOTE, notification(false));
        }
    }

    private long lastNote;

    /** Throttled to one update a second. */
    private void note() {
        long now = System.currentTimeMillis();
        // Calls within a second of the last update are dropped, and only a live job updates the
        // note.
        if (now - lastNote < 1000) return;
        lastNote = now;
        NotificationManager manager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        if (manager != null && job.active()) {
            manager.notify(NOTE, notification(false));
        }
    }

    private Notification notification(boolean done) {
        boolean es = Look.es();
        Intent open = new Intent(this, BuilderActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0; the cancel action uses 1, so the two PendingIntents stay apart.
        PendingIntent tap = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder note =
                new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(tap)
                // The updates don't alert again
                .setOnlyAlertOnce(true);
        if (done) {
            Job finished = job;
            boolean worked = finished.status.equals("done");
            note.setContentTitle(worked
                            ? (es ? "El código del juego está listo"
                               : "The game code is ready")
                            : (es ? "No se pudo crear el código"
                               + " del juego"
                               : "The game code couldn't be built"))
                    .setContentText(worked
                            ? (es ? "Toca para jugar." : "Tap to play.")
                            : (es ? "Toca para ver por qué."
                               : "Tap to see why."))
                    .setAutoCancel(true);
            if (!worked) {
                note.setStyle(new Notification.BigTextStyle().bigText(BuilderText.failure(
                        finished.errorStage, finished.errorText, es)));
            }
            return note.build();
        }
        Job running = job;
        // A negative percent shows an indeterminate bar at 0.
        int percent = BuilderText.percent(running);
        note.setContentTitle(es ? "Creando el código del juego"
                        : "Building the game code")
                .setContentText(BuilderText.status(running,
                        es))
                .setOngoing(true)
                .setProgress(100, Math.max(0, percent), percent < 0);
        Intent stop = new Intent(this, BuilderService.class)
                .setAction(ACTION_CANCEL);
        Notification.Action cancelAction = new Notification.Action.Builder(null,
                es ? "Cancelar" : "Cancel",
                PendingIntent.getForegroundService(this, 1, stop,
                        PendingIntent.FLAG_IMMUTABLE))
                .build();
        note.addAction(cancelAction);
        return note.build();
    }

    /** The battery temperature in degrees C, or NaN for an implausible
        reading: the field comes in tenths, and 0 means no reading. */
    static float batteryCelsius(int tenths) {
        // For example, 312 gives 31.2 C. Readings at or below -400 (-40.0 C) or at or above 1500
        // (150.0 C) give NaN.
        return tenths <= -400 || tenths >= 1_500 || tenths == 0
                ? Float.NaN : tenths / 10f;
    }
}
