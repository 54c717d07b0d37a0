/*
 * Exports the app's profile to a zip document the player creates, or, with the "import" extra,
 * unpacks a chosen zip into the app home. Which entries belong is decided by inProfile together
 * with AppHome's owned and skipped rules: top-level files unless skipped, and whole folders only
 * when owned. exportTo walks those entries recursively through add, writing one zip entry per file
 * under its slash-joined relative path. importFrom reads entries back and copies each accepted one
 * to the same path under the home. Both return a file count, which the status then shows.
 */
package com.fenterix.port;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * El perfil de la app: sus carpetas propias (user, save_import, save_backups) y sus ajustes,
 * exportados a un .zip que nombra el jugador, o importados de uno (extra "import").
 */
public class ProfileZipActivity extends Activity {
    private static final int PICK = 1;
    private boolean importing;
    private TextView status;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        boolean es = Look.es();
        // Read once here; onActivityResult uses the same field to decide which way the chosen
        // document goes.
        importing = getIntent().getBooleanExtra("import", false);
        status = Look.task(this, importing ? (es ? "IMPORTAR PERFIL" : "IMPORT PROFILE")
                : (es ? "EXPORTAR PERFIL" : "EXPORT PROFILE"), importing
                ? (es ? "Elige el .zip de un perfil. Sus archivos reemplazan a los de la app."
                      : "Choose a profile's .zip. Its files replace the app's.")
                : (es ? "Guarda tus ajustes, mods y partidas en un .zip." : "Saves your settings, mods and saves in a .zip."),
                es ? "Elegir" : "Choose", v -> startActivityForResult(importing
                ? new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
                : new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
                        .putExtra(Intent.EXTRA_TITLE, "mh4u-profile-"
                                + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".zip"), PICK));
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // A cancelled picker, or a result with no document URI, does nothing.
        if (code != PICK || result != RESULT_OK || data == null || data.getData() == null) return;
        boolean es = Look.es();
        try {
            int files;
            if (importing) {
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    files = importFrom(in, AppHome.home(this));
                }
            } else {
                try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                    files = exportTo(AppHome.home(this), out);
                }
            }
            // Only an import that copied nothing passes a message for that case; for any export,
            // and for an import that copied files, just the file count is given.
            Look.say(status, importing && files == 0 ? (es ? "No se pudo copiar nada." : "Nothing could be copied.") : null,
                    es ? files + " archivo(s)." : files + " file(s).");
        } catch (IOException | RuntimeException e) {
            Look.say(status, String.valueOf(e.getMessage()), null);
        }
    }

    /** Whether a path inside the home belongs to the profile: an owned folder's, or a top file. */
    static boolean inProfile(String path) {
        // Example: "user/mods/a.pak" has three parts and is kept only if "user" is owned;
        // "notes.txt" is one part and is kept unless skipped; "user/../x", "./x", "/x" and "a//b"
        // each hold a "..", "." or empty part and are refused. split drops trailing empty parts,
        // so "user/" reads as the single name "user".
        String[] parts = path.split("/");
        for (String part : parts) if (part.isEmpty() || part.equals("..") || part.equals(".")) return false;
        return parts.length == 1 ? !AppHome.skipped(parts[0]) : AppHome.owned(parts[0]);
    }

    /** Zips the profile of {@code home}; the files written. */
    static int exportTo(File home, OutputStream out) throws IOException {
        int files = 0;
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            File[] top = home.listFiles();
            if (top != null) {
                for (File f : top) {
                    // A folder is taken whole only when AppHome.owned accepts its name; its
                    // contents are not checked again by inProfile.
                    if (f.isFile() ? inProfile(f.getName()) : AppHome.owned(f.getName())) {
                        files += add(zip, f, f.getName());
                    }
                }
            }
        }
        return files;
    }

    private static int add(ZipOutputStream zip, File file, String path) throws IOException {
        if (file.isDirectory()) {
            int files = 0;
            File[] children = file.listFiles();
            // Each level adds "/" and the child's name, giving the same relative form inProfile
            // checks on import. A folder without files writes no entry, so empty folders are not
            // kept, and a folder that can't be listed counts 0.
            if (children != null) for (File c : children) files += add(zip, c, path + "/" + c.getName());
            return files;
        }
        zip.putNextEntry(new ZipEntry(path));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) zip.write(buffer, 0, n);
        }
        zip.closeEntry();
        return 1;
    }

    /** Unzips a profile into {@code home}; entries outside the profile are left out. */
    static int importFrom(InputStream in, File home) throws IOException {
        int files = 0;
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.isDirectory() || !inProfile(entry.getName())) continue;
                // The ZipInputStream itself is the source; its reads end at the current entry's
                // end, and getNextEntry then moves on.
                ImportActivity.copy(zip, new File(home, entry.getName()));
                // Only written entries are counted; directory entries and refused paths add
                // nothing.
                files++;
            }
        }
        return files;
    }
}
