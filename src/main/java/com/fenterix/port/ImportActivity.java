package com.fenterix.port;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.TextView;

import io.github.ixvovio.heavenfall.LauncherMod;
import io.github.ixvovio.heavenfall.ModOrder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Importa al juego lo que elige el jugador (extra "kind"): 0 trucos (un .txt), 1 un mod en .zip,
 * 2 la carpeta de un mod. Todo va a la carpeta user de la app, donde el juego lo lee; los mods,
 * a load/mods junto a los que copia la carpeta del juego.
 */
public class ImportActivity extends Activity {
    static final int CHEATS = 0, MOD_ZIP = 1, MOD_FOLDER = 2;
    private static final int PICK = 1;
    /** The cheats file the game reads, by its title. */
    static final String CHEATS_FILE = "cheats/0004000000126300.txt";

    private boolean es;
    private int kind;
    private TextView status;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        es = Look.es();
        kind = getIntent().getIntExtra("kind", CHEATS);
        status = Look.task(this, kind == CHEATS ? (es ? "IMPORTAR TRUCOS" : "IMPORT CHEATS")
                : (es ? "IMPORTAR UN MOD" : "IMPORT A MOD"), kind == CHEATS
                ? (es ? "Elige el archivo de trucos (.txt)." : "Choose the cheats file (.txt).")
                : kind == MOD_ZIP ? (es ? "Elige el mod en .zip. Un mod que cambia el código no se importa."
                        : "Choose the mod's .zip. A mod that changes the code is not imported.")
                : (es ? "Elige la carpeta del mod. Un mod que cambia el código no se importa."
                        : "Choose the mod's folder. A mod that changes the code is not imported."),
                es ? "Elegir" : "Choose", v -> choose());
    }

    private void choose() {
        if (kind != MOD_FOLDER) {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(kind == CHEATS ? "text/*" : "application/zip"), PICK);
        } else if (!HeavenfallScreens.hasAccess(this)) {
            HeavenfallScreens.requestAccess(this);
        } else {
            FolderBrowser.open(this, null, es ? "LA CARPETA DEL MOD" : "THE MOD'S FOLDER", File::isDirectory,
                    (f, ok) -> f.getName(), f -> show(importFolder(this, f)), null, false);
        }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code != PICK || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            show(kind == CHEATS ? importCheats(this, in) : importZip(this, in, nameOf(this, uri)));
        } catch (IOException e) {
            show(e.getMessage());
        }
    }

    private void show(String problem) {
        Look.say(status, problem, es ? "Importado: el juego lo usa al abrirse." : "Imported: the game uses it when it opens.");
    }

    private static File mods(Context context) {
        return LauncherMod.modsFolder(AppHome.home(context));
    }

    static String importCheats(Context context, InputStream in) throws IOException {
        copy(in, new File(LauncherMod.userFolder(AppHome.home(context)), CHEATS_FILE));
        return null;
    }

    /** A mod folder copied into load/mods under its name; null, or why not. */
    static String importFolder(Context context, File folder) {
        String refused = refusal(folder.getName(), folder);
        if (refused != null) return refused;
        try {
            SaveFolder.copyTree(folder, new File(mods(context), folder.getName()));
            return null;
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    /** A mod's zip unpacked into load/mods under the zip's name; null, or why not. */
    static String importZip(Context context, InputStream zip, String zipName) throws IOException {
        String name = zipName.replaceFirst("(?i)\\.zip$", "");
        String refused = refusal(name, null);
        if (refused != null) return refused;
        return unpack(zip, mods(context), name, mod -> {
            String[] inside = mod.list();
            return inside == null || inside.length == 0
                    ? (Look.es() ? "El .zip está vacío." : "The .zip is empty.") : refusal(name, mod);
        });
    }

    /**
     * Unpacks a zip into {@code parent}/{@code name} through a folder of its own, kept only when
     * {@code refusal} finds nothing against what it holds; null, or the refusal.
     */
    static String unpack(InputStream zip, File parent, String name, Function<File, String> refusal)
            throws IOException {
        File temp = new File(parent, ".import-" + name);
        BuilderTools.deleteTree(temp);
        try {
            unzip(zip, temp);
            String refused = refusal.apply(temp);
            if (refused != null) return refused;
            File target = new File(parent, name);
            BuilderTools.deleteTree(target);
            if (!temp.renameTo(target)) throw new IOException("can't name " + target);
            return null;
        } finally {
            BuilderTools.deleteTree(temp);
        }
    }

    /** Why a mod can't come in: a name the launcher keeps, or code (the launcher's mod is the only code mod). */
    private static String refusal(String name, File mod) {
        boolean es = Look.es();
        if (!SaveFolder.valid(name) || LauncherMod.isReserved(name)) {
            return es ? "Ese nombre de mod no se puede usar." : "That mod name can't be used.";
        }
        if (mod != null && LauncherMod.carriesCode(mod)) {
            return es ? "Ese mod cambia el código del juego: no se importa." : "That mod changes the game's code: it is not imported.";
        }
        return null;
    }

    /** Unpacks a zip into {@code into}, refusing names that leave it; the files written. */
    static int unzip(InputStream in, File into) throws IOException {
        int files = 0;
        String root = into.getCanonicalPath() + File.separator;
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File target = new File(into, entry.getName());
                if (!target.getCanonicalPath().startsWith(root)) throw new IOException("a bad name in the zip: " + entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    copy(zip, target);
                    files++;
                }
            }
        }
        return files;
    }

    /** Writes the stream to a file, making its folder; the stream stays open. */
    static void copy(InputStream in, File target) throws IOException {
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("no folder " + parent);
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
    }

    /** The name a picked document shows, or its last path part. */
    static String nameOf(Context context, Uri uri) {
        try (Cursor c = context.getContentResolver().query(uri,
                new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (RuntimeException ignored) {
            // falls back to the path
        }
        return String.valueOf(uri.getLastPathSegment());
    }

    /** Adds the mod to the mods' load order switched off. */
    static void keepOff(File root, String name) throws IOException {
        ModOrder.keepOff(root, name, true);
    }
}
