package io.github.ixvovio.heavenfall.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import com.fenterix.port.DumpTest;
import com.fenterix.port.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app as a player meets it under Robolectric: the phone's side (file access granted, a game
 * folder with dumps, releases served) and the app started from its launch intent.
 */
public final class AppRun {
    public static final long GAME = 0x0004000000126300L, UPDATE = 0x0004000E00126300L;

    public final Context context = RuntimeEnvironment.getApplication();

    /** The phone: its shared storage, free space and the APK's native libraries. */
    public AppRun phone() {
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated");
        // Two gigabytes free wherever the app writes.
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        // The APK's native libraries: here the build tools' stand-ins.
        context.getApplicationInfo().nativeLibraryDir =
                new File(System.getProperty("user.dir"), "stubs/tools/bin").getAbsolutePath();
        return this;
    }

    /** The phone, with Android's all-files access given to the app. */
    public AppRun access() {
        phone();
        String pkg = context.getPackageName();
        int uid = Process.myUid();
        shadowOf(context.getPackageManager()).setPackagesForUid(uid, pkg);
        shadowOf(context.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, uid, pkg, AppOpsManager.MODE_ALLOWED);
        return this;
    }

    /** A game folder holding the game and its update, chosen as the app's. */
    public File gameFolder() throws Exception {
        File folder = new File(android.os.Environment.getExternalStorageDirectory(), "dumps");
        folder.mkdirs();
        Files.write(new File(folder, "game.3ds").toPath(),
                DumpTest.ncsd(DumpTest.ncch(GAME, true, "the game's code".getBytes(), false)));
        Files.write(new File(folder, "update.cia").toPath(),
                DumpTest.cia(DumpTest.ncch(UPDATE, true, "the update's code, version 1.3".getBytes(), false), 1072, false));
        com.fenterix.port.HeavenfallScreens.ensureHome(context);
        com.fenterix.port.HeavenfallScreens.saveFolder(context, folder);
        return folder;
    }

    /** A set in the engine stand-in's format, patching the code and adding one file. */
    static String set(String version, String sharedSha256) {
        return "HFSET 1\nedition=heavenfall\nversion=" + version + "\nregion=usa\nneeds_newer_app=0\nxx=0\n"
                + "xx_title=0000000000000000\nupdate_title=0004000E00126300\nupdate_exefs_sha256=\n"
                + "shared=1\nshared_size=0\nshared_sha256=" + sharedSha256 + "\n"
                + "patch=4:48454156454e\nfile=romfs/packs/heavenfall.txt:" + hex(version) + "\n";
    }

    static String hex(String text) {
        StringBuilder out = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) out.append(String.format("%02x", b));
        return out.toString();
    }

    /** A release folder for the release stand-in: the mod at {@code modVersion}, the app as installed. */
    File releases(String modVersion) throws Exception {
        return releases(new File(context.getCacheDir(), "releases"), modVersion);
    }

    static File releases(File root, String modVersion) throws Exception {
        File mod = new File(root, "ixvovio/heavenfall-mod/" + modVersion);
        byte[] shared = ("shared pack " + modVersion).getBytes(StandardCharsets.UTF_8);
        write(new File(mod, "shared.hfset"), new String(shared, StandardCharsets.UTF_8));
        String digest = io.github.ixvovio.heavenfall.InstalledStore.sha256(new File(mod, "shared.hfset"));
        write(new File(mod, "usa.hfset"), set(modVersion, digest));
        write(new File(mod, "usa_xx.hfset"), set(modVersion, digest).replace("xx=0", "xx=1"));
        // A set for each screen layout, its patch written over the set's.
        for (String variant : io.github.ixvovio.heavenfall.Variants.others()) {
            for (String edition : new String[] {"usa", "usa_xx"}) {
                write(new File(mod, edition + "." + variant + ".hfset"), "HFSET 1\npatch=4:" + hex(variant) + "\n");
            }
        }
        write(new File(root, "ixvovio/heavenfall/1.3.0/heavenfall.apk"), "the app as installed");
        return root;
    }

    /**
     * The release stand-in, one for the whole run as the real server is: a check still under
     * way when a test ends gets its answer, and doesn't hold the next test's check back.
     */
    private static releases.ReleaseServer server;

    /** Serves releases with the mod at {@code modVersion} and points the app's setting at them. */
    public void serveReleases(String modVersion) throws Exception {
        File folder = releases(modVersion);
        if (server == null) server = new releases.ReleaseServer(folder, 0);
        server.serve(folder);
        System.setProperty(TestReleases.SETTING, server.address());
    }

    /**
     * After a test: a job still running is cancelled to its end, an update check under way is
     * let finish (it hands its answer to the main thread, which ends with the test), and the
     * releases stop.
     */
    public void stop() {
        if (UpdateService.running()) {
            UpdateService.cancel(context);
            serve(() -> !UpdateService.running(), 30000);
        }
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("heavenfall-check")), 30000);
        settle();
        stopReleases();
    }

    /** The app loses the release server: its setting points where nothing answers. */
    public void stopReleases() {
        System.clearProperty(TestReleases.SETTING);
    }

    /** Installs the mod from Home, as a player does, with the game folder and releases; Home. */
    public Activity installFromHome() throws Exception {
        gameFolder();
        serveReleases("1.0.0");
        Activity home = home().get();
        waitFor(() -> text(home, R.id.hf_main).equals("Install"), 5000);
        home.findViewById(R.id.hf_main).performClick();
        settle();
        choose("Not now");
        // Until the job and the build's own thread are both over.
        serve(() -> !UpdateService.running() && !com.fenterix.port.HeavenfallBridge.buildBusy(), 60000);
        waitFor(() -> text(home, R.id.hf_main).equals("Play"), 5000);
        return home;
    }

    /** The services running, one each, as Android keeps them. */
    private final java.util.Map<String, org.robolectric.android.controller.ServiceController<?>> services =
            new java.util.HashMap<>();

    /**
     * Delivers the starts the app asked for, as Android would: to the running service, or to a
     * new one when it has stopped itself.
     */
    void runServices() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            org.robolectric.android.controller.ServiceController<?> live = services.get(name);
            if (live == null || shadowOf(live.get()).isStoppedBySelf()) {
                try {
                    live = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), started)
                            .create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, live);
            }
            live.withIntent(started).startCommand(0, 1);
        }
    }

    /** Runs the services the app starts until {@code done}, for {@code ms} at most. */
    public boolean serve(BooleanSupplier done, long ms) {
        return waitFor(() -> {
            runServices();
            return done.getAsBoolean();
        }, ms);
    }

    /** Home, started from the launch intent as the launcher starts it. */
    ActivityController<HomeActivity> home() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, launch).setup();
        settle();
        return home;
    }

    /** Lets the background work and the main thread run for a while. */
    public static void settle() {
        waitFor(() -> false, 600);
    }

    /** Runs the main thread until {@code done}, for {@code ms} at most; whether it came. */
    public static boolean waitFor(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return done.getAsBoolean();
    }

    static String text(Activity screen, int id) {
        View view = screen.findViewById(id);
        return view instanceof TextView && view.getVisibility() == View.VISIBLE
                ? String.valueOf(((TextView) view).getText()) : "";
    }

    /** Whether a dialog on screen offers a button that reads {@code label}. */
    public static boolean asked(String label) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), label) != null;
    }

    /** Presses the button of the dialog on screen that reads {@code label}. */
    public static void choose(String label) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) throw new IllegalStateException("no dialog for " + label);
        View button = find(dialog.getWindow().getDecorView(), label);
        if (button == null) throw new IllegalStateException("no button " + label);
        button.performClick();
        settle();
    }

    private static View find(View view, String label) {
        if (view instanceof android.widget.Button && label.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Every text on a screen, its dialogs left out, one a line. */
    public static String texts(Activity screen) {
        StringBuilder out = new StringBuilder();
        collect(screen.getWindow().getDecorView(), out);
        return out.toString();
    }

    /** The screen's button whose text holds {@code part}, or null. */
    public static View button(Activity screen, String part) {
        java.util.List<View> all = new java.util.ArrayList<>();
        buttons(screen.getWindow().getDecorView(), all);
        for (View b : all) if (((TextView) b).getText().toString().contains(part)) return b;
        return null;
    }

    private static void buttons(View view, java.util.List<View> out) {
        if (view instanceof android.widget.Button) out.add(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) buttons(group.getChildAt(i), out);
        }
    }

    /** Every text shown inside a view group, one a line. */
    static String blocks(Activity screen) {
        StringBuilder out = new StringBuilder();
        collect(screen.findViewById(R.id.hf_blocks), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    public static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
