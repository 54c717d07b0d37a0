package io.github.ixvovio.heavenfall.app;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import io.github.ixvovio.heavenfall.AppInstaller;
import io.github.ixvovio.heavenfall.Control;
import io.github.ixvovio.heavenfall.GameOpen;
import io.github.ixvovio.heavenfall.LeaveGate;
import io.github.ixvovio.heavenfall.SelfUpdateRules;
import io.github.ixvovio.heavenfall.Tuning;
import io.github.ixvovio.heavenfall.UpdateException;
import io.github.ixvovio.heavenfall.UpdateFailure;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Installs a newer Heavenfall over the current one through the session
 * installer.
 *
 * <p>The downloaded file is checked against the installed package by
 * {@link SelfUpdateRules} before any of it is written to a session. Phones that
 * install by hand are refused before a session is made, and the session is only
 * committed once the player has left the app and the game.</p>
 */
public final class SelfUpdate implements AppInstaller {

    /** The broadcast action the installer's result arrives with. */
    static final String ACTION = "io.github.ixvovio.heavenfall.INSTALL_RESULT";
    /** How long the player has to confirm once the installer asks. */
    static final long CONFIRM_MS = 600000L;
    /** How long the installer has to give its first answer. */
    static final long FIRST_ANSWER_MS = 120000L;
    /** Every live session and the queue its answer is delivered to. */
    private static final ConcurrentHashMap<Integer, LinkedBlockingQueue<Result>> WAITING = new ConcurrentHashMap<>();

    private final Context context;
    private final Tuning tuning;

    public SelfUpdate(Context context, Tuning tuning) {
        // Kept as the application context, so a long install does not hold on to the screen that
        // started it.
        this.context = context.getApplicationContext();
        this.tuning = tuning;
    }

    /** Android may be asked to install packages. */
    public static boolean canInstall(Context context) {
        return context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * The system screen that asks for that permission - for this application
     * alone, so the permission it turns on is not system-wide.
     */
    public static Intent allowInstallsIntent(Context context) {
        return new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Where the installer's answer for a session lands - see {@code InstallResultReceiver}.
     */
    static void deliver(Intent intent) {
        // An answer without a session id reads as -1.
        int session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        LinkedBlockingQueue<Result> waiting = WAITING.get(session);
        // A missing status reads as a failure, so an answer without one is never taken for
        // success.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String hint = String.valueOf(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        String other = intent.getStringExtra(PackageInstaller.EXTRA_OTHER_PACKAGE_NAME);
        Log.w("Heavenfall", "app install: the installer answered session " + session + ": status "
                + status + " (" + statusName(status) + "), message \"" + hint + "\""
                + (other == null ? "" : ", other package " + other)
                + (waiting == null ? " (no job was waiting for it)" : ""));
        // Answers for sessions no longer waited on are only logged. This happens when a session
        // has already finished or been abandoned, or came from an earlier process where the static
        // map was lost.
        if (waiting == null) return;
        // Only a pending-user-action answer carries the installer's confirmation intent. API 33
        // has the typed getter; older releases need the untyped one and a cast.
        Intent confirm = status != PackageInstaller.STATUS_PENDING_USER_ACTION ? null
                : Build.VERSION.SDK_INT >= 33
                ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                : (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // The queue is unbounded, so offer never blocks the broadcast.
        waiting.offer(new Result(status, String.valueOf(
                intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)), confirm));
    }

    /** Readable name of an installer status, for the log. */
    static String statusName(int status) {
        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION: return "PENDING_USER_ACTION";
            case PackageInstaller.STATUS_SUCCESS: return "SUCCESS";
            case PackageInstaller.STATUS_FAILURE: return "FAILURE";
            case PackageInstaller.STATUS_FAILURE_ABORTED: return "FAILURE_ABORTED";
            case PackageInstaller.STATUS_FAILURE_BLOCKED: return "FAILURE_BLOCKED";
            case PackageInstaller.STATUS_FAILURE_CONFLICT: return "FAILURE_CONFLICT";
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE: return "FAILURE_INCOMPATIBLE";
            case PackageInstaller.STATUS_FAILURE_INVALID: return "FAILURE_INVALID";
            case PackageInstaller.STATUS_FAILURE_STORAGE: return "FAILURE_STORAGE";
            case PackageInstaller.STATUS_FAILURE_TIMEOUT: return "FAILURE_TIMEOUT";
            default: return "unknown";
        }
    }

    /**
     * The phone and the installer of record of this app, so the installer's
     * answers in the log can be read against them.
     */
    static String phoneFacts(Context context) {
        StringBuilder s = new StringBuilder()
                .append("brand " + Build.BRAND)
                .append(", manufacturer " + Build.MANUFACTURER)
                .append(", model " + Build.MODEL)
                .append(", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        try {
            PackageManager pm = context.getPackageManager();
            // getInstallSourceInfo exists from API 30; older releases only have
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= 30) {
                InstallSourceInfo src =
                        pm.getInstallSourceInfo(context.getPackageName());
                s.append(", installer of record ").append(src.getInstallingPackageName())
                        .append(", initiated by ").append(src.getInitiatingPackageName());
            } else {
                s.append(", installer of record ")
                        .append(pm.getInstallerPackageName(context.getPackageName()));
            }
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            s.append(", installer of record unknown (").append(e).append(")");
        }
        return s.toString();
    }

    /**
     * Whether this file may be installed over what is installed, judged by
     * {@link SelfUpdateRules#check} from package name, version and signers.
     */
    public static void verify(Context context, File file) throws UpdateException {
        PackageManager packageManager = context.getPackageManager();
        // Null when the file cannot be parsed as a package. GET_SIGNING_CERTIFICATES is what fills
        // signingInfo for signers().
        PackageInfo found = packageManager.getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        if (found == null) {
            throw new UpdateException(UpdateFailure.SELF_UNREADABLE, file.getName());
        }
        PackageInfo installed;
        try {
            installed = packageManager.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UpdateException(UpdateFailure.SELF_FAILED, "own package", e);
        }
        // Null means the file may be installed; otherwise the failure says why not.
        UpdateFailure refused = SelfUpdateRules.check(
                context.getPackageName(), installed.getLongVersionCode(), signers(installed),
                found.packageName, found.getLongVersionCode(), signers(found));
        if (refused != null) {
            throw new UpdateException(refused, file.getName());
        }
    }

    /** The sha-256 of every signing certificate of a package. */
    static Set<String> signers(PackageInfo installed) {
        Set<String> fingerprints = new HashSet<>();
        SigningInfo signingInfo = installed.signingInfo;
        // A package without signing info gives an empty set, which SelfUpdateRules.check then
        // judges.
        if (signingInfo == null) return fingerprints;
        // Only the signers of the APK's contents are taken, not the past signers of a rotated key.
        Signature[] signatures = signingInfo.getApkContentsSigners();
        if (signatures == null) return fingerprints;
        for (Signature signature : signatures) {
            fingerprints.add(SelfUpdateRules.certificateSha256(signature.toByteArray()));
        }
        return fingerprints;
    }

    @Override
    public void install(File verified, Control control, Waiting waiting) throws UpdateException {
        // The file is checked here before any session is made.
        verify(context, verified);

        // Phones that install by hand are refused here, before a session exists, so nothing is
        // left to abandon.
        if (SelfUpdateRules.installsByHand(tuning.selfInstallByHandBrands,
                Build.BRAND, Build.MANUFACTURER)
                || Networks.byHandForced(context)) {
            Log.w("Heavenfall", "app install: this phone installs by hand (" + phoneFacts(context)
                    + "): no silent session, the install button is offered");
            throw new UpdateException(UpdateFailure.SELF_REFUSED,
                    "by hand: " + Build.BRAND + "/" + Build.MANUFACTURER);
        }

        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        // The size lets the system make sure there is enough disk space before the bytes arrive.
        params.setSize(verified.length());
        if (Build.VERSION.SDK_INT >= 31) {
            // From API 31 the update may go through without a prompt where the system allows it.
            // Otherwise the answer arrives as PENDING_USER_ACTION and awaitResult handles it.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }

        int sessionId;
        try {
            sessionId = installer.createSession(params);
        } catch (IOException | RuntimeException e) {
            throw new UpdateException(UpdateFailure.SELF_FAILED, "session", e);
        }
        LinkedBlockingQueue<Result> waitingForResult = new LinkedBlockingQueue<>();
        // Registered before anything is committed, so an answer that arrives right after the
        // commit finds its queue.
        WAITING.put(sessionId, waitingForResult);
        Log.w("Heavenfall", "app install: session " + sessionId + " made, "
                + (Build.VERSION.SDK_INT >= 31
                ? "no confirmation required (UPDATE_PACKAGES_WITHOUT_USER_ACTION)"
                : "the system asks for a confirmation")
                + "; " + phoneFacts(context));
        // Order matters. The bytes are written while the player may still play. Committing
        // replaces this app and stops its processes, so the commit waits until the player has
        // left.
        try {
            write(installer, sessionId, verified);
            awaitLeaving(control, waiting);
            waiting.installing();
            commit(installer, sessionId);
            awaitResult(waitingForResult, sessionId, control, waiting);
        } catch (Throwable e) {
            WAITING.remove(sessionId);
            Notes.cancelConfirm(context);
            abandon(installer, sessionId);
            throw e;
        }
        // A successful session is used up by the installer; only the queue and the notification
        // are left to clear.
        WAITING.remove(sessionId);
        Notes.cancelConfirm(context);
    }

    /** Streams the verified file into the session. */
    private void write(PackageInstaller installer, int sessionId, File verified)
            throws UpdateException {
        try (PackageInstaller.Session session = installer.openSession(sessionId);
             InputStream in = new FileInputStream(verified);
             OutputStream out = session.openWrite("base.apk", 0, verified.length())) {
            // Copies in 64 KiB pieces.
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            // Flushed to disk before the stream closes, so the session holds every byte at commit.
            session.fsync(out);
        } catch (IOException e) {
            // ENOSPC in the message marks a full storage. A null message becomes "null" and counts
            // as a plain failure.
            UpdateFailure failure = String.valueOf(e.getMessage()).contains("ENOSPC")
                    ? UpdateFailure.SELF_STORAGE : UpdateFailure.SELF_FAILED;
            throw new UpdateException(failure, "write", e);
        } catch (RuntimeException e) {
            throw new UpdateException(UpdateFailure.SELF_FAILED, "write", e);
        }
    }

    /**
     * Waits until the {@link LeaveGate} says the player has left the app and the
     * game, reporting once that it waits, and gives up after the tuned maximum.
     */
    private void awaitLeaving(Control control, Waiting waiting) throws UpdateException {
        // Seconds become milliseconds, e.g. 5 s gives 5000 ms.
        LeaveGate gate = new LeaveGate(tuning.appLeaveQuietSeconds * 1000L);
        // For example, a maximum of 600 s gives up 600000 ms from now.
        long giveUpAt = System.currentTimeMillis() + tuning.appLeaveWaitMaxSeconds * 1000L;
        boolean reported = false;
        for (;;) {
            control.check();
            long now = System.currentTimeMillis();
            // The gate is asked before the give-up test, so leaving in the last round still
            // counts.
            if (gate.left(appOnScreen(), GameOpen.isOpen(), now)) return;
            // The waiting is reported once, not every 500 ms.
            if (!reported) {
                waiting.waitingToLeave();
                reported = true;
            }
            if (now > giveUpAt) {
                throw new UpdateException(UpdateFailure.SELF_NOT_LEFT, "install");
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // The interrupt flag is restored for the code above.
                Thread.currentThread().interrupt();
                throw new UpdateException(UpdateFailure.INTERRUPTED, "install", e);
            }
        }
    }

    /** Hands the session over to the installer, which answers through {@link #ACTION}. */
    private void commit(PackageInstaller installer, int sessionId) throws UpdateException {
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            Intent answer = new Intent(context, InstallResultReceiver.class).setAction(ACTION);
            // The session id as request code keeps one PendingIntent per session, which
            // FLAG_UPDATE_CURRENT would otherwise overwrite. FLAG_MUTABLE lets the installer add
            // its status extras.
            PendingIntent sender = PendingIntent.getBroadcast(context, sessionId, answer,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            session.commit(sender.getIntentSender());
        } catch (IOException | RuntimeException e) {
            throw new UpdateException(UpdateFailure.SELF_FAILED, "commit", e);
        }
    }

    /** Whether a process of this application runs in the foreground. */
    private boolean appOnScreen() {
        try {
            // getRunningAppProcesses lists only this application's own processes.
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> running =
                    am == null ? null : am.getRunningAppProcesses();
            if (running == null) return false;
            for (ActivityManager.RunningAppProcessInfo process : running) {
                // Lower importance numbers are more in front, so anything at or below FOREGROUND
                // counts as on screen.
                if (process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException e) {
            // A failing query counts as not on screen.
            return false;
        }
    }

    /** Waits for the installer's answer or for the cancelling button. */
    private void awaitResult(LinkedBlockingQueue<Result> waitingForResult, int sessionId,
                             Control control, Waiting waiting)
            throws UpdateException {
        // The installer has FIRST_ANSWER_MS to answer; once it asks the player
        // to confirm, the budget becomes CONFIRM_MS from that first request.
        long deadline = System.currentTimeMillis() + FIRST_ANSWER_MS;
        // asked means the installer has requested a confirmation. screenStarted means its screen was
        // actually started.
        boolean asked = false;
        boolean screenStarted = false;
        while (true) {
            control.check();
            Result result;
            try {
                // Polls every 500 ms, so a cancel is noticed within half a second.
                result = waitingForResult.poll(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new UpdateException(UpdateFailure.INTERRUPTED, "install", e);
            }
            if (result == null) {
                // The deadline is 120000 ms (2 min) from the commit, and 600000 ms (10 min) from
                // the first confirmation request.
                if (System.currentTimeMillis() > deadline) {
                    throw new UpdateException(UpdateFailure.SELF_NO_ANSWER, "install");
                }
                continue;
            }
            if (result.status == PackageInstaller.STATUS_SUCCESS) return;
            if (result.status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // Whether the confirmation screen was shown changes how the
                // refusal is read.
                UpdateFailure failure = SelfUpdateRules.forStatus(
                        result.status, result.message, screenStarted);
                Log.w("Heavenfall", "app install: refused with " + failure
                        + " (status " + result.status + ", message \"" + result.message + "\""
                        + ", confirmation asked: " + asked
                        + ", shown: " + screenStarted + ")");
                throw new UpdateException(failure, result.message);
            }
            // Only the first request moves the deadline; later requests do not extend it.
            if (!asked) {
                deadline = System.currentTimeMillis() + CONFIRM_MS;
                waiting.needsConfirmation();
                asked = true;
            }
            // The installer's own confirmation screen is offered as a notification
            // and, where allowed, started directly.
            if (result.confirm != null) {
                // Each use gets its own copy of the intent.
                Notes.confirm(context, new Intent(result.confirm), sessionId);
                try {
                    // Started from the application context, so it needs a new task.
                    context.startActivity(new Intent(result.confirm)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    // Once set, this stays true for later answers.
                    screenStarted = true;
                } catch (RuntimeException ignored) {
                    // the notification is the way still standing
                }
            }
            Log.w("Heavenfall", "app install: the installer asks for the player's confirmation"
                    + " (screen started: " + screenStarted
                    + ", notification: " + (result.confirm != null) + ")");
        }
    }

    /** Cancels a session that did not finish. */
    private static void abandon(PackageInstaller installer, int sessionId) {
        try {
            // The session may already be gone; failing to cancel it changes nothing.
            installer.abandonSession(sessionId);
        } catch (RuntimeException ignored) {
            // nothing left to cancel
        }
    }

    /** What the installer answered, plus the confirmation screen it asks for, if any. */
    static final class Result {
        final int status;
        final String message;
        final Intent confirm;
        Result(int status, String message, Intent confirm) {
            this.status = status;
            this.message = message;
            this.confirm = confirm;
        }
    }
}
