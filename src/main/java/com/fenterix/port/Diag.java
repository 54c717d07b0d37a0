package com.fenterix.port;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import io.github.ixvovio.heavenfall.IniText;
import io.github.ixvovio.heavenfall.OwnEnds;
import io.github.ixvovio.heavenfall.ProcessExit;
import io.github.ixvovio.heavenfall.RunLogs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * El registro de diagnóstico de la app: una línea con hora por suceso, un archivo por proceso
 * en files/diag, el fallo que cierra un proceso y los finales que la propia app provoca.
 */
final class Diag {
    private static final String TAG = "MH4U";
    private static final String FOLDER = "diag";
    private static final String OWN_ENDS = "own_ends.txt";
    static final String CRASH = "crash.txt";
    /** Logs kept for each process, the current one included. */
    private static final int KEEP = 3;
    private static final int EXITS_READ = 8;

    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    private static final Pattern MAC = Pattern.compile("\\b[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}\\b");
    private static final Pattern IP = Pattern.compile("\\b\\d{1,3}(\\.\\d{1,3}){3}\\b");
    private static final Pattern STORAGE =
            Pattern.compile("/(storage/emulated/\\d+|sdcard|storage/[0-9A-F]{4}-[0-9A-F]{4})(/[^\\s,;:\"')]*)?");
    private static final Pattern LONG_NUMBER = Pattern.compile("\\b\\d{10,}\\b");

    private static volatile File log;
    private static BroadcastReceiver receiver;
    private static PowerManager.OnThermalStatusChangedListener thermal;

    private Diag() {
    }

    private static File folder(Context context) {
        return new File(context.getApplicationContext().getFilesDir(), FOLDER);
    }

    /** This process's name, as the system names it. */
    private static String process(Context context) {
        String name = Application.getProcessName();
        return name != null ? name : context.getPackageName();
    }

    /** This process's log: diag.txt for the main one, diag-phoenix.txt for ":phoenix". */
    static File logFile(Context context) {
        String process = process(context);
        int colon = process.indexOf(':');
        return new File(folder(context), colon < 0 ? "diag.txt" : "diag-" + process.substring(colon + 1) + ".txt");
    }

    /** Starts this process's log, once, and records a crash that ends it. */
    static synchronized void install(Context context) {
        File file = logFile(context);
        if (file.equals(log)) return;
        File dir = file.getParentFile();
        dir.mkdirs();
        RunLogs.rotate(dir, file.getName(), KEEP);
        log = file;
        event("start of " + process(context) + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + "), " + Build.MANUFACTURER + " " + Build.MODEL);
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        File crash = new File(dir, CRASH);
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            StringWriter trace = new StringWriter();
            error.printStackTrace(new PrintWriter(trace));
            String text = stamp() + " crash in " + thread.getName() + ": " + trace;
            event("crash: " + error);
            AppHome.writeText(crash, text);
            if (before != null) before.uncaughtException(thread, error);
        });
    }

    /** Appends one line with the time; nothing before install. */
    static void event(String what) {
        File file = log;
        if (file == null) return;
        synchronized (Diag.class) {
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write((stamp() + " " + what + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.w(TAG, "diag: " + e);
            }
        }
    }

    private static String stamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date());
    }

    /**
     * Records that the app itself ends this process, and why, before it kills it; it needs no
     * install. The rows are OwnEnds' rows, the last OwnEnds.KEEP kept.
     */
    static void ownEnd(Context context, String why) {
        File file = new File(folder(context), OWN_ENDS);
        file.getParentFile().mkdirs();
        // AppHome.read trims the last row's line break; it is given back before the new row.
        String rows = OwnEnds.keep(AppHome.read(file) + "\n"
                + OwnEnds.line(System.currentTimeMillis(), process(context), why));
        AppHome.writeText(file, rows);
        event("the app ends its own process: " + why);
    }

    /**
     * How the app's processes ended, as the system recorded it, each with the app's own account
     * where it ended the process itself.
     */
    static String exits(Context context) {
        if (Build.VERSION.SDK_INT < 30) return "";
        List<OwnEnds.End> own = OwnEnds.parse(AppHome.read(new File(folder(context), OWN_ENDS)));
        StringBuilder out = new StringBuilder();
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ApplicationExitInfo exit : manager.getHistoricalProcessExitReasons(
                    context.getPackageName(), 0, EXITS_READ)) {
                String said = exit.getDescription();
                ProcessExit fact = new ProcessExit(exit.getReason(), said == null ? "" : mask(said),
                        exit.getImportance(), exit.getTimestamp(), exit.getProcessName());
                String why = OwnEnds.why(own, fact.process, fact.timestamp, fact.reason, exit.getStatus());
                out.append(fact.line());
                if (why != null) {
                    out.append(" (").append(ProcessExit.reasonText(fact.reason, exit.getStatus(), why)).append(')');
                }
                out.append('\n');
            }
        } catch (RuntimeException e) {
            out.append("(Android did not say: ").append(e).append(")\n");
        }
        return out.toString();
    }

    /** Tells the game where this process's log is, in the settings file it reads. */
    static void logToGame(Context context) {
        File settings = new File(AppHome.home(context), IniText.FILE);
        AppHome.writeText(settings, IniText.set(AppHome.read(settings), "Debug", "AndroidLog",
                logFile(context).getAbsolutePath()));
    }

    /** Logs the power, screen and heat changes while the game runs. */
    static synchronized void watch(Context context) {
        Context app = context.getApplicationContext();
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    event("system: " + intent.getAction());
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            filter.addAction(Intent.ACTION_BATTERY_LOW);
            filter.addAction(Intent.ACTION_BATTERY_OKAY);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            app.registerReceiver(receiver, filter);
        }
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        if (thermal == null && power != null && Build.VERSION.SDK_INT >= 29) {
            thermal = status -> event("the phone's heat status is now " + status);
            power.addThermalStatusListener(thermal);
        }
    }

    static synchronized void unwatch(Context context) {
        Context app = context.getApplicationContext();
        if (receiver != null) {
            app.unregisterReceiver(receiver);
            receiver = null;
        }
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        if (thermal != null && power != null) {
            power.removeThermalStatusListener(thermal);
            thermal = null;
        }
    }

    /** The name of a TRIM_MEMORY level. */
    static String trimLevel(int level) {
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE: return "COMPLETE";
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE: return "MODERATE";
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND: return "BACKGROUND";
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN: return "UI_HIDDEN";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL: return "RUNNING_CRITICAL";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW: return "RUNNING_LOW";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE: return "RUNNING_MODERATE";
            default: return "level " + level;
        }
    }

    /** System text without personal data: addresses, storage paths and long numbers. */
    static String mask(String text) {
        if (text == null) return null;
        String out = EMAIL.matcher(text).replaceAll("<email>");
        out = MAC.matcher(out).replaceAll("<mac>");
        out = IP.matcher(out).replaceAll("<ip>");
        out = STORAGE.matcher(out).replaceAll("<storage>");
        return LONG_NUMBER.matcher(out).replaceAll("<number>");
    }
}
