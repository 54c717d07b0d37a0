package io.github.ixvovio.heavenfall.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fenterix.port.R;

import io.github.ixvovio.heavenfall.JobProgress;
import io.github.ixvovio.heavenfall.Text;
import io.github.ixvovio.heavenfall.UpdateTexts;

/**
 * The update's notifications: the running download with its cancel action,
 * how the job ended, the resume prompt and the pending confirmation.
 */
final class Notes {

    /**
     * The ids only need to differ; their numeric order means nothing. The ended notification
     * replaces RUNNING.
     */
    static final int RUNNING = 60;
    /** How the job ended. */
    static final int ENDED = 61;
    /** The prompt to resume an unfinished update. */
    static final int RESUME = 63;
    /** A pending confirmation, on its own id so it is cleared on its own. */
    static final int CONFIRM = 62;

    private static final String CHANNEL = "heavenfall_update";
    private static final String END_CHANNEL = "heavenfall_update_end";

    private Notes() {}

    private static NotificationManager manager(Context context) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Created once. Android keeps a channel's importance after creation, so changing it here
        // does not reach existing installs.
        if (manager != null && manager.getNotificationChannel(CHANNEL) == null) {
            // Low importance keeps it a shade item, never a heads-up.
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL, Texts.resolve(context, "hf_note_channel"),
                    NotificationManager.IMPORTANCE_LOW));
        }
        return manager;
    }

    private static Notification.Builder builder(Context context) {
        // Makes sure the running channel exists before a builder posts on it.
        manager(context);
        Intent home = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOnlyAlertOnce(true);
        if (home != null) {
            // Tapping opens the app; FLAG_UPDATE_CURRENT replaces an earlier intent's extras.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, home,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder;
    }

    static Notification running(Context context, JobProgress progress) {
        Intent cancel = new Intent(context, UpdateService.class)
                .setAction("io.github.ixvovio.heavenfall.CANCEL_UPDATE");
        return builder(context)
                .setContentTitle(Texts.resolve(context, "hf_note_running_title"))
                .setContentText(Texts.resolve(context, progress.state))
                .setOngoing(true)
                // Indeterminate until there is progress to show.
                .setProgress(1000, progress.permille,
                        progress.permille <= 0)
                .addAction(new Notification.Action.Builder(null,
                        Texts.resolve(context, "hf_note_cancel"),
                        PendingIntent.getForegroundService(context, 1, cancel,
                                PendingIntent.FLAG_IMMUTABLE)).build())
                .build();
    }

    static void update(Context context, JobProgress progress) {
        NotificationManager manager = manager(context);
        if (manager != null) manager.notify(RUNNING, running(context, progress));
    }

    /**
     * Also creates the running channel, through manager().
     */
    private static NotificationManager endManager(Context context) {
        NotificationManager manager = manager(context);
        if (manager != null && manager.getNotificationChannel(END_CHANNEL) == null) {
            // Default importance on purpose: this is a finished job the user
            // should be SHOWN, where the running one must stay silent.
            manager.createNotificationChannel(new NotificationChannel(
                    END_CHANNEL, Texts.resolve(context, "hf_note_end_channel"),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        return manager;
    }

    /** Opens the home screen. */
    private static PendingIntent home(Context context) {
        // Request code 2 keeps this PendingIntent apart from the launch one, which uses 0.
        return PendingIntent.getActivity(context, 2,
                new Intent(context, HomeActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Replaces the running notification with how the job ended, when
     * {@link UpdateTexts#ended} has something to say about it.
     */
    static void ended(Context context, JobProgress progress) {
        NotificationManager manager = endManager(context);
        if (manager == null) return;
        // The running notification goes away even when there is nothing to say about the end.
        manager.cancel(RUNNING);
        String[] message = UpdateTexts.ended(progress);
        if (message == null) return;
        // message[0] is the title key and message[1] an optional detail key.
        String detail = message[1] != null
                ? Texts.resolve(context, message[1])
                // Otherwise the reason and the advice, or the state and the resume advice.
                : Texts.resolve(context, progress.failureReason != null
                        ? progress.failureReason : progress.state) + " "
                + Texts.resolve(context, progress.failureAdvice != null
                        ? progress.failureAdvice : new Text("hf_advice_resume"));
        manager.notify(ENDED, new Notification.Builder(context, END_CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(Texts.resolve(context, message[0]))
                .setContentText(detail)
                // A long sentence stays readable in full.
                .setStyle(new Notification.BigTextStyle().bigText(detail))
                .setAutoCancel(true)
                .setContentIntent(home(context))
                .build());
    }

    /**
     * Posts the prompt to resume an unfinished update.
     */
    static void resume(Context context) {
        if (manager(context) == null) return;
        NotificationManager manager = endManager(context);
        if (manager == null) return;
        manager.notify(RESUME, new Notification.Builder(context, END_CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(Texts.resolve(context, "hf_note_resume_title"))
                .setContentText(Texts.resolve(context, "hf_note_resume_text"))
                .setAutoCancel(true)
                .setContentIntent(home(context))
                .build());
    }

    /**
     * Posts a pending confirmation; tapping it starts {@code action}.
     */
    static void confirm(Context context, Intent action, int requestCode) {
        NotificationManager manager = manager(context);
        if (manager == null) return;
        // Posted on the low-importance running channel, so it stays silent. One id means a newer
        // confirmation replaces an older one.
        manager.notify(CONFIRM, builder(context)
                .setContentTitle(Texts.resolve(context, "hf_note_confirm_title"))
                .setContentText(Texts.resolve(context, "hf_note_confirm_text"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, requestCode, action,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }

    static void cancelConfirm(Context context) {
        NotificationManager manager = manager(context);
        if (manager != null) manager.cancel(CONFIRM);
    }

    static void cancelResume(Context context) {
        NotificationManager manager = manager(context);
        if (manager != null) manager.cancel(RESUME);
    }
}
