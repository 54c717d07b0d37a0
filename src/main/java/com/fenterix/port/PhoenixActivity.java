/*
 * Relaunches the app after another process ends. onCreate records the target pid and the start
 * time, then relaunch polls on the main thread until that process is gone or about 3 s have
 * passed, kills it when it is still running, starts the app's launch intent in a cleared task and
 * exits this process. Back is ignored, so the sequence always completes.
 */
package com.fenterix.port;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import io.github.ixvovio.heavenfall.AutoPlay;

import java.io.File;
import java.io.IOException;

/**
 * Phoenix: espera a que el proceso indicado termine (o lo mata si no lo hace
 * a tiempo), relanza la app y cierra su propio proceso.
 */
public class PhoenixActivity extends Activity {

    private static final String TAG = "MH4U";
    static final String EXTRA_PID = "com.fenterix.port.PID";
    static final String EXTRA_TO_HOME = "com.fenterix.port.TO_HOME";

    private static final long MIN_WAIT_MS = 300;
    private static final long MAX_WAIT_MS = 3000;
    private static final long POLL_MS = 50;

    private int pid;
    private boolean toHome;
    private long start;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives -1, which skips both waiting and killing: the relaunch happens
        // after the minimum delay alone.
        pid = getIntent().getIntExtra(EXTRA_PID, -1);
        toHome = getIntent().getBooleanExtra(EXTRA_TO_HOME, false);
        start = SystemClock.uptimeMillis();
        handler.postDelayed(this::relaunch, MIN_WAIT_MS);
    }

    private void relaunch() {
        // The process counts as alive as long as its /proc entry exists.
        boolean alive = pid > 0 && new File("/proc/" + pid).exists();
        // Checks start at 300 ms and repeat every 50 ms, so a process that never exits is given up
        // on about 3000 ms after onCreate.
        if (alive && SystemClock.uptimeMillis() - start < MAX_WAIT_MS) {
            handler.postDelayed(this::relaunch, POLL_MS);
            return;
        }
        // This process is never the target of killProcess here; it ends itself through the exit
        // call below.
        if (pid > 0 && pid != android.os.Process.myPid()) {
            if (alive) {
                Log.w(TAG, "phoenix: el proceso " + pid + " no terminó a tiempo: se lo mata");
            }
            android.os.Process.killProcess(pid);
        }
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) {
            // NEW_TASK with CLEAR_TASK starts the app in a fresh task and drops any activities
            // left in the old one.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The auto-play token is added only when AutoPlay.addsToken accepts toHome; if issuing
            // it fails, the app is still launched, just without the token.
            if (AutoPlay.addsToken(toHome)) {
                try {
                    open.putExtra(HeavenfallBridge.EXTRA_AUTO_PLAY,
                            AutoPlay.issue(getFilesDir(),
                                    System.currentTimeMillis()));
                } catch (IOException e) {
                    Log.w(TAG, "phoenix: no auto-play token: " + e);
                }
            }
            startActivity(open);
            Log.i(TAG, "phoenix: app lanzada de nuevo");
        } else {
            Log.e(TAG, "phoenix: sin intent de lanzamiento");
        }
        finish();
        // Ends this whole process with status 0 right after the launch request, instead of only
        // finishing the activity.
        Runtime.getRuntime().exit(0);
    }

    @Override
    public void onBackPressed() {
        // Acá no hay escape: el relanzamiento sigue sí o sí.
    }
}
