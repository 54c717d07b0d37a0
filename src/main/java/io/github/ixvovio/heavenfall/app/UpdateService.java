/*
 * Runs at most one update job at a time as a foreground service and publishes its progress.
 * start() saves the request to the job file, then, under the class lock, parks it in waiting with
 * a fresh Control, sets running and starts the service. onStartCommand takes the parked request
 * under the same lock, goes foreground and hands the request to UpdateRunner on a worker thread.
 * finish() clears running, publishes the last progress and stops the service from the main thread.
 * Observers get every progress through tell(), which always posts to the main looper.
 */
package io.github.ixvovio.heavenfall.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.fenterix.port.HeavenfallBridge;
import com.fenterix.port.HeavenfallScreens;

import io.github.ixvovio.heavenfall.BuilderApplier;
import io.github.ixvovio.heavenfall.Control;
import io.github.ixvovio.heavenfall.Downloader;
import io.github.ixvovio.heavenfall.HomeModel;
import io.github.ixvovio.heavenfall.JobPaths;
import io.github.ixvovio.heavenfall.JobProgress;
import io.github.ixvovio.heavenfall.Records;
import io.github.ixvovio.heavenfall.ReleaseClient;
import io.github.ixvovio.heavenfall.Resume;
import io.github.ixvovio.heavenfall.RunLogs;
import io.github.ixvovio.heavenfall.Text;
import io.github.ixvovio.heavenfall.Tuning;
import io.github.ixvovio.heavenfall.UpdateBackups;
import io.github.ixvovio.heavenfall.UpdateException;
import io.github.ixvovio.heavenfall.UpdateFailure;
import io.github.ixvovio.heavenfall.UpdateRequest;
import io.github.ixvovio.heavenfall.UpdateRunner;
import io.github.ixvovio.heavenfall.UrlMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Runs the update job in the foreground, on a worker thread of its own, with its notification;
 * the screens follow it through {@link Observer} on the main thread.
 */
public final class UpdateService extends Service {

    /** Told of every progress, on the main thread. */
    public interface Observer {
        void onProgress(JobProgress progress);
    }

    static final String CANCEL = "io.github.ixvovio.heavenfall.CANCEL_UPDATE";
    private static final String TAG = "Heavenfall";
    private static final String LOG = "update_log.txt";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so an observer may unobserve itself inside onProgress without breaking the
     * loop in tell(). Adding the same observer twice keeps a single entry.
     */
    private static final Set<Observer> OBSERVERS = new CopyOnWriteArraySet<>();

    /** The job handed from start() to the service; null once taken. */
    private static UpdateRequest waiting;
    /**
     * Every start sets this, and it stays in place after the job ends, so cancel and onTimeout
     * also check running before using it.
     */
    private static Control control;
    /**
     * Set true only in start() under the class lock, and cleared in finish(). It is volatile so
     * the worker, main and calling threads see each other's change.
     */
    private static volatile boolean running;
    /** The last progress, kept after the job ended. */
    private static volatile JobProgress progress = JobProgress.IDLE;

    public static void observe(Observer observer) {
        OBSERVERS.add(observer);
    }

    public static void unobserve(Observer observer) {
        OBSERVERS.remove(observer);
    }

    public static boolean running() {
        return running;
    }

    public static JobProgress progress() {
        return progress;
    }

    /** Starts the job unless one runs; the request is kept in the job file for a resume. */
    public static boolean start(Context context, UpdateRequest request) {
        // Checking and setting running under one lock keeps two simultaneous starts from both
        // passing. onStartCommand takes waiting under the same lock.
        synchronized (UpdateService.class) {
            if (running) return false;
            try {
                // The request is saved first, so one that cannot reach the job file changes
                // nothing and start answers false.
                request.save();
            } catch (UpdateException e) {
                Log.w(TAG, "update job: not saved: " + e.getMessage());
                return false;
            }
            waiting = request;
            control = new Control();
            running = true;
        }
        Notes.cancelResume(context);
        // Published before the service exists, so the screens show the job as checking at once, at
        // the request's basePermille.
        tell(new JobProgress(JobProgress.Phase.RUNNING, request.basePermille,
                new Text("hf_state_job_checking"), 0, null, 0, 0, null, null));
        // startForegroundService obliges the service to call startForeground soon, which
        // onStartCommand does on every path except the cancel one.
        context.startForegroundService(new Intent(context, UpdateService.class));
        return true;
    }

    /** Starts again the job the job file keeps, towards the targets of the resume note. */
    public static boolean resume(Context context) {
        JobPaths.Places places = Locations.places(context);
        UpdateRequest saved = UpdateRequest.read(places, Locations.gameFolder(context));
        if (saved == null) return false;
        try {
            // Resume.tryParse reads the resume note, and resumed combines it with the current app
            // version. start still answers false when a job already runs.
            return start(context, saved.resumed(Resume.tryParse(Records.read(places.resumeFile)),
                    PhoneReader.appVersion(context)));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Drops an unfinished job, what it downloaded and what its build left; false while a job or a
     * build runs.
     */
    public static boolean discard(Context context) {
        if (running) return false;
        JobPaths.Places places = Locations.places(context);
        // When the build cannot be discarded, nothing is deleted and the answer is false.
        if (!HeavenfallBridge.discardBuild(context, places.libraryDir)) return false;
        delete(places.downloads);
        delete(places.staging);
        places.jobFile.delete();
        places.resumeFile.delete();
        Notes.cancelResume(context);
        // Set directly rather than through tell(), so observers are not posted this reset.
        progress = JobProgress.IDLE;
        // True only when the job file and the downloads folder are both gone. Leftovers in staging
        // or the resume file do not change the answer.
        return !places.jobFile.exists() && !places.downloads.exists();
    }

    /** Asks the running job to stop; it ends as cancelled. */
    public static void cancel(Context context) {
        Control current = control;
        if (running && current != null) current.cancel();
    }

    /** RUNNING while a job runs, HALF_DONE while a job file is left, NONE otherwise. */
    public static HomeModel.Job jobState(Context context) {
        if (running) return HomeModel.Job.RUNNING;
        return Locations.places(context).jobFile.isFile() ? HomeModel.Job.HALF_DONE : HomeModel.Job.NONE;
    }

    /**
     * progress changes at once on the caller's thread. Observers get the value later, from the
     * main looper, in posting order.
     */
    private static void tell(JobProgress now) {
        progress = now;
        MAIN.post(() -> {
            for (Observer observer : OBSERVERS) observer.onProgress(now);
        });
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancel(this);
            // With no job running, this start stops at once; stopSelf(startId) stops only if no
            // later start arrived. A running job stops the service itself in finish().
            if (!running) stopSelf(startId);
            return START_NOT_STICKY;
        }
        UpdateRequest request;
        Control stop;
        // Taking waiting and clearing it under the lock means a second start command finds null,
        // so the job never runs twice.
        synchronized (UpdateService.class) {
            request = waiting;
            stop = control;
            waiting = null;
        }
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(Notes.RUNNING, Notes.running(this, progress),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(Notes.RUNNING, Notes.running(this, progress));
        }
        // When no job runs, the service, already foreground, finishes with the last progress. When
        // a job runs, its own thread calls finish instead.
        if (request == null) {
            // A start with no job waiting: nothing to run.
            if (!running) finish(progress);
            return START_NOT_STICKY;
        }
        // With START_NOT_STICKY, the system does not restart the service if the process dies. A
        // later resume() starts again from the job file.
        new Thread(() -> finish(run(request, stop)), "heavenfall-update").start();
        return START_NOT_STICKY;
    }

    private JobProgress run(UpdateRequest request, Control stop) {
        Tuning tuning = Config.tuning(this);
        File log = new File(Locations.base(this), LOG);
        RunLogs.rotate(log.getParentFile(), LOG, tuning.keepAlive.logRuns);
        UpdateRunner.Log lines = line -> {
            Log.i(TAG, line);
            // The file is opened and closed for each line, so every earlier line is already
            // written when a later one fails.
            try (FileOutputStream out = new FileOutputStream(log, true)) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the log is best effort
            }
        };
        UpdateRunner.Parts parts;
        // Building the parts touches the native engine. A LinkageError, such as a missing library,
        // becomes a FAILED progress instead of ending the worker thread.
        try {
            UrlMap map = Networks.urlMap(this);
            Context app = getApplicationContext();
            parts = new UpdateRunner.Parts(new ReleaseClient(map), new Downloader(map),
                    new SelfUpdate(app, tuning), new BuilderApplier(new HeavenfallNative(), SourceFile::of),
                    new PhoneLibraryBuilder(app, tuning), Config.editions(app), tuning, lines,
                    new PhoneConditions(app),
                    new UpdateBackups(HeavenfallScreens.updateBackupsFolder(app),
                            into -> HeavenfallScreens.copySaveForUpdate(app, into)));
        } catch (LinkageError missing) {
            lines.line("update job: the mod engine is missing: " + missing);
            UpdateException failed = new UpdateException(UpdateFailure.APPLY_FAILED, "no engine");
            return new JobProgress(JobProgress.Phase.FAILED, 0, new Text("hf_state_job_failed"), 0,
                    null, 0, 0, failed.reason, failed.advice);
        }
        return new UpdateRunner(parts, now -> {
            tell(now);
            Notes.update(this, now);
        }).run(request, stop);
    }

    private void finish(JobProgress last) {
        // Cleared before the last tell, so an observer answering the final progress already sees
        // running() false and may start a new job.
        running = false;
        tell(last);
        if (last.phase == JobProgress.Phase.DONE) KeepAliveState.resetAutoResumes(this);
        // Posted after tell's post, so observers get the last progress before the notification
        // goes and the service stops.
        MAIN.post(() -> {
            stopForeground(STOP_FOREGROUND_REMOVE);
            if (last.phase != JobProgress.Phase.RESTARTING) Notes.ended(this, last);
            stopSelf();
        });
    }

    /** The system ends a foreground job that ran too long: it stops, to be resumed. */
    @Override
    public void onTimeout(int startId, int type) {
        Control current = control;
        if (running && current != null) current.cancelBySystem();
        // The resume note is posted whether or not a job was running.
        Notes.resume(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
