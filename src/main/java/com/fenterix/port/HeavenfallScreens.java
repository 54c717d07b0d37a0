/*
 * Collects helpers for the other package's screens: theme values and widgets passed through to
 * Look, storage permission checks, the remembered game folder, facts read from a game dump,
 * preparing the game's code from base and update dumps, and intents for this package's activities.
 * Reading a dump first tries the full Dump parser. When that fails, it reads just the file's
 * header and tmd section to report the title, encryption and version. prepareGame compares a
 * recipe file in its output folder, so a repeat call with the same inputs returns at once.
 */
package com.fenterix.port;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import io.github.ixvovio.heavenfall.HomeRequest;
import io.github.ixvovio.heavenfall.IniText;
import io.github.ixvovio.heavenfall.SaveTransfer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

public final class HeavenfallScreens {

    public static final int WINE = Look.WINE;
    public static final int PANEL = Look.PANEL;
    public static final int CREAM = Look.CREAM;
    public static final int GOLD = Look.GOLD;
    public static final int BRONZE = Look.BRONZE;
    public static final int EDGE = Look.EDGE;
    public static final int ALERT = Look.ALERT;

    /**
     * Request code passed to requestPermissions before API 30; the answer reaches the activity's
     * onRequestPermissionsResult under this value.
     */
    public static final int ACCESS_REQUEST = 2;

    private HeavenfallScreens() {
    }

    public static int dp(Context c, int v) {
        return Look.dp(c, v);
    }

    public static TextView text(Context c, CharSequence t, int size, int color, boolean bold) {
        return Look.text(c, t, size, color, bold);
    }

    public static GradientDrawable plate(Context c, int fill, int edge) {
        return Look.plate(c, fill, edge);
    }

    public static Button button(Context c, String label, boolean primary) {
        return Look.button(c, label, primary);
    }

    /**
     * Public copy of Look.Choice's fields; notice turns each one into a Look.Choice.
     */
    public static final class Choice {
        public final String label;
        public final boolean main;
        public final Runnable action;

        public Choice(String label, boolean main, Runnable action) {
            this.label = label;
            this.main = main;
            this.action = action;
        }
    }

    public static Dialog notice(Activity from, String title, CharSequence body, Choice... choices) {
        // Choices are converted one for one and keep the order they were given in.
        Look.Choice[] out = new Look.Choice[choices.length];
        for (int i = 0; i < choices.length; i++) {
            out[i] = new Look.Choice(choices[i].label, choices[i].main, choices[i].action);
        }
        return Look.notice(from, title, body, out);
    }

    public static boolean hasAccess(Context context) {
        // From API 30 access means all-files access granted in system settings; below that it
        // means the read-storage runtime permission.
        if (Build.VERSION.SDK_INT >= 30) {
            return Environment.isExternalStorageManager();
        }
        return context.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestAccess(Activity from) {
        // Below API 30 the permission dialog is shown and its answer comes back under
        // ACCESS_REQUEST. From API 30 the user goes to a settings screen, which returns no result,
        // so hasAccess tells afterwards whether access was granted.
        if (Build.VERSION.SDK_INT < 30) {
            from.requestPermissions(
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, ACCESS_REQUEST);
            return;
        }
        try {
            from.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + from.getPackageName())));
        } catch (ActivityNotFoundException missing) {

            // No activity handles the per-app settings screen, so this falls back to the general
            // list of apps for all-files access.
            from.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
    }

    public static void ensureHome(Context context) {
        AppHome.ensure(context);
    }

    private static File savedFile(Context context) {
        return new File(AppHome.home(context), "game_folder.txt");
    }

    public static File savedFolder(Context context) {
        String saved = AppHome.read(savedFile(context));
        // Empty stored text means no folder has been saved, and gives null.
        return saved.isEmpty() ? null : new File(saved);
    }

    /**
     * A failed first write gets one retry after AppHome.ensure; a second failure returns false and
     * leaves the marker file below in place.
     */
    public static boolean saveFolder(Context context, File folder) {
        try {
            AppHome.write(savedFile(context), folder.getAbsolutePath());
        } catch (Exception first) {
            AppHome.ensure(context);
            try {
                AppHome.write(savedFile(context), folder.getAbsolutePath());
            } catch (Exception stillNo) {
                return false;
            }
        }

        // game_folder_bad.txt is removed only after the new path is stored.
        new File(AppHome.home(context), "game_folder_bad.txt").delete();
        return true;
    }

    public static Dialog chooseFolder(final Activity from, String question, String keep,
                                      String another, final FolderUse use) {
        // Each folder is tested with holdsDump, and the button text follows the result: keep when
        // it holds a dump, another when it does not. The chosen folder goes to use.folder.
        return FolderBrowser.open(from, null, question,
                HeavenfallScreens::holdsDump,
                (folder, fits) -> fits ? keep : another,
                use::folder, null, false);
    }

    /**
     * Only files directly in the folder count, not subfolders. Names are lowercased with
     * Locale.ROOT, so "GAME.CIA" matches. A folder that cannot be listed gives null and returns
     * false.
     */
    static boolean holdsDump(File folder) {
        File[] files = folder.listFiles(File::isFile);
        if (files == null) {
            return false;
        }
        for (File f : files) {
            String n = f.getName().toLowerCase(Locale.ROOT);
            if (n.endsWith(".3ds") || n.endsWith(".cci") || n.endsWith(".cxi") || n.endsWith(".cia")) {
                return true;
            }
        }
        return false;
    }

    /**
     * version is -1 unless the full parser found a CIA.
     */
    public static final class DumpFacts {
        public final long titleId;
        public final boolean encrypted;
        public final int version;

        DumpFacts(long titleId, boolean encrypted, int version) {
            this.titleId = titleId;
            this.encrypted = encrypted;
            this.version = version;
        }
    }

    /**
     * The full parser runs first, and if it reports a Dump.Problem, encryptedCia reads the same
     * open file. Null means the file could not be opened or read, or neither way recognised it. A
     * short file ends in an EOFException, which is an IOException, so it also gives null.
     */
    public static DumpFacts readDump(File dump) {
        try (RandomAccessFile dumpFile = new RandomAccessFile(dump, "r")) {
            try {
                Dump.Ncch game = new Dump(false).find(dumpFile);
                return new DumpFacts(game.programId, !game.noCrypto,
                        game.cia ? game.ciaVersion : -1);
            } catch (Dump.Problem unpackable) {

            }
            return encryptedCia(dumpFile);
        } catch (IOException stillUnreadable) {
            return null;
        }
    }

    /**
     * Little-endian: the byte at index at is the lowest, so bytes 20 20 00 00 give 0x2020. Masking
     * with 0xFFL stops negative bytes from sign-extending.
     */
    private static long le32(byte[] b, int at) {
        return (b[at] & 0xFFL) | (b[at + 1] & 0xFFL) << 8 | (b[at + 2] & 0xFFL) << 16
                | (b[at + 3] & 0xFFL) << 24;
    }

    /**
     * Big-endian: bytes 00 01 00 04 give 0x010004.
     */
    private static long be32(byte[] b, int at) {
        return (b[at] & 0xFFL) << 24 | (b[at + 1] & 0xFFL) << 16 | (b[at + 2] & 0xFFL) << 8
                | (b[at + 3] & 0xFFL);
    }

    private static int be16(byte[] b, int at) {
        return (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF);
    }

    /**
     * Rounds up to the next multiple of 64, for example 8224 (0x2020) becomes 8256 (0x2040). A
     * value already on a multiple stays as it is.
     */
    private static long align(long at) {
        return (at + 63) / 64 * 64;
    }

    /**
     * Reports facts only for a CIA whose first matching content record is flagged. Every other
     * outcome, including an unflagged record, gives null, so a non-null result always has
     * encrypted set to true.
     */
    private static DumpFacts encryptedCia(RandomAccessFile file) throws IOException {
        byte[] head = new byte[24];
        file.seek(0);
        file.readFully(head);

        // The first word must be 0x2020. The same value, aligned, is where the cert section
        // starts.
        if (le32(head, 0) != 0x2020L) {
            return null;
        }
        // Each section starts at the aligned end of the one before it. cert is at align(0x2020) =
        // 0x2040, ticket is at align(cert + word 8), and tmd is at align(ticket + word 12). The
        // tmd size is word 16.
        long cert = align(le32(head, 0));
        long ticket = align(cert + le32(head, 8));
        long tmd = align(ticket + le32(head, 12));
        long tmdSize = le32(head, 16);
        // The tmd size must lie between 1024 and 131072 bytes and end inside the file before it is
        // read into memory. This also keeps the int cast below from overflowing.
        if (tmdSize < 1024 || tmdSize > (1 << 17) || tmd + tmdSize > file.length()) {
            return null;
        }
        byte[] tmdData = new byte[(int) tmdSize];
        file.seek(tmd);
        file.readFully(tmdData);

        int base;
        // The leading big-endian word picks the offset where the fields start; any value not
        // listed returns null.
        switch ((int) be32(tmdData, 0)) {
            case 0x010000:
            case 0x010003:
                base = 0x23c;
                break;
            case 0x010001:
            case 0x010004:
                base = 0x13c;
                break;
            case 0x010002:
            case 0x010005:
                base = 0x7c;
                break;
            default:

                return null;
        }
        // Records start 2504 bytes after base; a tmd shorter than that returns null.
        int entries = base + 2504;
        if (entries > tmdData.length) {
            return null;
        }
        // The title id joins two big-endian words, high word first.
        long title = (be32(tmdData, base + 0x50) << 32) | be32(tmdData, base + 0x54);
        int version = be16(tmdData, base + 0xa0);
        int count = be16(tmdData, base + 0xa2);
        // Records are 0x30 bytes apart, and one that reaches past the data returns null instead of
        // reading out of bounds. Only the first record whose field at offset 4 is zero is checked,
        // and bit 0 of its flags decides. A count of 0 or no such record returns null.
        for (int i = 0; i < count; i++) {
            int record = entries + 0x30 * i;
            if (record + 16 > tmdData.length) {
                return null;
            }

            if (be16(tmdData, record + 4) == 0) {
                int flags = be16(tmdData, record + 6);
                return (flags & 0x0001) != 0 ? new DumpFacts(title, true, version) : null;
            }
        }
        return null;
    }

    /**
     * Returns null when the game code is ready, or the Dump.Problem message when it is not. The
     * work is skipped when files/game has code.bin and its source.txt exactly equals the recipe of
     * both absolute paths. The same dumps reached by a different path therefore prepare again. An
     * error while reading the recipe falls through to preparing again.
     */
    public static String prepareGame(Context context, File base, File update) {
        File game = new File(context.getFilesDir(), "game");

        String recipe = "base=" + base.getAbsolutePath()
                + "\nupdate=" + update.getAbsolutePath() + "\n";
        try {
            File done = new File(game, "source.txt");
            if (done.isFile()
                    && new File(game, "code.bin").isFile()
                    && recipe.equals(new String(
                    Files.readAllBytes(done.toPath()), StandardCharsets.UTF_8))) {
                return null;
            }
        } catch (IOException unknown) {

        }
        try {
            new Dump(Look.es()).prepare(base, update, game);
            return null;
        } catch (Dump.Problem problem) {
            return problem.getMessage();
        }
    }

    public static Intent playIntent(Context context) {
        return new Intent(context, GameFolderActivity.class);
    }

    public static Intent optionsIntent(Context context) {
        return new Intent(context, OptionsActivity.class);
    }

    /**
     * Puts page and startRow in as the "options_page" and "options_row" extras, exactly as given.
     */
    public static Intent optionsIntent(Context context, String page, String startRow) {
        return optionsIntent(context)
                .putExtra("options_page", page)
                .putExtra("options_row", startRow);
    }

    /**
     * Same as openOptionsInGame but opens at a page and row; returns false when the native method
     * is not linked.
     */
    public static boolean openOptionsInGameAt(String page, String startRow) {
        try {
            GameActivity.nativeOpenOptionsAt(page, startRow);
            return true;
        } catch (UnsatisfiedLinkError notLinked) {

            return false;
        }
    }

    public static Intent licensesIntent(Context context) {
        return new Intent(context, LicensesActivity.class);
    }

    public static Intent saveImportIntent(Context context) {
        return new Intent(context, SaveActivity.class);
    }

    /**
     * Differs from saveImportIntent only by the boolean extra "export" set to true.
     */
    public static Intent saveExportIntent(Context context) {
        return new Intent(context, SaveActivity.class)
                .putExtra("export", true);
    }

    public static Intent saveFolderIntent(Context context) {
        return new Intent(context, SaveFolderActivity.class);
    }

    public static Intent eventQuestsIntent(Context context) {
        return new Intent(context, ExtraImportActivity.class);
    }

    public static boolean undoImportAvailable(Context context) {
        // True when SaveTransfer finds an undo copy in the backups folder.
        return SaveTransfer.undoCopy(SaveFolder.backups(context)) != null;
    }

    public static File updateBackupsFolder(Context context) {
        return new File(SaveFolder.backups(context), "update");
    }

    public static boolean copySaveForUpdate(Context context, File into) throws IOException {
        // Copies the active save into the given folder; an IOException goes to the caller.
        return SaveFolder.copySaveInto(SaveFolder.active(context), into);
    }

    public static String undoImport(Activity from) {
        return SaveActivity.stageUndo(from);
    }

    public static File appSettingsFile(Context context) {
        return new File(AppHome.home(context), IniText.FILE);
    }

    public static File homeRequestFile(Context context) {
        return new File(AppHome.home(context), HomeRequest.FILE);
    }

    public static boolean writeText(File file, String text) {
        return AppHome.writeText(file, text);
    }

    public static String readText(File file) {
        return AppHome.read(file);
    }

    public static Intent logShareIntent(Context context) {
        return new Intent(context, LogShareActivity.class);
    }

    public interface FolderUse {
        void folder(File folder);
    }
}
