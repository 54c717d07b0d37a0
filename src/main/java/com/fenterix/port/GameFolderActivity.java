/*
 * Picks, checks and records the folder that holds the decrypted game, its update and the native
 * code library, then opens the game. On a normal start, onCreate runs startReady on a worker
 * thread, which checks the saved path, storage access, the prepared copy, the library id and the
 * start gate; if all of these pass it syncs mods, writes launch.txt and continues to the game,
 * otherwise it shows the chooser screen. A folder picked in FolderBrowser or in the system picker
 * goes to verify. verify classifies the files, checks the library, asks the start gate, then has
 * Dump prepare the copy in files/game, copies folder/mods into user/load/mods, writes launch.txt
 * and saves the path through accept. The views status, pick and buildHere exist only after build()
 * runs, so verify and askAccess must only run once the screen has been built.
 */
package com.fenterix.port;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.github.ixvovio.heavenfall.LauncherMod;
import io.github.ixvovio.heavenfall.Records;
import io.github.ixvovio.heavenfall.StartCheck;
import io.github.ixvovio.heavenfall.app.StartGate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Elige dónde está la copia descifrada del juego: la carpeta que tiene el
 * juego y la actualización 1.3.0, la comprueba y la anota. Cada vez que queda
 * elegida se renueva la copia de los mods de esa carpeta (carpeta/mods) en el
 * cargador de la app.
 */
public class GameFolderActivity extends Activity {
    /**
     * Message line under the page. It stays null until build() runs, and proceed() uses that to
     * tell whether any screen has been shown yet.
     */
    private TextView status;
    private Button pick;
    /**
     * Visible only while buildFolder is set; it starts BuilderActivity for that folder.
     */
    private Button buildHere;
    /**
     * Folder from the last verify that held both the game and the update but failed a later check;
     * null hides the build button and stops onResume from re-checking.
     */
    private File buildFolder;

    /**
     * Request codes for startActivityForResult and requestPermissions: PICK is the system tree
     * picker, READ is the legacy storage permission, and BUILD is BuilderActivity.
     */
    private static final int PICK = 1;
    private static final int READ = 2;
    private static final int BUILD = 3;
    /**
     * True when the default locale's language is Spanish; every user-facing message below picks
     * its text from this flag.
     */
    private boolean es;
    /**
     * The started value of the last BuilderService job already acted on, so that a finished build
     * triggers a re-check only once.
     */
    private long builtSeen;
    /**
     * Set from the EXTRA_CHANGE intent extra. When true the screen is always shown, and a
     * successful check only saves the folder instead of entering the game.
     */
    private boolean change;
    /**
     * Written on the "app-home" worker thread by startReady and read in the runOnUiThread
     * callback, hence volatile.
     */
    private volatile StartCheck.Problem refused;
    /**
     * Set when Android 11+ settings were opened for all-files access; onResume then opens the
     * browser once access is granted.
     */
    private boolean waitingAccess;
    /**
     * Created in onCreate before anything calls contents or verify, both of which depend on it.
     */
    private Dump dump;

    /**
     * Default title folder name for mods, also printed in the tree on screen; modTitle falls back
     * to it when the prepared copy gives no usable id.
     */
    private static final String MOD_TITLE = "0004000000126300";

    /**
     * Layout of the app's files: game_folder.txt holds the chosen path, and the mere presence of
     * game_folder_bad.txt blocks the automatic start. The prepared copy lives in the private
     * files/game folder, while the user data lives under home.
     */
    private File home() { return AppHome.home(this); }
    private File savedFile() { return new File(home(), "game_folder.txt"); }
    private File rejectedFile() { return new File(home(), "game_folder_bad.txt"); }
    private File gameDir() { return new File(getFilesDir(), "game"); }
    private File userDir() { return new File(home(), "user"); }

    /**
     * Reads the saved path with a single read of up to 4096 bytes and trims it. A missing file, a
     * read error or empty text all give null.
     */
    private File saved() {
        try (FileInputStream in = new FileInputStream(savedFile())) {
            byte[] buf = new byte[4096];
            int len = in.read(buf);
            String path = len > 0 ? new String(buf, 0, len, StandardCharsets.UTF_8).trim() : "";
            return path.isEmpty() ? null : new File(path);
        } catch (Exception e) {
            return null;
        }
    }

    /** El juego, la actualización y la librería de código que se usarán; los que falten quedan en null. */
    private File[] contents(File folder) {
        File[] found = new File[3]; // [0] juego, [1] actualización, [2] librería
        // Only regular files are looked at; a null or unlistable folder returns the array with all
        // three slots still null.
        File[] files = folder == null ? null
                : folder.listFiles((dir, name) -> new File(dir, name).isFile());
        if (files == null) {
            return found;
        }
        // Keeps the first match for each slot; later files of the same kind are ignored.
        for (File f : files) {
            String name = f.getName().toLowerCase(Locale.ROOT);
            // Any .so other than one ending in _native.so is ignored outright.
            if (name.endsWith(".so") && !name.endsWith("_native.so")) {
                continue;
            }
            // The library slot takes a file named exactly LIBRARY, or the first other *_native.so
            // while the slot is still empty. An exact LIBRARY name therefore replaces an earlier
            // *_native.so. A second *_native.so fails the image-extension test below and is
            // skipped.
            if (!name.equals(LIBRARY) && (!name.endsWith("_native.so") || found[2] != null)) {
                if (!(name.endsWith(".3ds") || name.endsWith(".cci")
                        || name.endsWith(".cxi") || name.endsWith(".cia"))) {
                    continue;
                }
                // The extension only makes a file a candidate; Dump decides from its content
                // whether it is the game, the update or neither, and any other answer leaves both
                // slots untouched.
                String type = dump.describe(f);
                if ("game".equals(type) && found[0] == null) {
                    found[0] = f;
                } else if ("update".equals(type) && found[1] == null) {
                    found[1] = f;
                }
            } else {
                found[2] = f;
            }
        }
        // La librería que cuenta es la que está en la carpeta privada de la app.
        File bundled = new File(getFilesDir(), LIBRARY);
        // The one in the app's files folder wins; without it, the one the loop found in the folder,
        // or null when neither is there.
        found[2] = bundled.isFile() ? bundled : found[2];
        // Slot 2 may point into the app's private files folder, not into the chosen folder.
        return found;
    }

    /** El rc_library_id que trae esta app (assets/code_library_id.txt). */
    private String wantedId() { return wantedId(this); }

    /**
     * Reads at most 64 bytes from the asset and trims them. A missing asset gives "", and an empty
     * id switches off the version check in libraryVersionProblem.
     */
    static String wantedId(Context context) {
        try (InputStream in = context.getAssets().open("code_library_id.txt")) {
            byte[] buf = new byte[64];
            int len = in.read(buf);
            return len > 0 ? new String(buf, 0, len, StandardCharsets.UTF_8).trim() : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * LIBRARY is the file name searched for in the chosen folder and in the files folder; ID is
     * its companion id file.
     */
    static final String LIBRARY = "libmh4u_code_native.so";
    static final String ID = "libmh4u_code_native.id";
    /**
     * File in the mods target listing mods that were added switched off by the deeper search.
     */
    static final String FOUND_OFF = ".found_off";

    /** Identificador de la librería según el archivo .id que tiene al lado. */
    private static String idBeside(File library) {
        // Replaces the last extension with .id, so libmh4u_code_native.so looks for
        // libmh4u_code_native.id in the same folder. A name with no dot, or whose only dot comes
        // first, gets .id appended to the whole name.
        String name = library.getName();
        int dot = name.lastIndexOf('.');
        File marker = new File(library.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + ".id");
        try (FileInputStream in = new FileInputStream(marker)) {
            byte[] buf = new byte[64];
            int len = in.read(buf);
            return len > 0 ? new String(buf, 0, len, StandardCharsets.UTF_8).trim() : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** El rc_library_id que la propia .so lleva dentro: se busca el símbolo en
     *  la tabla dinámica y se lee la cadena a la que apunta. Vacío si no está.
     */
    static String idInside(File library) {
        // Parses the file as a 64-bit little-endian ELF. Any read error is logged, and every
        // failure path gives "".
        try (RandomAccessFile in = new RandomAccessFile(library, "r")) {
            byte[] elf = new byte[64];
            in.readFully(elf);
            // Checks e_ident: the magic bytes, class 2 for 64-bit and data 1 for little-endian.
            // le() decodes little-endian only, so other layouts are refused.
            if (elf[0] != 0x7F || elf[1] != 'E' || elf[2] != 'L' || elf[3] != 'F' || elf[4] != 2 || elf[5] != 1) {
                return "";
            }
            // ELF64 header fields: e_shoff at 40, e_shentsize at 58 and e_shnum at 60.
            long shoff = le(elf, 40, 8);
            int shentsize = (int) le(elf, 58, 2);
            int shnum = (int) le(elf, 60, 2);
            // Refuses a zero offset, entries smaller than an ELF64 section header (64 bytes) and
            // more than 4096 sections, before the section table is allocated.
            if (shoff <= 0 || shentsize < 64 || shnum <= 0 || shnum > 4096) {
                return "";
            }
            byte[] sections = new byte[shentsize * shnum];
            in.seek(shoff);
            in.readFully(sections);
            for (int i = 0; i < shnum; i++) {
                int offset = i * shentsize;
                // sh_type is at offset 4 of each section header. Only the first dynamic symbol
                // table is searched, because both outcomes below return.
                if (le(sections, offset + 4, 4) != 11) { // SHT_DYNSYM
                    continue;
                }
                // sh_offset at 24, sh_size at 32 and sh_link at 40; for a symbol table, the link
                // is the index of the string table that holds the symbol names.
                long symOff = le(sections, offset + 24, 8);
                long symSize = le(sections, offset + 32, 8);
                int link = (int) le(sections, offset + 40, 4);
                // 8 << 20 is 8 MiB, the cap on symbol and string table sizes before their buffers
                // are allocated.
                if (link >= shnum || symSize > 8 << 20) {
                    return "";
                }
                int strOffset = link * shentsize;
                long strOff = le(sections, strOffset + 24, 8);
                long strSize = le(sections, strOffset + 32, 8);
                if (strSize > 8 << 20) {
                    return "";
                }
                byte[] symtab = new byte[(int) symSize];
                byte[] strtab = new byte[(int) strSize];
                in.seek(symOff);
                in.readFully(symtab);
                in.seek(strOff);
                in.readFully(strtab);
                byte[] marker = "rc_library_id".getBytes(StandardCharsets.US_ASCII);
                // ELF64 symbols are 24 bytes each: st_name at 0 (4 bytes), st_shndx at 6 (2 bytes)
                // and st_value at 8 (8 bytes).
                for (int s = 0; s + 24 <= symtab.length; s += 24) {
                    int nameOff = (int) le(symtab, s, 4);
                    int shndx = (int) le(symtab, s + 6, 2);
                    // The name must be exactly "rc_library_id": the byte right after its 13
                    // characters must be the terminating zero and must fall inside the string
                    // table. Offset 0 is the empty name.
                    if (nameOff <= 0 || nameOff + marker.length >= strtab.length
                            || strtab[nameOff + marker.length] != 0) {
                        continue;
                    }
                    boolean match = true;
                    for (int k = 0; k < marker.length && match; k++) {
                        match = strtab[nameOff + k] == marker[k];
                    }
                    // Index 0 marks an undefined symbol; it and any index at or past shnum,
                    // including the reserved high values, are skipped.
                    if (!match || shndx <= 0 || shndx >= shnum) {
                        continue;
                    }
                    // Turns the symbol's address into a file offset through the section that holds
                    // it. For example, a section at address 0x2000 stored at file offset 0x1000
                    // with a symbol value of 0x2010 gives a read at 0x1010.
                    int section = shndx * shentsize;
                    long value = le(symtab, s + 8, 8);
                    long vaddr = le(sections, section + 16, 8);
                    long fileOff = le(sections, section + 24, 8);
                    byte[] buf = new byte[64];
                    in.seek(fileOff + (value - vaddr));
                    // Reads up to 64 bytes and stops at the first zero byte, so ids longer than 64
                    // characters come back cut off.
                    int len = in.read(buf);
                    int end = 0;
                    while (end < len && buf[end] != 0) {
                        end++;
                    }
                    return new String(buf, 0, end, StandardCharsets.US_ASCII).trim();
                }
                // The dynamic symbol table had no matching symbol.
                return "";
            }
        } catch (Exception e) {
            Log.w("MH4U", "code library id: " + e);
        }
        return "";
    }

    /**
     * Builds an unsigned little-endian value from size bytes, starting with the highest byte. For
     * example, bytes 34 12 with size 2 give 0x1234. With size 8 a set top bit makes the long
     * negative.
     */
    private static long le(byte[] data, int offset, int size) {
        long value = 0;
        for (int i = size - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    /** El motivo por el que esta libmh4u_code_native.so no sirve, o null si sirve. */
    private String libraryVersionProblem(File library) {
        // With no wanted id there is nothing to compare, so any library passes. Callers pass null
        // when no library was found.
        String wanted = wantedId();
        if (wanted.isEmpty() || library == null) {
            return null; // sin id que comparar
        }
        String beside = idBeside(library);
        String inside = idInside(library);
        // A conflict counts only when both ids are present; if one of them is missing, the other
        // one is used below.
        if (!inside.isEmpty() && !beside.isEmpty() && !inside.equals(beside)) {
            Log.w("MH4U", "code library " + library
                    + ": id '" + inside + "' inside, '" + beside + "' in its .id file");
            return es
                    ? "La libmh4u_code_native.so y el libmh4u_code_native.id que tiene al lado son de armados distintos"
                      + " (copiados de dos lugares). Copia juntos los dos archivos de un mismo armado, hechos con la"
                      + " herramienta de esta versión, y no uses una librería que hizo otra persona."
                    : "The libmh4u_code_native.so and the libmh4u_code_native.id beside it come from different builds"
                      + " (copied from two places). Copy both files of the same build together, made with this version's"
                      + " tool, and don't use a library someone else made.";
        }
        // El id de dentro manda; sin él vale el del .id de al lado.
        String declared = inside.isEmpty() ? beside : inside;
        // For example, with nothing inside, "abc" in the .id file and "abc" wanted, declared is
        // "abc" and the library passes.
        if (wanted.equals(declared)) {
            return null;
        }
        Log.w("MH4U", "code library " + library
                + ": id '" + declared + "', this app wants '" + wanted + "'");
        // declared is empty only when neither the embedded symbol nor the .id file gave an id.
        return declared.isEmpty()
                ? es
                  ? "Esta libmh4u_code_native.so no trae al lado su libmh4u_code_native.id: se hizo con una versión anterior de la herramienta."
                    + " Créala de nuevo con la herramienta de esta versión y copia las dos a la carpeta."
                  : "This libmh4u_code_native.so has no libmh4u_code_native.id beside it: it was made with an older version of the tool."
                    + " Make it again with this version's tool and copy both files to the folder."
                : es
                  ? "Esta libmh4u_code_native.so es de otra versión de la app. Créala de nuevo con la herramienta de esta versión"
                    + " y copia las dos (libmh4u_code_native.so y libmh4u_code_native.id) a la carpeta."
                  : "This libmh4u_code_native.so is from another version of the app. Make it again with this version's"
                    + " tool and copy both files (libmh4u_code_native.so and libmh4u_code_native.id) to the folder.";
    }

    /** Comprobación rápida en cada arranque: la carpeta guardada sigue ahí, la
     *  copia descifrada existe, sus orígenes se pueden leer y hay librería.
     */
    private boolean ready(File folder) {
        // Requires the saved folder to still be a directory and the prepared copy in files/game to
        // contain both source.txt and code.bin.
        if (folder == null || !folder.isDirectory()
                || !new File(gameDir(), "source.txt").exists()
                || !new File(gameDir(), "code.bin").exists()) {
            return false;
        }
        // Cada línea nombre=ruta de source.txt es un archivo de origen que
        // tiene que seguir pudiéndose leer.
        try {
            // Lines with no '=', or with '=' as their first character, are ignored. The path after
            // '=' is trimmed, which also drops a trailing carriage return.
            String[] lines = new String(java.nio.file.Files.readAllBytes(
                    new File(gameDir(), "source.txt").toPath()), StandardCharsets.UTF_8).split("\n");
            for (String line : lines) {
                int equal = line.indexOf('=');
                if (equal > 0 && !new File(line.substring(equal + 1).trim()).canRead()) {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
        // Only checks that a library exists, either bundled or in the folder; its id is checked
        // separately by startReady and verify.
        if (contents(folder)[2] == null) {
            return false;
        }
        return true;
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Setup runs before anything else: diagnostics, the game category hint, the language flag,
        // Dump and the change flag. Both branches below depend on them.
        Diag.install(this);
        declareGame();
        es = "es".equals(Locale.getDefault().getLanguage());
        dump = new Dump(es);
        change = getIntent().getBooleanExtra(EXTRA_CHANGE, false);

        if (change) {
            look(); // elegir de nuevo: siempre se enseña la pantalla
            return;
        }
        // Solo un fondo mientras la preparación y la comprobación van en un
        // hilo aparte; luego se entra al juego o se enseña la pantalla.
        View bare = new View(this);
        bare.setBackgroundColor(Look.WINE);
        setContentView(bare);
        // The home folder setup and the file checks do disk work, so they run off the UI thread
        // while a plain background is shown.
        new Thread(() -> {
            AppHome.ensure(this);
            final boolean stored = startReady();
            runOnUiThread(() -> {
                // The activity may have been closed while the thread ran; no UI is touched in that
                // case.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // A start-gate refusal wins, and refused is only set after all the file checks
                // have passed.
                if (refused != null) {
                    StartGate.refuse(this, refused);
                } else if (stored) {
                    proceed();
                } else {
                    look();
                }
            });
        }, "app-home").start();
    }

    /** ¿La carpeta guardada vale para entrar directamente al juego? Si la
     *  compuerta de arranque lo impide, la causa queda en refused.
     */
    private boolean startReady() {
        // Cheap checks run first and any failure sends the user to the chooser screen. On success,
        // mods are synced and launch.txt is written on this worker thread, before the game starts.
        File folder = saved();
        // A leftover game_folder_bad.txt forces the chooser, even when the saved folder would
        // pass.
        if (change || rejectedFile().exists() || !hasAccess() || !ready(folder)) {
            return false;
        }
        File library = contents(folder)[2];
        if (libraryVersionProblem(library) != null) {
            return false;
        }
        refused = StartGate.problem(this);
        if (refused != null) {
            return false;
        }
        syncMods(folder);
        writeLaunch(folder, library);
        return true;
    }

    /** Enseña la pantalla de elegir carpeta y, si hay una carpeta guardada,
     *  la vuelve a comprobar o dice por qué ya no sirve.
     */
    private void look() {
        // build() must run first so that status and pick exist before verify or a message uses
        // them.
        boolean rejected = rejectedFile().exists();
        File folder = saved();
        build();
        // Traced by case. With no saved folder, nothing is checked and the status stays empty.
        // With a rejection marker, the folder is verified again. In change mode with no rejection,
        // nothing is checked. A folder that passed ready (for example, one refused only for its
        // library id) is verified so the reason appears.
        if ((!rejected && (change || !hasAccess() || !ready(folder))) || folder == null) {
            // A folder that still looks like it holds the game is re-checked. Otherwise the
            // message depends on whether the files are gone or the access permission was lost.
            if (folder != null && !change && hasAccess() && holdsGame(folder)) {
                verify(folder);
            } else if (folder != null && !change) {
                status.setTextColor(Look.ALERT);
                status.setText(hasAccess()
                        ? (es ? "Ya no se encuentran los archivos en " + folder + ". Elige dónde están ahora."
                                : "The files are no longer in " + folder + ". Choose where they are now.")
                        : (es ? "El juego perdió el permiso para leer la carpeta. Vuelve a darlo."
                                : "The game lost its permission to read the folder. Please give it again."));
            }
            return;
        }
        verify(folder);
    }

    /** Declara la app como juego ante el sistema. */
    private void declareGame() {
        // Any runtime failure of the hint is only logged; the app continues either way.
        try {
            getPackageManager().setApplicationCategoryHint(getPackageName(),
                    android.content.pm.ApplicationInfo.CATEGORY_GAME);
        } catch (RuntimeException e) {
            Log.i("MH4U", "category hint: " + e.getMessage());
        }
    }

    /** Entra al juego sin animación y cierra esta pantalla. */
    private void startGame() {
        // finish() removes this screen, so Back from the game does not return to the chooser.
        GameActivity.entered = true;
        startActivity(new Intent(this, GameActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }

    /** Al juego, pasando antes por el aviso de carpeta privada (si lo hay), la
     *  carpeta de partidas y las notas previas.
     */
    private void proceed() {
        // status is null on the direct-start path, where build() never ran; a plain background
        // covers the window while the notices run.
        if (status == null) {
            View bare = new View(this); // aún no se ha enseñado nada
            bare.setBackgroundColor(Look.WINE);
            setContentView(bare);
        }
        // While movedNotice returns text the notice is shown, and its Continue button runs proceed
        // again, which asks once more.
        String fixed = AppHome.movedNotice(this);
        if (fixed != null) {
            Look.notice(this,
                    es ? "EL JUEGO USA SU CARPETA PRIVADA" : "THE GAME USES ITS PRIVATE FOLDER",
                    es
                            ? "Otra app (un administrador de archivos, por ejemplo con Shizuku) creó la carpeta del juego, "
                              + fixed + ", y Android no deja que el juego escriba en ella. Así que el juego guarda sus ajustes,"
                              + " su registro y tu partida en su carpeta privada, y copió ahí sus propios archivos; lo demás que"
                              + " haya en esa carpeta queda donde está. Para llevar tu partida a otro lado usa Ajustes, Sistema,"
                              + " Tu partida: Exportar partida o Carpeta de partidas."
                            : "Another app (a file manager, for example through Shizuku) made the game's folder, " + fixed
                              + ", and Android won't let the game write in it. So the game keeps its settings, its log and your save in its private folder, and copied its own files there; anything else in that folder stays where it is. To take your save elsewhere, use Settings, System, Your game: Export save or Save folder.",
                    new Look.Choice(es ? "Continuar" : "Continue", true, this::proceed));
            return;
        }
        // The chain runs in order through callbacks: the save folder gate, then the pre-game
        // notes, then startGame.
        SaveFolderActivity.gate(this, () -> Notices.beforeGame(this, this::startGame));
    }

    /**
     * Converts dp to pixels and truncates; for example, 14 dp at density 2.0 gives 28 px.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    /** Marco de tarjeta: relleno con borde dorado y esquinas redondeadas. */
    private GradientDrawable plate(int fill, int radius) {
        GradientDrawable card = new GradientDrawable();
        card.setColor(fill);
        card.setStroke(dp(2), Look.EDGE);
        card.setCornerRadius(dp(radius));
        return card;
    }

    /**
     * Primary buttons get gold bold text and the others cream; all share the bronze plate and 18
     * dp side padding.
     */
    private Button button(String label, boolean primary) {
        Button view = new Button(this);
        view.setText(label);
        view.setAllCaps(false);
        view.setTextColor(primary ? Look.GOLD : Look.CREAM);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        if (primary) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        view.setBackground(plate(Look.BRONZE, 6));
        view.setPadding(dp(18), 0, dp(18), 0);
        return view;
    }

    /** El árbol de la carpeta que se pide, con la raíz y mods en dorado. */
    private CharSequence tree() {
        String[] lines = {
                es ? "Tu carpeta" : "Your folder",
                es ? "├─ el juego (.3ds o .cci)" : "├─ the game (.3ds or .cci)",
                es ? "├─ la actualización 1.3.0 (.cia)" : "├─ the 1.3.0 update (.cia)",
                "├─ libmh4u_code_native.so  (+ .id)",
                es ? "└─ mods (si quieres)" : "└─ mods (if you like)",
                "     0004000000126300",
        };
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (int i = 0; i < lines.length; i++) {
            int start = text.length();
            text.append(lines[i]).append(i + 1 < lines.length ? "\n" : "");
            // Indexes 0 and 4 are the root and the mods line. Each span also covers the line's
            // newline, and the last line has none.
            boolean gold = i == 0 || i == 4;
            text.setSpan(new ForegroundColorSpan(gold ? Look.GOLD : Look.CREAM),
                    start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    /** Pantalla única: qué hay que tener, dónde, y los botones. */
    private void build() {
        // The keep-screen-on flag is added every time the screen is built and stays on the window.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        int margin = dp(14);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        // The side padding is twice the top and bottom padding: 28 dp against 14 dp.
        page.setPadding(margin * 2, margin, margin * 2, margin);

        TextView heading = text(
                es ? "ARCHIVOS DEL JUEGO" : "GAME FILES", 20, Look.GOLD, true);
        heading.setGravity(Gravity.CENTER);
        page.addView(heading);
        TextView intro = text(es
                        ? "Elige la carpeta donde tienes tu copia del juego. Se lee desde ahí: no se copia nada."
                        : "Choose the folder that holds your copy of the game. It is read from there: nothing is copied.",
                14, Look.CREAM, false);
        intro.setGravity(Gravity.CENTER);
        intro.setPadding(0, dp(4), 0, dp(10));
        page.addView(intro);

        // Dos columnas: el árbol que debe haber y lo que es cada cosa.
        LinearLayout columns = new LinearLayout(this);
        columns.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setBackground(plate(Look.PANEL, 6));
        left.setPadding(margin, dp(10), margin, dp(10));
        TextView title = text(es ? "LA CARPETA DEBE TENER ESTO" : "THE FOLDER MUST LOOK LIKE THIS", 13, Look.GOLD, true);
        left.addView(title);
        TextView treeView = new TextView(this);
        treeView.setText(tree());
        treeView.setTypeface(Typeface.MONOSPACE);
        treeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        treeView.setPadding(0, dp(6), 0, 0);
        left.addView(treeView);
        // Zero width with weight 1 on both columns splits the row width equally between them.
        columns.addView(left, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setPadding(dp(18), 0, 0, 0);
        right.addView(text(es ? "QUÉ TIENE QUE SER CADA UNO" : "WHAT EACH ONE MUST BE", 13, Look.GOLD, true));
        TextView rules = text(es
                        ? "• El juego y la actualización 1.3.0, de América, descifrados, de tu propia copia. Cualquier nombre.\n"
                                + "• libmh4u_code_native.so: se crea una sola vez, en este teléfono (Crear en este teléfono) o en una PC con la herramienta de la guía.\n"
                                + "• mods: opcional, por ejemplo el mod de una sola pantalla.\n"
                                + "• Todo junto en la misma carpeta, unos 4 GB. Elige esa carpeta."
                        : "• The game and its 1.3.0 update, USA, decrypted, from your own copy. Any names.\n"
                                + "• libmh4u_code_native.so: made once, on this phone (Build on this phone) or on a PC with the guide's tool.\n"
                                + "• mods: optional, for example the single-screen mod.\n"
                                + "• All in the same folder, about 4 GB. Choose that folder.",
                14, Look.CREAM, false);
        rules.setPadding(0, dp(6), 0, 0);
        rules.setLineSpacing(dp(2), 1);
        right.addView(rules);
        columns.addView(right, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        page.addView(columns);

        // La página entera se puede desplazar.
        ScrollView scroller = new ScrollView(this);
        scroller.addView(page);

        LinearLayout shell = new LinearLayout(this);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setBackgroundColor(Look.WINE);
        // -1 is MATCH_PARENT; zero height with weight 1 lets the scroller take the height left
        // over, so status and buttons stay at the bottom.
        shell.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
        status = text("", 14, Look.GOLD, false);
        status.setGravity(Gravity.CENTER);
        status.setPadding(margin * 2, dp(6), margin * 2, dp(6));
        shell.addView(status);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        // The label is left empty here; refreshButton sets it from the current access state.
        pick = button("", true);
        pick.setOnClickListener(v -> choose());
        LinearLayout.LayoutParams eachButton = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(46));
        eachButton.setMargins(dp(8), 0, dp(8), 0);
        buttons.addView(pick, eachButton);

        // Solo se ve cuando la carpeta tiene el juego y la actualización pero
        // algo más falla (por ejemplo la librería).
        buildHere = button(es ? "Crear en este teléfono" : "Build on this phone", true);
        buildHere.setOnClickListener(v -> {
            // buildFolder can be null while the button is still on screen; a tap then does
            // nothing.
            if (buildFolder != null) {
                startActivityForResult(new Intent(this, BuilderActivity.class)
                        .putExtra("folder", buildFolder.getAbsolutePath()), BUILD);
            }
        });
        // Starts hidden; verify shows it only when the game and the update were both found but a
        // later check failed.
        buildHere.setVisibility(View.GONE);
        buttons.addView(buildHere, new LinearLayout.LayoutParams(eachButton));

        // Both labels just finish this activity; the text differs only to match the change mode.
        Button cancel = button(change ? (es ? "Cancelar" : "Cancel") : (es ? "Salir" : "Exit"), false);
        cancel.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams eachSmall = new LinearLayout.LayoutParams(dp(120), dp(46));
        eachSmall.setMargins(dp(8), 0, dp(8), 0);
        buttons.addView(cancel, eachSmall);
        buttons.setPadding(0, 0, 0, dp(10));
        shell.addView(buttons);
        // El contenido se aparta de las barras del sistema.
        shell.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });

        setContentView(shell);
        pick.requestFocus();
        // Sets the pick label according to whether access is already granted.
        refreshButton();
    }

    /** El texto del botón sigue a si ya hay permiso de lectura. */
    private void refreshButton() {
        if (pick != null) {
            pick.setText(hasAccess()
                    ? (es ? "Elegir carpeta" : "Choose folder")
                    : (es ? "Dar permiso y elegir carpeta" : "Give permission and choose folder"));
        }
    }

    /** ¿Puede la app leer cualquier carpeta? En Android 11+ hace falta el
     *  acceso a todos los archivos; antes, el permiso de lectura.
     */
    private boolean hasAccess() {
        // SDK 30 is Android 11. From there on, only all-files access lets the app read arbitrary
        // folders.
        return Build.VERSION.SDK_INT >= 30
                ? android.os.Environment.isExternalStorageManager()
                : checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    private void choose() {
        if (!hasAccess()) {
            askAccess();
            return;
        }
        openBrowser(null);
    }

    /** Pide el permiso: en Android antiguo con el diálogo clásico; en Android
     *  11+ abriendo Ajustes, y al volver onResume abre el navegador.
     */
    private void askAccess() {
        if (Build.VERSION.SDK_INT < 30) {
            // The answer arrives in onRequestPermissionsResult with the READ code.
            requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, READ);
            return;
        }
        // Set before leaving for settings; onResume opens the browser once the user comes back
        // with access.
        waitingAccess = true;
        status.setTextColor(Look.GOLD);
        status.setText(es
                ? "Activa el acceso a todos los archivos y vuelve. El juego solo lee esa carpeta: no cambia nada."
                : "Turn on access to all files and come back. The game only reads that folder: it changes nothing.");
        // The per-app settings page comes first; if nothing handles it, the general all-files
        // access list opens instead.
        Intent exact = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
                Uri.parse("package:" + getPackageName()));
        try {
            startActivity(exact);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"));
        }
    }

    @Override protected void onResume() {
        super.onResume();
        refreshButton();
        // Si terminó una construcción para la carpeta de esta pantalla, se
        // vuelve a comprobar.
        BuilderService.Job job = BuilderService.job;
        // Re-checks only when the job is done, was started at a different time than the last one
        // handled, and was building this screen's folder. builtSeen then records that start so
        // later resumes do not repeat it.
        if (buildFolder != null && job.status.equals("done") && job.started != builtSeen
                && buildFolder.getAbsolutePath().equals(job.folder)) {
            builtSeen = job.started;
            verify(buildFolder);
        }
        // Access granted in settings leads straight to the folder browser, without a second tap.
        if (waitingAccess && hasAccess()) {
            waitingAccess = false;
            status.setText("");
            openBrowser(null);
        }
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        // A denied request only refreshes the button label.
        if (code == READ && hasAccess()) {
            openBrowser(null);
        }
        refreshButton();
    }

    /** Respaldo: el selector de carpetas del sistema. */
    private void systemPicker() {
        try {
            // The result comes back in onActivityResult under PICK, and FolderBrowser.pathOf maps
            // the tree URI to a File.
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK);
        } catch (ActivityNotFoundException e) {
            status.setTextColor(Look.ALERT);
            status.setText(es ? "Este dispositivo no tiene selector de carpetas." : "This device has no folder picker.");
        }
    }

    private void openBrowser(File start) {
        // holdsGame is passed for the browser's per-folder test, and the lambda turns its result
        // into the hint line. The chosen folder goes to verify, and systemPicker serves as the
        // fallback.
        FolderBrowser.open(this, start,
                es ? "ELIGE LA CARPETA DEL JUEGO" : "CHOOSE THE GAME'S FOLDER",
                GameFolderActivity::holdsGame,
                (current, holds) -> holds
                        ? (es ? "✓ Aquí está el juego: el juego y su actualización."
                                : "✓ The game is here: the game and its update.")
                        : (es ? "Entra a la carpeta que tiene el juego y su actualización."
                                : "Go into the folder that holds the game and its update."),
                this::verify, this::systemPicker, false);
    }

    /** ¿Tiene la carpeta algo que parezca el juego y algo que parezca la actualización? */
    private static boolean holdsGame(File folder) {
        // Judges only by extension, unlike contents, which asks Dump about each file's content. It
        // is static so it can be passed as a method reference.
        File[] files = folder.listFiles((dir, name) -> new File(dir, name).isFile());
        if (files == null) {
            return false;
        }
        boolean hasGame = false;
        boolean hasUpdate = false;
        for (File f : files) {
            String name = f.getName().toLowerCase(Locale.ROOT);
            if (name.endsWith(".3ds") || name.endsWith(".cci") || name.endsWith(".cxi")) {
                hasGame = true;
            }
            if (name.endsWith(".cia")) {
                hasUpdate = true;
            }
        }
        return hasGame && hasUpdate;
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code == BUILD) {
            // Whatever BuilderActivity returned, the folder is re-checked, and builtSeen is
            // updated so onResume does not check the same job again.
            builtSeen = BuilderService.job.started;
            if (buildFolder != null) {
                verify(buildFolder);
            }
            return;
        }
        // A cancelled pick, another request code or a missing URI is ignored.
        if (code != PICK || result != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        File folder = FolderBrowser.pathOf(data.getData());
        // pathOf returns null for locations it cannot turn into a file path; they are refused with
        // a hint about phone storage and SD cards.
        if (folder == null) {
            status.setTextColor(Look.ALERT);
            status.setText(es ? "No se puede usar esa ubicación. Busca la carpeta en la memoria del teléfono o en la tarjeta SD."
                    : "That location can't be used. Find the folder in the phone's storage or on the SD card.");
            return;
        }
        verify(folder);
    }

    /** Comprueba la carpeta en un hilo aparte y la guarda si todo cuadra. */
    private void verify(File folder) {
        // pick stays disabled while the worker thread runs and is enabled again in the UI
        // callback.
        pick.setEnabled(false);
        status.setTextColor(Look.GOLD);
        status.setText(es ? "Comprobando los archivos..." : "Checking the files...");
        new Thread(() -> {
            String error;
            File[] found = contents(folder);
            File library = found[2];
            // The first failing check decides the message, in this order: both files missing, game
            // missing, update missing, no library, not an arm64 ELF, wrong id.
            if (found[0] == null && found[1] == null) {
                error = es
                        ? "En " + folder.getName() + " no están el juego ni su actualización. Elige la carpeta que los tiene."
                        : "The game and its update are not in " + folder.getName() + ". Choose the folder that holds them.";
            } else if (found[0] == null) {
                error = es
                        ? "Falta el juego (.3ds o .cci, descifrado), al lado de la actualización."
                        : "The game (.3ds or .cci, decrypted) is missing, beside the update.";
            } else if (found[1] == null) {
                error = es
                        ? "Falta la actualización 1.3.0 (.cia, descifrada), al lado del juego."
                        : "The 1.3.0 update (.cia, decrypted) is missing, beside the game.";
            } else if (library == null) {
                error = es
                        ? "Falta libmh4u_code_native.so en esa carpeta. Créalo en este teléfono (Crear en este teléfono) o en una PC con la herramienta de la guía."
                        : "libmh4u_code_native.so is missing from that folder. Make it on this phone (Build on this phone) or on a PC with the guide's tool.";
            } else if (!looksLikeLibrary(library)) {
                error = es
                        ? "libmh4u_code_native.so no es una librería para Android (arm64). Créalo de nuevo en este teléfono o con la herramienta de la guía."
                        : "libmh4u_code_native.so is not an Android (arm64) library. Make it again on this phone or with the guide's tool.";
            } else {
                error = libraryVersionProblem(found[2]);
            }
            // Con los archivos bien, aún puede impedirlo la compuerta de arranque.
            if (error == null) {
                // Asked only after every file check has passed, so a file problem is always
                // reported first.
                StartCheck.Problem problem = StartGate.problem(this);
                if (problem != null) {
                    error = StartGate.text(this, problem);
                }
            }
            // For example, a folder with the game and the update but no library gets the
            // missing-library message, and canBuild is true, so the build button appears. A folder
            // lacking the update gets false.
            boolean canBuild = error != null && found[0] != null && found[1] != null;
            if (error == null) {
                try {
                    // Dump prepares the copy in gameDir first. syncMods follows because modTitle
                    // reads exheader.bin from that same gameDir.
                    dump.prepare(found[0], found[1], gameDir()); // prepara la copia del juego
                    syncMods(folder);       // renueva la copia de los mods
                    writeLaunch(folder, found[2]); // deja las rutas para la partida
                } catch (Dump.Problem problem) {
                    error = problem.getMessage();
                } catch (Exception problem) {
                    error = String.valueOf(problem);
                }
            }
            final String message = error;
            final File buildable = canBuild ? folder : null;
            runOnUiThread(() -> {
                pick.setEnabled(true);
                // buildFolder and the button are changed only on the UI thread, where the click
                // handler and onResume read them.
                buildFolder = buildable;
                buildHere.setVisibility(buildable != null ? View.VISIBLE : View.GONE);
                if (buildable != null) {
                    buildHere.requestFocus();
                }
                if (message != null) {
                    status.setTextColor(Look.ALERT);
                    status.setText(message);
                } else {
                    // The folder is saved only when every check and the preparation succeeded.
                    accept(folder);
                }
            });
        }).start();
    }

    /** Comprobación barata por la cabecera ELF: librería de 64 bits para ARM. */
    private static boolean looksLikeLibrary(File file) {
        // 20 bytes cover e_ident (16 bytes), e_type and e_machine. Byte 18 is the low byte of the
        // little-endian e_machine. A file shorter than 20 bytes makes readFully throw and gives
        // false.
        byte[] header = new byte[20];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.readFully(header);
        } catch (Exception e) {
            return false;
        }
        return header[0] == 0x7F && header[1] == 'E' && header[2] == 'L' && header[3] == 'F'
                && header[4] == 2 // 64 bits
                && (header[18] & 0xFF) == 0xB7; // ARM de 64 bits
    }

    // Los mods de la carpeta del juego (carpeta/mods) se copian al cargador de
    // la app (user/load/mods). La marca anota cuáles vienen de allí y con qué
    // firma, para volver a copiar solo lo que cambió y borrar lo que se quitó.
    private static final String MARK = ".from_game_folder";

    /**
     * Each line of the mark has the form name, tab, signature. A line with no tab becomes a name
     * with an empty signature, which never matches and so forces that mod to be copied again.
     */
    private void syncMods(File folder) {
        File source = new File(folder, "mods");
        File target = new File(userDir(), "load/mods");
        File mark = new File(target, MARK);
        Map<String, String> copied = new LinkedHashMap<>();
        if (mark.isFile()) {
            boolean any = false;
            for (String line : readLines(mark)) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                int tab = line.indexOf('\t');
                String name = tab >= 0 ? line.substring(0, tab) : line.trim();
                String sign = tab >= 0 ? line.substring(tab + 1) : "";
                copied.put(name, sign);
                any = true;
            }
            if (!any) {
                Log.w("MH4U", "mods: the game folder's mark is empty: nothing is taken as from there");
            }
        }
        // Reserved launcher names are dropped, so this sync never deletes or rewrites them.
        copied.keySet().removeIf(LauncherMod::isReserved);
        Map<String, File> wanted = new LinkedHashMap<>();
        // Mods hallados solo por sus carpetas de idioma: se copian dentro de romfs.
        Set<String> loose = new HashSet<>();
        // Mods hallados fuera del sitio habitual: la primera vez entran apagados.
        Set<String> deeper = new HashSet<>();
        // Only subfolders of folder/mods count. Sorting gives a fixed order, so the first match
        // always wins in the same way.
        File[] dirs = source.isDirectory() ? source.listFiles(File::isDirectory) : null;
        if (dirs != null) {
            Arrays.sort(dirs);
            File title = titleIn(source);
            File titleMod = null;
            // A title folder placed directly in mods becomes a mod named after modTitle(), unless
            // LauncherMod reports that it carries code.
            if (title != null && LauncherMod.carriesCode(title)) {
                Log.w("MH4U", "mods: " + title.getName()
                        + " changes the code: not copied (the launcher's mod is the only code mod)");
            } else {
                titleMod = title;
            }
            if (titleMod != null) {
                wanted.put(modTitle(), titleMod);
                // When modTitle() equals MOD_TITLE, both titleIn calls return the same folder, so
                // this marks the mod as deeper only when the copy's title differs from MOD_TITLE.
                if (!modTitle().equals(MOD_TITLE) || !titleMod.equals(titleIn(source, MOD_TITLE))) {
                    deeper.add(modTitle());
                }
            }
            for (File dir : dirs) {
                // Title-id folders were handled above, so they are not scanned again as named
                // mods.
                if (dir.getName().matches("(?i)[0-9a-f]{16}")) {
                    continue;
                }
                // Search order for each mod folder: a title folder inside it, then a mod root down
                // to three levels, then data or language folders down to two levels, which marks
                // the mod as loose.
                File root = titleIn(dir);
                if (root == null) {
                    root = modRootIn(dir, 0);
                }
                if (root == null) {
                    root = gameFoldersIn(dir, 0);
                    if (root != null) {
                        loose.add(dir.getName());
                    }
                }
                if (root == null) {
                    continue;
                }
                // A refused mod is logged and dropped from loose, so it neither gets copied nor
                // leaves a stale loose flag behind.
                if (!LauncherMod.isReserved(dir.getName()) && !LauncherMod.carriesCode(root)
                        && !LauncherMod.carriesCode(dir)) {
                    wanted.put(dir.getName(), root);
                    // The usual place is dir/<MOD_TITLE> (or its E variant), or dir itself when it
                    // holds romfs, romfs_ext or exefs. For example, mods/Foo/romfs is usual, while
                    // mods/Foo/v1/romfs is found deeper and enters switched off the first time.
                    File usual = titleIn(dir, MOD_TITLE);
                    if (usual == null && isRoot(dir)) {
                        usual = dir;
                    }
                    if (!root.equals(usual) || loose.contains(dir.getName())) {
                        deeper.add(dir.getName());
                    }
                } else {
                    Log.w("MH4U", "mods: " + dir.getName()
                            + " not copied (the name is the launcher's, or it changes the code)");
                    loose.remove(dir.getName());
                }
            }
        }
        // Removes app copies that the mark lists but the game folder no longer holds. Names that
        // are empty, start with a dot or contain '/' are skipped, so a line such as ".." or "a/b"
        // deletes nothing.
        for (String name : copied.keySet()) {
            if (!wanted.containsKey(name) && !name.isEmpty() && !name.startsWith(".") && !name.contains("/")) {
                deleteTree(new File(target, name));
            }
        }
        StringBuilder marks = new StringBuilder();
        for (Map.Entry<String, File> entry : wanted.entrySet()) {
            String name = entry.getKey();
            String sign = signature(entry.getValue());
            File copy = new File(target, name);
            // A mod of the same name that the app already had without the mark is kept and left
            // out of the new mark, so it stays the app's own.
            if (!copied.containsKey(name) && copy.exists()) {
                Log.w("MH4U", "mods: " + name + " is in the game folder and in the app: the app's is kept");
                continue;
            }
            // A new mod found by the deeper search is switched off before its first copy. If that
            // fails, it is left out of the mark and tried again on the next sync.
            if (!copied.containsKey(name) && deeper.contains(name)) {
                try {
                    target.mkdirs();
                    ImportActivity.keepOff(target, name);
                    addLine(new File(target, FOUND_OFF), name);
                    Log.i("MH4U", "mods: " + name + " found in the game folder's mods by the deeper search: added off");
                } catch (Exception e) {
                    Log.e("MH4U", "mods: " + name + " not kept off (" + e + "): left out");
                    continue;
                }
            }
            // Copies again when the signature changed or the copy is gone. The new copy is built
            // in .sync and renamed into place after the old copy is deleted.
            if (!sign.equals(copied.get(name)) || !copy.isDirectory()) {
                File staging = new File(target, ".sync");
                deleteTree(staging);
                // Loose mods hold the game's folders directly, so they go under romfs. A partial
                // copy is marked with an empty signature, so it is copied again next time.
                if (!copyTree(entry.getValue(), loose.contains(name) ? new File(staging, "romfs") : staging)) {
                    sign = "";
                }
                deleteTree(copy);
                if (!staging.renameTo(copy)) {
                    Log.e("MH4U", "mods: " + name + " not copied");
                }
            }
            // Each mod that reaches this line is recorded with the signature of this sync; an
            // empty one marks a partial copy.
            marks.append(name).append('\t').append(sign).append('\n');
        }
        // With nothing to record the mark is removed, so no app mod counts as coming from the game
        // folder any more.
        if (marks.length() == 0) {
            mark.delete();
            return;
        }
        target.mkdirs();
        try {
            // The mark is rewritten with the current list; a failure is only logged.
            Records.write(mark, marks.toString());
        } catch (Exception e) {
            Log.e("MH4U", "mods: " + e);
        }
    }

    /** Añade la línea al archivo si aún no está. */
    private static void addLine(File file, String line) throws IOException {
        for (String existing : readLines(file)) {
            if (existing.trim().equals(line)) {
                return;
            }
        }
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** El id de título de la copia descifrada (según su exheader), o el de la
     *  versión americana si no se puede leer.
     */
    private String modTitle() {
        // Needs all 520 bytes in one read and takes the 8-byte little-endian value at offset 512.
        // Those bits are cleared, the high half must equal 0x40000, and the result is printed as
        // 16 uppercase hex digits. Any other outcome gives MOD_TITLE.
        try (FileInputStream in = new FileInputStream(new File(gameDir(), "exheader.bin"))) {
            byte[] header = new byte[520];
            if (in.read(header) == 520) {
                long id = le(header, 512, 8) & ~0xe00000000L;
                if (id >>> 32 == 0x40000L) {
                    return String.format("%016X", id);
                }
            }
        } catch (Exception ignored) {
        }
        return MOD_TITLE;
    }

    /** La carpeta del título del juego dentro de modsDir, o null. */
    private File titleIn(File modsDir) {
        return titleIn(modsDir, modTitle());
    }

    /** La carpeta con ese id o, si no la hay, la del mismo id con la octava cifra cambiada por E. */
    private static File titleIn(File parent, String id) {
        // Replaces the eighth character with E; for example, ABCDEFGH12345678 becomes
        // ABCDEFGE12345678. Both names are matched ignoring case, and an exact match is preferred
        // over the swapped one. The id must be at least eight characters long.
        String other = id.substring(0, 7) + "E" + id.substring(8);
        File same = null;
        File swapped = null;
        File[] dirs = parent.listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir.getName().equalsIgnoreCase(id)) {
                    same = dir;
                } else if (dir.getName().equalsIgnoreCase(other)) {
                    swapped = dir;
                }
            }
        }
        return same != null ? same : swapped;
    }

    /**
     * A folder counts as a mod root when it holds romfs, romfs_ext or exefs directly.
     */
    private static boolean isRoot(File folder) {
        for (String mark : new String[]{"romfs", "romfs_ext", "exefs"}) {
            if (new File(folder, mark).isDirectory()) {
                return true;
            }
        }
        return false;
    }

    /** Busca, en pocos niveles, la raíz de un mod (romfs, romfs_ext o exefs)
     *  o la carpeta del título.
     */
    private File modRootIn(File folder, int depth) {
        // The depth check follows the root test, so a folder at depth 3 can still be a root, but
        // its title folders and subfolders are not searched.
        if (isRoot(folder)) {
            return folder;
        }
        if (depth >= 3) {
            return null;
        }
        File title = titleIn(folder);
        if (title != null) {
            return title;
        }
        File[] dirs = folder.listFiles(File::isDirectory);
        if (dirs == null) {
            return null;
        }
        Arrays.sort(dirs);
        for (File dir : dirs) {
            // Title-id folders are skipped while descending; they were already tried through
            // titleIn at this level.
            if (dir.getName().matches("(?i)[0-9a-f]{16}")) {
                continue;
            }
            File below = modRootIn(dir, depth + 1);
            if (below != null) {
                return below;
            }
        }
        return null;
    }

    /**
     * Names compared ignoring case; finding any one of them marks its parent as holding game
     * folders.
     */
    private static final String[] GAME_FOLDERS = {"data", "eng", "fre", "ger", "ita", "spa", "jpn"};

    /** La carpeta que tiene a este nivel carpetas del juego (data o de idioma),
     *  buscada hasta dos niveles más abajo, o null.
     */
    private static File gameFoldersIn(File folder, int depth) {
        // Returns the folder that holds the game folders, not the game folder itself. Levels 0 to
        // 2 are checked, with children searched in sorted order.
        File[] dirs = folder.listFiles(File::isDirectory);
        if (dirs == null) {
            return null;
        }
        for (File dir : dirs) {
            for (String game : GAME_FOLDERS) {
                if (dir.getName().equalsIgnoreCase(game)) {
                    return folder;
                }
            }
        }
        if (depth >= 2) {
            return null;
        }
        Arrays.sort(dirs);
        for (File dir : dirs) {
            File hit = gameFoldersIn(dir, depth + 1);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    /** Marca barata de una carpeta: nº de archivos, bytes totales y la fecha
     *  de modificación más reciente.
     */
    private static String signature(File folder) {
        long[] totals = new long[3]; // archivos, bytes, fecha más reciente
        sign(folder, totals);
        return totals[0] + ":" + totals[1] + ":" + totals[2];
    }

    private static void sign(File node, long[] totals) {
        // Anything that listFiles cannot list (files, or folders that cannot be read) is counted
        // as a single file of its own length.
        File[] children = node.listFiles();
        if (children == null) {
            totals[0]++;
            totals[1] += node.length();
            totals[2] = Math.max(totals[2], node.lastModified());
            return;
        }
        for (File child : children) {
            sign(child, totals);
        }
    }

    /**
     * A missing or unreadable file gives an empty list. The split drops trailing empty strings, so
     * a final newline adds no empty line.
     */
    private static List<String> readLines(File file) {
        List<String> lines = new ArrayList<>();
        try {
            String text = new String(java.nio.file.Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8);
            for (String line : text.split("\n")) {
                lines.add(line);
            }
        } catch (Exception ignored) {
        }
        return lines;
    }

    /** Copia un archivo o una carpeta entera; un archivo que falla se salta y da false. */
    private static boolean copyTree(File from, File to) {
        // Recurses into folders. all stays true only when every file below was copied.
        if (from.isDirectory()) {
            to.mkdirs();
            boolean all = true;
            File[] children = from.listFiles();
            if (children != null) {
                for (File child : children) {
                    all &= copyTree(child, new File(to, child.getName()));
                }
            }
            return all;
        }
        // An existing file is overwritten. A file that fails is skipped, so a copy can be partial;
        // the caller learns it from the false.
        try (FileInputStream in = new FileInputStream(from);
             FileOutputStream out = new FileOutputStream(to)) {
            // Copies in 64 KiB blocks until read reports the end of the stream.
            byte[] buf = new byte[65536];
            for (int len; (len = in.read(buf)) > 0; ) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Children are deleted before their parent, because a folder must be empty before it can be
     * deleted. Failures are ignored, and a missing node is a no-op.
     */
    private static void deleteTree(File node) {
        File[] children = node.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        node.delete();
    }

    /** Anota en launch.txt dónde está la copia del juego y la carpeta de usuario. */
    private void writeLaunch(File folder, File library) {
        // launch.txt is overwritten with two lines, game= and user=, holding absolute paths; a
        // write failure is only logged.
        userDir().mkdirs();
        StringBuilder text = new StringBuilder();
        text.append("game=").append(gameDir().getAbsolutePath()).append('\n');
        text.append("user=").append(userDir().getAbsolutePath()).append('\n');
        try (FileOutputStream out = new FileOutputStream(new File(home(), "launch.txt"))) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e("MH4U", "launch.txt: " + e);
        }
    }

    private void accept(File folder) {
        // On failure it runs AppHome.ensure and tries once more; only a second failure shows the
        // error and keeps the user on this screen.
        try {
            AppHome.write(savedFile(), folder.getAbsolutePath());
        } catch (Exception e) {
            // Se prepara la carpeta de la app y se intenta otra vez; si aun así
            // no se puede escribir, se dice qué pasa.
            Log.e("MH4U", "game_folder.txt: " + e);
            AppHome.ensure(this);
            try {
                AppHome.write(savedFile(), folder.getAbsolutePath());
            } catch (Exception still) {
                status.setTextColor(Look.ALERT);
                status.setText(es
                        ? "No se pudo guardar la carpeta elegida: Android no deja que el juego escriba en " + home()
                          + ". Comparte el registro desde Ajustes."
                        : "The folder chosen couldn't be kept: Android won't let the game write in "
                          + home() + ". Share the log from Settings.");
                return;
            }
        }
        // Removing the rejection marker lets the next start enter the game directly.
        rejectedFile().delete();
        // In change mode the user stays here with pick disabled; otherwise the game opens now.
        if (change) {
            status.setTextColor(Look.GOLD);
            status.setText(es ? "Listo: se usará la próxima vez que abras el juego." : "Done: it will be used the next time you open the game.");
            pick.setEnabled(false);
        } else {
            proceed();
        }
    }

    /**
     * Boolean intent extra; true opens this screen to choose again instead of entering the game.
     */
    static final String EXTRA_CHANGE = "change";
}
