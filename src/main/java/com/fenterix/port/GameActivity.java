/*
 * Hosts the SDL game and gates its start: onCreate asks EntryRule whether this start may run, and
 * if not it hands over to PhoenixActivity and kills the process. When the start may run, onCreate
 * applies pending save and import changes and writes Heavenfall's flag files before super.onCreate
 * starts the native side. It then sets up the window, the refresh-rate listener and the second
 * screen. The static methods are called from native code; each reaches the live activity through
 * SDL's mSingleton and starts another activity, returns a measurement or posts work to the UI
 * thread. frameCap and frameGen are set from native code and feed pickRefreshRate. Teardown
 * mirrors setup: main() records the return and finishes the task, and onDestroy undoes what
 * onCreate registered and may end the process.
 */
package com.fenterix.port;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import io.github.ixvovio.heavenfall.EntryRule;
import io.github.ixvovio.heavenfall.GameEnd;
import io.github.ixvovio.heavenfall.GameOpen;
import io.github.ixvovio.heavenfall.HeavenfallFlags;
import io.github.ixvovio.heavenfall.HeavenfallOptions;
import io.github.ixvovio.heavenfall.HomeRequest;

import java.io.File;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLControllerManager;

/** SDL's main activity, extended with what the game asks of the Android side. */
public class GameActivity extends SDLActivity {
    /**
     * Log tag used by every Log call in this class.
     */
    private static final String TAG = "MH4U";

    /** Has the entry activity been through this process? */
    static volatile boolean entered;

    /** Was the game counted as open? Only then is it counted as closed again. */
    private boolean gameCounted;

    /**
     * SDL loads these native libraries in this order; "main" holds the game and depends on "SDL3".
     */
    @Override
    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Where the start comes from is taken before super.onCreate.
        final Uri referrer = getReferrer();
        // A null referrer or host reaches EntryRule as a null sender.
        final String sender = referrer != null ? referrer.getHost() : null;
        final boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // optionsOnly() returns false here, so this check always runs unless a subclass overrides
        // it; such a subclass also skips the pending steps below.
        if (!optionsOnly() && !EntryRule.mayStart(entered, sender, debuggable)) {
            // An activity must call through to super.onCreate even when it finishes at once,
            // otherwise the framework throws.
            super.onCreate(savedInstanceState);
            // A start without the entry: hand over to the entry and end this process shortly after.
            Log.i(TAG, "a start without the entry (" + getIntent().getAction()
                + ", by " + sender + "): through the entry");
            Intent entry = new Intent(this, PhoenixActivity.class);
            entry.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // PhoenixActivity gets this process's pid through EXTRA_PID, the same extra relaunch
            // uses.
            entry.putExtra(PhoenixActivity.EXTRA_PID, Process.myPid());
            startActivity(entry);
            // Zero resources mean no transition animation for the hand-over.
            overridePendingTransition(0, 0);
            finish();
            Diag.ownEnd(this,
                "a start without the entry: this process ends and the entry opens it again");
            // The 200 ms delay lets startActivity and finish go out on the main looper before the
            // process is killed.
            new Handler(Looper.getMainLooper()).postDelayed(
                () -> Process.killProcess(Process.myPid()), 200);
            return;
        }
        GameOpen.opened();
        // Set right after GameOpen.opened() so onDestroy closes the count only for this path; the
        // redirect path above returns before this and leaves it false.
        gameCounted = true;
        Diag.install(this);
        // The call creates the app's external files directory if it does not exist yet; the
        // returned path is not used.
        getExternalFilesDir(null);
        // AppHome.ensure runs only when the entry activity has not been through this process.
        if (!entered) AppHome.ensure(this);
        // pending changes and the options' flag files before the game's native code starts
        if (!optionsOnly()) {
            SaveFolder.applyPending(this);
            SaveActivity.applyPending(this);
            ExtraImportActivity.applyPending(this);
            // Uses the context-taking overload; mSingleton may not point at this activity yet.
            writeHeavenfallFlags(this);
        }
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        drawUnderCutout();
        // First pick of a display mode; onResume, setFrameCap and setFrameGen pick again later.
        pickRefreshRate();
        Diag.logToGame(this);
        Diag.watch(this);
        // Set only after Diag.watch, so the lifecycle callbacks below log diag events only while
        // the listeners are registered.
        watching = true;
        watchRefreshRate();
        // The second screen is created after super.onCreate, so setSecondScreen calls that arrive
        // before this line find it null and do nothing.
        secondScreen = new SecondScreen(this);
        secondScreen.watch();
    }

    private SecondScreen secondScreen;
    /** Are the diag listeners registered? */
    private boolean watching;

    @Override
    protected void onDestroy() {
        // Each guard below matches one setup step in onCreate; on the redirect path none of them
        // ran, so every guard is false or null here.
        if (gameCounted) GameOpen.closed();
        if (watching) Diag.unwatch(this);
        if (rateListener != null) {
            ((DisplayManager) getSystemService(DISPLAY_SERVICE)).unregisterDisplayListener(rateListener);
        }
        // Cleared so a second unregister cannot happen.
        rateListener = null;
        if (secondScreen != null) secondScreen.stop();
        secondScreen = null;
        super.onDestroy();
        // Checked after super.onDestroy so SDL's own teardown has run before the process is
        // killed.
        if (GameEnd.endsProcess()) {
            Diag.ownEnd(this, optionsOnly()
                ? "Home's Options closed (the panel's screen ended with its main)"
                : "the game's screen closed (its main had returned: Exit game, Restart or Back to Home)");
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (secondScreen != null) secondScreen.setStarted(true);
    }

    @Override
    protected void onStop() {
        if (secondScreen != null) secondScreen.setStarted(false);
        super.onStop();
    }

    /** Called from native code; the change runs on the UI thread. */
    public static void setSecondScreen(final boolean wanted) {
        // Read once so the instanceof test and the posted lambda see the same activity; instanceof
        // also rejects null.
        SDLActivity a = mSingleton;
        if (!(a instanceof GameActivity)) return;
        // The posted lambda reads secondScreen on the UI thread, where onCreate and onDestroy set
        // it.
        a.runOnUiThread(() -> {
            SecondScreen ss = ((GameActivity) a).secondScreen;
            if (ss != null) ss.setWanted(wanted);
        });
    }

    // RUNNING_LOW, RUNNING_CRITICAL and MODERATE or above are passed on to the game.
    @Override
    public void onTrimMemory(int level) {
        if (watching) Diag.event("the system trims memory: " + Diag.trimLevel(level));
        // The system's constants are RUNNING_MODERATE 5, RUNNING_LOW 10, RUNNING_CRITICAL 15,
        // UI_HIDDEN 20, BACKGROUND 40, MODERATE 60 and COMPLETE 80, so 10, 15, 60 and 80 reach the
        // game while 5, 20 and 40 do not.
        if (level == TRIM_MEMORY_RUNNING_LOW
                || level == TRIM_MEMORY_RUNNING_CRITICAL
                || level >= TRIM_MEMORY_MODERATE) {
            try {
                // The native method may not be bound yet when the system trims early, hence the
                // catch.
                nativeMemoryLow(level);
            } catch (UnsatisfiedLinkError e) {
                // native library not loaded yet
            }
        }
        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        if (watching) Diag.event("the system is out of memory (onLowMemory)");
        super.onLowMemory();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode,
                                         android.content.res.Configuration newConfig) {
        // Like the other lifecycle callbacks here, this only logs and then defers to SDL.
        if (watching) Diag.event(isInMultiWindowMode
            ? "split screen / a window of its own" : "full screen again");
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        if (watching) Diag.event("the configuration changed: "
            + newConfig.screenWidthDp + "x" + newConfig.screenHeightDp + " dp, "
            + (newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
                ? "landscape" : "portrait")
            + ", " + newConfig.densityDpi + " dpi");
        super.onConfigurationChanged(newConfig);
    }

    /** Lets the game draw under the display cutout: ALWAYS from API 30, SHORT_EDGES below. */
    private void drawUnderCutout() {
        try {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS exists only from API 30, so older levels get
            // SHORT_EDGES.
            int want = Build.VERSION.SDK_INT >= 30
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            // Skips setAttributes when the window already has the wanted mode, avoiding a needless
            // relayout.
            if (lp.layoutInDisplayCutoutMode == want) return;
            lp.layoutInDisplayCutoutMode = want;
            getWindow().setAttributes(lp);
        } catch (Exception e) {
            // Any failure only logs; the window keeps its default cutout mode.
            Log.w(TAG, "cutout: " + e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks again on each resume, since the window's preferred mode is chosen against the
        // display's current mode.
        pickRefreshRate();
    }

    /** Set from native code: the game's FPS limit (0 or less: none) and frame generation. */
    private static volatile float frameCap;
    /**
     * Written from native code and read on the UI thread in pickRefreshRate, hence volatile.
     */
    private static volatile boolean frameGen;

    /**
     * Reapplies on every call, even when the value is unchanged; pickRefreshRate changes window
     * attributes, so it is posted to the UI thread.
     */
    public static void setFrameCap(float fps) {
        frameCap = fps;
        SDLActivity cur = mSingleton;
        if (cur instanceof GameActivity) cur.runOnUiThread(((GameActivity) cur)::pickRefreshRate);
    }

    /** Applied only on a real change. */
    public static void setFrameGen(boolean on) {
        // An unchanged value returns without posting anything to the UI thread.
        if (frameGen == on) return;
        frameGen = on;
        SDLActivity cur = mSingleton;
        if (cur instanceof GameActivity) cur.runOnUiThread(((GameActivity) cur)::pickRefreshRate);
    }

    // Logs the screen's refresh rate changes together with the rate asked for, at most 40 per
    // session. The listener lives while the activity does; onDestroy unregisters it.
    private DisplayManager.DisplayListener rateListener;
    /**
     * The last rate logged, used as the baseline for the next change; it is updated only when a
     * change is logged.
     */
    private float rateSeen;
    /**
     * Written by pickRefreshRate and read in the listener's log line.
     */
    private volatile float rateAsked;
    /**
     * Counts logged changes; once it reaches 40 the listener returns early for the rest of this
     * activity's life.
     */
    private int rateEvents;

    private void watchRefreshRate() {
        try {
            DisplayManager dm = (DisplayManager) getSystemService(DISPLAY_SERVICE);
            // getDisplay() on an activity exists from API 30; older levels use the window
            // manager's default display.
            Display d = Build.VERSION.SDK_INT >= 30 ? getDisplay() : getWindowManager().getDefaultDisplay();
            if (dm == null || d == null) return;
            // The listener receives changes for every display, so it keeps only this display's id.
            final int id = d.getDisplayId();
            rateSeen = d.getRefreshRate();
            rateListener = new DisplayManager.DisplayListener() {
                public void onDisplayChanged(int changed) {
                    if (changed != id || rateEvents >= 40) return;
                    Display cur = dm.getDisplay(id);
                    if (cur == null) return;
                    float now = cur.getRefreshRate();
                    // Changes under 0.5 Hz are ignored, e.g. 59.94 to 60.0 Hz; 60 to 90 Hz is
                    // logged and 90 becomes rateSeen.
                    if (Math.abs(now - rateSeen) < 0.5f) return;
                    rateEvents++;
                    Diag.event("the screen's refresh rate is now " + now
                        + " Hz, " + rateSeen + " Hz before (asked for " + rateAsked
                        + " Hz)" + (rateEvents == 40 ? " (no more of these this session)" : ""));
                    rateSeen = now;
                }
                public void onDisplayAdded(int i) {}
                public void onDisplayRemoved(int i) {}
            };
            // A null handler delivers the callbacks on the calling thread's looper, here the main
            // thread, so rateEvents and rateSeen are touched from that thread.
            dm.registerDisplayListener(rateListener, null);
        } catch (Exception e) {
            // On failure rateListener may stay null, and onDestroy then skips the unregister.
            Log.w(TAG, "refresh rate listener: " + e);
        }
    }

    /** Picks a display mode of the current size: the lowest rate at or above the FPS limit
     *  (at least 60), else the highest; with frame generation the lowest rate at or above
     *  twice the limit, where there is one. The −0.5 margins allow for rounded rates. */
    private void pickRefreshRate() {
        try {
            Display d = Build.VERSION.SDK_INT >= 30 ? getDisplay() : getWindowManager().getDefaultDisplay();
            // Without a display the window keeps its current preferred mode.
            if (d == null) return;
            Display.Mode cur = d.getMode();
            // With modes 60, 90, 120 and 144 Hz: limit 30 gives cap 59.5 and picks 60; limit 72
            // gives 71.5 and picks 90; limit 200 gives 199.5, finds none, and falls back to the
            // highest, 144; limit 0 makes cap MAX_VALUE, so the highest is always picked.
            float cap = frameCap > 0f ? Math.max(frameCap, 60f) - 0.5f : Float.MAX_VALUE;
            // Frame generation needs a positive limit: limit 72 gives 143.5 and picks 144. The 60
            // Hz floor of cap is not applied here.
            float gen = (frameGen && frameCap > 0f) ? frameCap * 2f - 0.5f : Float.MAX_VALUE;
            // best starts at the current mode, so it stays put when no mode of this size is
            // faster.
            Display.Mode best = cur, atCap = null, atGen = null;
            for (Display.Mode m : d.getSupportedModes()) {
                // Only modes with the current physical size are candidates, so the resolution
                // never changes.
                if (m.getPhysicalWidth() != cur.getPhysicalWidth()
                        || m.getPhysicalHeight() != cur.getPhysicalHeight()) continue;
                if (m.getRefreshRate() > best.getRefreshRate()) best = m;
                if (m.getRefreshRate() >= cap
                        && (atCap == null || m.getRefreshRate() < atCap.getRefreshRate()))
                    atCap = m;
                if (m.getRefreshRate() >= gen
                        && (atGen == null || m.getRefreshRate() < atGen.getRefreshRate()))
                    atGen = m;
            }
            Display.Mode pick = atCap != null ? atCap : best;
            // atGen replaces atCap whenever one exists, even when it is lower: limit 25 with a 50
            // Hz mode gives gen 49.5, so 50 Hz wins over the 60 Hz atCap.
            if (atGen != null) pick = atGen;
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.preferredDisplayModeId = pick.getModeId();
            // Both the mode id and the rate are set on the window.
            lp.preferredRefreshRate = pick.getRefreshRate();
            getWindow().setAttributes(lp);
            // Recorded for the refresh-rate listener's log line.
            rateAsked = pick.getRefreshRate();
            String note = "";
            // The note is only written when frame generation is in play, and the limit is logged
            // only then.
            if (frameGen && frameCap > 0f)
                note = atGen != null
                    ? ", frame generation: twice the limit or more"
                    : ", frame generation: no rate twice the limit";
            Diag.event("display mode " + pick.getPhysicalWidth() + "x" + pick.getPhysicalHeight()
                + " @ " + pick.getRefreshRate() + " Hz"
                + (note.isEmpty() ? "" : " (the FPS limit " + frameCap + note + ")"));
        } catch (Exception e) {
            Log.w(TAG, "refresh rate: " + e);
        }
    }

    static native void nativeOpenOptions();

    static native void nativeOpenOptionsAt(String dir, String tags);

    /**
     * Both go through relaunch; only EXTRA_TO_HOME differs.
     */
    public static void restartApp() { relaunch(false); }
    public static void backToHome() { relaunch(true); }

    /** Asks Home to open after a rebuild. */
    public static void homeAfterRebuild() { homeAfter(HomeRequest.Kind.REBUILD); }

    /** The same, after a folder switch. */
    public static void homeAfterFolder() { homeAfter(HomeRequest.Kind.FOLDER); }

    /**
     * Without an activity there is no context to locate the file, so the request is dropped.
     */
    private static void homeAfter(HomeRequest.Kind kind) {
        SDLActivity cur = mSingleton;
        if (cur == null) return;
        // The request file holds the kind and the current wall-clock time in milliseconds, as
        // HomeRequest.write formats them.
        AppHome.writeText(HeavenfallScreens.homeRequestFile(cur),
            HomeRequest.write(kind, System.currentTimeMillis()));
    }

    /** Writes Heavenfall's flag files into the active save folder's extra data. */
    public static void writeHeavenfallFlags() {
        SDLActivity cur = mSingleton;
        // Without an activity nothing is written.
        if (cur != null) writeHeavenfallFlags(cur);
    }

    static void writeHeavenfallFlags(android.content.Context ctx) {
        try {
            // The options are read from the app's internal files directory, and the flags are
            // written under the active save folder's sdmc tree.
            File optionsFile = new File(ctx.getFilesDir(), HeavenfallOptions.FILE);
            File root = new File(SaveFolder.sdmc(SaveFolder.active(ctx)), "extdata/00000000");
            var options = HeavenfallOptions.read(optionsFile);
            // HeavenfallFlags.write returns the number of folders written, which is only logged.
            int done = HeavenfallFlags.write(root, options);
            Log.i(TAG, "Heavenfall's flag files: written in " + done + " extra data folder(s)");
        } catch (RuntimeException e) {
            Log.w(TAG, "Heavenfall's flag files: " + e);
        }
    }

    /** Starts PhoenixActivity with this process's pid, to restart the game or go back to Home. */
    private static void relaunch(boolean toHome) {
        SDLActivity cur = mSingleton;
        // Unlike the show methods, which do nothing without an activity, this throws, so the
        // native caller sees the failure.
        if (cur == null) throw new IllegalStateException("restartApp: no activity");
        Intent phoenix = new Intent(cur, PhoenixActivity.class);
        // NEW_TASK lets PhoenixActivity start in its own task; it gets this process's pid through
        // EXTRA_PID.
        phoenix.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        phoenix.putExtra(PhoenixActivity.EXTRA_PID, Process.myPid());
        phoenix.putExtra(PhoenixActivity.EXTRA_TO_HOME, toHome);
        cur.startActivity(phoenix);
        Log.i(TAG, (toHome ? "back to Home" : "restart") + ": PhoenixActivity, pid " + Process.myPid());
    }

    /**
     * Subclasses can override this to skip the entry check and the pending steps in onCreate;
     * onDestroy also picks its log text with it.
     */
    protected boolean optionsOnly() { return false; }

    /**
     * Bound only once the native library is loaded; onTrimMemory catches the link error before
     * that.
     */
    private static native void nativeMemoryLow(int trimLevel);

    @Override
    protected void main() {
        // Returns when the game's native main returns, on SDL's thread.
        super.main();
        // the game's main has returned: its screen closes
        GameEnd.mainReturned();
        // mainReturned is recorded before the finish is posted, so it is in place by the time
        // onDestroy asks GameEnd.endsProcess; finishAndRemoveTask must run on the UI thread.
        runOnUiThread(() -> finishAndRemoveTask());
    }

    // SDL's message box as a themed dialog; the chosen button's id goes into messageboxSelection.
    @Override
    protected void messageboxCreateAndShow(Bundle args) {
        // Runs on the UI thread, while SDL's caller waits on messageboxSelection.
        final android.app.Dialog dlg = new android.app.Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so Back or a tap outside cannot close the dialog without a button id.
        dlg.setCancelable(false);
        dlg.setOnDismissListener(d -> {
            // Dismissal, whether from a button or otherwise, notifies the thread waiting on
            // messageboxSelection; the monitor must be held to call notify.
            synchronized (messageboxSelection) { messageboxSelection.notify(); }
        });

        // panel: rounded gold edge, title bar, centered text
        android.widget.LinearLayout root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        // dp converts at the current density; at density 2.75, 24 dp is 66 px.
        root.setPadding(dp(24), dp(16), dp(24), dp(18));
        android.graphics.drawable.GradientDrawable panel = new android.graphics.drawable.GradientDrawable();
        panel.setColor(Look.WINE);
        panel.setStroke(dp(2), Look.EDGE);
        panel.setCornerRadius(dp(6));
        root.setBackground(panel);

        android.widget.TextView title = new android.widget.TextView(this);
        title.setText(args.getString("title"));
        title.setTextColor(Look.GOLD);
        title.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 19f);
        title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        title.setGravity(android.view.Gravity.CENTER);
        root.addView(title);

        View rule = new View(this);
        rule.setBackgroundColor(Look.EDGE);
        android.widget.LinearLayout.LayoutParams ruleLp =
            new android.widget.LinearLayout.LayoutParams(-1, dp(1));
        ruleLp.setMargins(0, dp(10), 0, dp(14));
        root.addView(rule, ruleLp);

        android.widget.TextView msg = new android.widget.TextView(this);
        msg.setText(args.getString("message"));
        msg.setTextColor(Look.CREAM);
        msg.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 15f);
        msg.setGravity(android.view.Gravity.CENTER);
        root.addView(msg);

        // one button per entry; its id is what the selection returns
        android.widget.LinearLayout row = new android.widget.LinearLayout(this);
        row.setGravity(android.view.Gravity.CENTER);
        row.setPadding(0, dp(16), 0, 0);
        // ids and labels are paired by index, so ids must have at least as many entries as labels.
        int[] ids = args.getIntArray("buttonIds");
        String[] labels = args.getStringArray("buttonTexts");
        android.widget.Button firstBtn = null;
        // With no labels no buttons are made, and firstBtn stays null.
        for (int idx = 0; idx < labels.length; idx++) {
            final int id = ids[idx];
            android.widget.Button b = new android.widget.Button(this);
            b.setText(labels[idx]);
            b.setAllCaps(false);
            b.setTextColor(Look.CREAM);
            android.graphics.drawable.GradientDrawable st =
                new android.graphics.drawable.GradientDrawable();
            st.setColor(Look.BRONZE);
            st.setStroke(dp(2), Look.EDGE);
            st.setCornerRadius(dp(6));
            b.setBackground(st);
            b.setOnClickListener(v -> {
                // The id is stored before dismiss, so the notify in the dismiss listener wakes the
                // waiter with the choice in place.
                messageboxSelection[0] = id;
                dlg.dismiss();
            });
            android.widget.LinearLayout.LayoutParams lp =
                new android.widget.LinearLayout.LayoutParams(dp(120), dp(44));
            lp.setMargins(dp(6), 0, dp(6), 0);
            row.addView(b, lp);
            // Keeps the first button as the default for key presses.
            if (firstBtn == null) firstBtn = b;
        }
        root.addView(row);
        // A, B, Enter and Escape press the first button, on release; the key is consumed.
        final android.widget.Button defaultBtn = firstBtn;
        dlg.setOnKeyListener((d, keyCode, e) -> {
            // Without buttons no key is handled here.
            if (defaultBtn == null) return false;
            if (keyCode != KeyEvent.KEYCODE_BUTTON_A
                && keyCode != KeyEvent.KEYCODE_BUTTON_B
                && keyCode != KeyEvent.KEYCODE_ENTER
                && keyCode != KeyEvent.KEYCODE_ESCAPE) return false;
            // Down events are consumed too but do nothing, so a button acts once per press, on
            // release.
            if (e.getAction() == KeyEvent.ACTION_UP) defaultBtn.performClick();
            return true;
        });
        dlg.setContentView(root);

        Window w = dlg.getWindow();
        if (w != null) {
            // A transparent window background, so only the rounded panel shows.
            w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
            android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
            // 52% of the screen's width: 2400 px gives 1248 px; the height follows the content.
            w.setLayout((int) (dm.widthPixels * 0.52f), WindowManager.LayoutParams.WRAP_CONTENT);
        }
        dlg.show();
    }

    private int dp(int v) {
        // Truncates to int: 1 dp at density 2.75 is 2.75 px and becomes 2.
        return (int) android.util.TypedValue.applyDimension(
            android.util.TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    /** A report of the input devices as Android gives them. */
    public static String inputReport(boolean andFeed) {
        // Forwards to SDL's controller manager; andFeed is passed through unchanged.
        return SDLControllerManager.inputReport(andFeed);
    }

    /** Opens Android's Bluetooth settings page. */
    public static void openBluetoothSettings() {
        SDLActivity cur = mSingleton;
        if (cur == null) return;
        try {
            // Started from the activity context, so no NEW_TASK flag is needed; a missing settings
            // screen only logs.
            cur.startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
        } catch (RuntimeException e) {
            Log.w(TAG, "Bluetooth settings: " + e);
        }
    }

    public static int keyboardMouse() {
        // Forwards to SDL's controller manager, unchanged.
        return SDLControllerManager.keyboardMouse();
    }

    /** The display cutout's sides: {safe left, safe right, window width}, or null without a cutout. */
    public static int[] cutoutSides() {
        SDLActivity cur = mSingleton;
        if (cur == null) return null;
        try {
            View decor = cur.getWindow().getDecorView();
            // The root insets are null while the view is not attached, which leads to null below.
            var insets = decor.getRootWindowInsets();
            android.view.DisplayCutout cut =
                insets == null ? null : insets.getDisplayCutout();
            if (cut == null) return null;
            // Safe insets in pixels, with the decor's width in the same units.
            return new int[] {
                cut.getSafeInsetLeft(),
                cut.getSafeInsetRight(),
                decor.getWidth(),
            };
        } catch (Exception e) {
            Log.w(TAG, "cutout sides: " + e);
            return null;
        }
    }

    /** The software keyboard's height at the window's bottom, with the window's width and
     *  height: {keyboard, width, height}, or null on failure. */
    public static int[] imeInsets() {
        SDLActivity cur = mSingleton;
        if (cur == null) return null;
        try {
            View decor = cur.getWindow().getDecorView();
            int bottom;
            if (Build.VERSION.SDK_INT >= 30) {
                var insets = decor.getRootWindowInsets();
                // From API 30 the IME inset is read directly, and 0 when there are no insets yet.
                bottom = insets == null
                    ? 0
                    : insets.getInsets(android.view.WindowInsets.Type.ime()).bottom;
            } else {
                // older levels: what the system has taken away at the bottom of the visible area
                var visible = new android.graphics.Rect();
                decor.getWindowVisibleDisplayFrame(visible);
                // A decor 1080 px high with a visible bottom at 700 px gives 380; max keeps it
                // from going negative.
                bottom = Math.max(0, decor.getHeight() - visible.bottom);
            }
            return new int[] { bottom, decor.getWidth(), decor.getHeight() };
        } catch (Exception e) {
            // Any failure returns null; no log is written.
            return null;
        }
    }

    public static void showLicenses() {
        SDLActivity cur = mSingleton;
        // Each show method here does nothing without an activity and starts the panel from the
        // activity context.
        if (cur != null) cur.startActivity(new Intent(cur, LicensesActivity.class));
    }

    public static void showSaveImport() {
        SDLActivity cur = mSingleton;
        if (cur != null) cur.startActivity(new Intent(cur, SaveActivity.class));
    }

    public static void showExtraImport() {
        SDLActivity cur = mSingleton;
        if (cur != null) cur.startActivity(new Intent(cur, ExtraImportActivity.class));
    }

    public static void showShortcut() {
        SDLActivity cur = mSingleton;
        if (cur != null) cur.startActivity(new Intent(cur, ShortcutActivity.class));
    }

    public static void showSaveFolder() {
        SDLActivity cur = mSingleton;
        if (cur != null) cur.startActivity(new Intent(cur, SaveFolderActivity.class));
    }

    public static void showSaveExport() {
        SDLActivity cur = mSingleton;
        // The same panel as showSaveImport, switched to export by the "export" extra.
        if (cur != null) cur.startActivity(
            new Intent(cur, SaveActivity.class).putExtra("export", true));
    }

    public static void showDriverImport() {
        SDLActivity cur = mSingleton;
        if (cur != null) cur.startActivity(new Intent(cur, DriverActivity.class));
    }

    /**
     * The import panels share ImportActivity; the "kind" extra selects cheats, a mod zip or a mod
     * folder.
     */
    public static void showCheatImport() { showImport(ImportActivity.CHEATS); }

    public static void importPictures() {
        SDLActivity cur = mSingleton;
        if (cur != null) cur.startActivity(new Intent(cur, PicturesActivity.class));
    }

    public static void exportProfile() { startProfileZip(false); }
    public static void importProfile() { startProfileZip(true); }

    /**
     * importing picks the direction through the "import" extra.
     */
    private static void startProfileZip(boolean importing) {
        SDLActivity cur = mSingleton;
        if (cur != null) cur.startActivity(
            new Intent(cur, ProfileZipActivity.class).putExtra("import", importing));
    }

    public static void showModImport() { showImport(ImportActivity.MOD_ZIP); }
    public static void showModFolderImport() { showImport(ImportActivity.MOD_FOLDER); }

    private static void showImport(int kind) {
        SDLActivity cur = mSingleton;
        if (cur != null) cur.startActivity(
            new Intent(cur, ImportActivity.class).putExtra("kind", kind));
    }

    public static void showShareLog() {
        SDLActivity cur = mSingleton;
        if (cur != null) cur.startActivity(new Intent(cur, LogShareActivity.class));
    }

    /** Opens the log share panel as a crash report. */
    public static void crashReport() {
        SDLActivity cur = mSingleton;
        // Throws without an activity, like relaunch, unlike the other show methods.
        if (cur == null) throw new IllegalStateException("crashReport: no activity");
        Intent send = new Intent(cur, LogShareActivity.class);
        send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The "crash" extra opens the log share panel as a crash report.
        send.putExtra("crash", true);
        cur.startActivity(send);
    }

    // Multicast lock for the LAN search, so Wi-Fi broadcasts reach the game.
    private static WifiManager.MulticastLock lanLock;

    /**
     * Called from native code; the lock is created on first use and kept for later calls.
     */
    public static void lanSearch(boolean on) {
        SDLActivity cur = mSingleton;
        if (cur == null) return;
        try {
            // The class monitor guards both the lazy creation and the acquire or release.
            synchronized (GameActivity.class) {
                if (lanLock == null) {
                    WifiManager wifi = (WifiManager) cur.getApplicationContext()
                        .getSystemService(WIFI_SERVICE);
                    // Without a Wi-Fi service nothing happens, and no event is logged.
                    if (wifi == null) return;
                    lanLock = wifi.createMulticastLock("mh4u-lan");
                    // Not reference counted: one release undoes any number of acquires.
                    lanLock.setReferenceCounted(false);
                }
                // Release only when held; releasing an unheld lock would throw.
                if (on) lanLock.acquire(); else if (lanLock.isHeld()) lanLock.release();
                Diag.event("LAN: Wi-Fi broadcasts " + (on ? "on" : "off"));
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "LAN: " + e);
        }
    }

    /** Shows the hint about building in the launcher as a toast. */
    public static void showBuilder() {
        SDLActivity cur = mSingleton;
        if (cur == null) return;
        // A toast needs a looper thread, so it is posted to the UI thread; the native caller's
        // thread has none.
        cur.runOnUiThread(() -> Toast.makeText(cur,
                HeavenfallBridge.buildInLauncher(),
                Toast.LENGTH_LONG).show());
    }

    public static void showGameFolder() {
        SDLActivity cur = mSingleton;
        if (cur == null) return;
        Intent panel = new Intent(cur, GameFolderActivity.class);
        // EXTRA_CHANGE set to true asks GameFolderActivity for its change mode.
        panel.putExtra(GameFolderActivity.EXTRA_CHANGE, true);
        cur.startActivity(panel);
    }

    /** The display's presentation deadline in nanoseconds, 0 where it is unknown. */
    public static long presentationDeadlineNs() {
        SDLActivity cur = mSingleton;
        if (cur == null) return 0;
        try {
            Display d = Build.VERSION.SDK_INT >= 30 ? cur.getDisplay()
                                                    : cur.getWindowManager().getDefaultDisplay();
            // 0 also covers a missing display and any exception below.
            return d != null ? d.getPresentationDeadlineNanos() : 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
