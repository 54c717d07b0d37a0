package com.fenterix.port;

import android.content.Context;
import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dónde guarda la app sus archivos.
 *
 * <p>En Android 10 y anteriores es siempre la carpeta privada. A partir de
 * Android 11 es la carpeta que indique <tt>home.txt</tt> en la privada, o si
 * no la carpeta de la app en la memoria externa.
 *
 * <p>Al arrancar se sondea la externa creando un fichero con Os.open(). Si el
 * sistema lo rechaza (EACCES o EPERM), la carpeta es de otra app: lo propio se
 * copia a la privada, que pasa a ser la carpeta, y se recuerda la ruta antigua
 * para avisar una vez. Si la externa es de la app, se reparan dentro los
 * ficheros y carpetas que sean de otra app.
 */
final class AppHome {

    private static final String TAG = "MH4U";
    private static final String MARK = "home.txt";
    private static final String MOVED = "home_moved.txt";

    /** Tamaño máximo de un fichero suelto de la raíz que se copia. */
    private static final long TOP_FILE_MAX = 4L << 20;

    private AppHome() {}

    /**
     * La carpeta de la app: la privada en Android 10 y anteriores; si no, la
     * de home.txt, o la externa si está disponible, o la privada.
     */
    static File home(Context context) {
        // This is checked first, so home.txt is ignored below API 30.
        if (privateOnly()) return context.getFilesDir();
        File custom = chosen(context);
        if (custom != null) return custom;
        File external = context.getExternalFilesDir(null);
        return external != null ? external : context.getFilesDir();
    }

    /** La carpeta de la app en la memoria externa; null si no está disponible. */
    static File external(Context context) {
        return context.getExternalFilesDir(null);
    }

    /** La carpeta escrita en home.txt, o null si no hay ninguna. */
    private static File chosen(Context context) {
        File mark = new File(context.getFilesDir(), MARK);
        if (!mark.isFile()) return null;
        String path = read(mark);
        return path.isEmpty() ? null : new File(path);
    }

    /**
     * Al arrancar: decide la carpeta y, si la externa es de otra app, copia lo
     * propio a la privada y se pasa a ella.
     */
    static synchronized void ensure(Context context) {
        if (privateOnly()) {
            privateFromStart(context);
            return;
        }
        // After a move, home.txt holds the private path, so later starts stop here without probing
        // or copying again.
        if (chosen(context) != null) return; // ya hay carpeta elegida

        File external = context.getExternalFilesDir(null);
        if (external == null) return; // sin memoria externa

        int sondeo = probe(external);
        if (sondeo == 0) {
            // La carpeta es de la app: solo se repara lo ajeno que haya dentro.
            repair(external, 0, new int[] {0});
            return;
        }
        if (sondeo != OsConstants.EACCES && sondeo != OsConstants.EPERM) {
            // Otro error: la carpeta se deja como está.
            Log.w(TAG, "home: " + external + " can't be written (" + OsConstants.errnoName(sondeo)
                    + "): left as it is");
            return;
        }

        // La carpeta es de otra app: se copia lo propio a la privada.
        File privada = context.getFilesDir();
        Log.w(TAG, "home: " + external + " belongs to another app ("
                + OsConstants.errnoName(sondeo) + "): the private folder " + privada
                + " is used");

        int[] copiados = {0};
        File[] todo = external.listFiles();
        if (todo != null) {
            for (File ficha : todo) {
                if (skipped(ficha.getName())) continue;
                // Only folders listed in OWNED, and regular files of at most 4 MiB (4 << 20 =
                // 4,194,304 bytes), are copied.
                if (ficha.isDirectory() ? !owned(ficha.getName())
                        : !ficha.isFile() || ficha.length() > TOP_FILE_MAX) {
                    // Solo las carpetas de la app y los ficheros sueltos pequeños.
                    continue;
                }
                copyTree(ficha, new File(privada, ficha.getName()), copiados);
            }
        }

        // El aviso de mudanza y la nueva carpeta, los dos en la privada.
        writeText(new File(privada, MOVED), external.getAbsolutePath());
        writeText(new File(privada, MARK), privada.getAbsolutePath());

        Log.i(TAG, "home: " + copiados[0] + " file(s) copied from " + external);
    }

    /** Android 10 y anteriores: solo la carpeta privada. */
    static boolean privateOnly() {
        // API 30 is Android 11.
        return Build.VERSION.SDK_INT < 30;
    }

    /**
     * Android 10 y anteriores: la carpeta privada, siempre. Lo que hubiera en
     * la externa se copia dentro una vez; si home.txt ya lleva la ruta
     * privada, no se hace nada.
     */
    private static void privateFromStart(Context context) {
        File privada = context.getFilesDir();
        File mark = new File(privada, MARK);
        // read() trims, so the path has to match exactly apart from surrounding whitespace.
        if (mark.isFile() && privada.getAbsolutePath().equals(read(mark))) return;

        File external = context.getExternalFilesDir(null);
        int[] copiados = {0};
        File[] todo = external == null ? null : external.listFiles();
        if (todo != null) {
            for (File ficha : todo) {
                if (skipped(ficha.getName())) continue;
                // "user" is also in OWNED, so it must be handled here, before the owned() branch,
                // for mods to be left out.
                if (ficha.isDirectory() && ficha.getName().equals("user")) {
                    // La carpeta user entera salvo user/load/mods.
                    copyUser(ficha, new File(privada, "user"), copiados);
                } else if (ficha.isDirectory() ? owned(ficha.getName())
                        : ficha.isFile() && ficha.length() <= TOP_FILE_MAX) {
                    copyTree(ficha, new File(privada, ficha.getName()), copiados);
                }
            }
        }
        // The mark is written even when some copies failed or there is no external folder, so the
        // copy is not tried again.
        writeText(mark, privada.getAbsolutePath());
        Log.i(TAG, "home: the private folder " + privada + " (Android 9 and 10); "
                + copiados[0] + " file(s) copied from " + external);
    }

    /** Copia la carpeta user sin la carpeta mods de user/load. */
    private static void copyUser(File src, File dst, int[] copiados) {
        //noinspection ResultOfMethodCallIgnored
        dst.mkdirs();
        File[] todo = src.listFiles();
        if (todo == null) return;
        for (File ficha : todo) {
            if (ficha.isDirectory() && ficha.getName().equals("load")) {
                //noinspection ResultOfMethodCallIgnored
                new File(dst, "load").mkdirs();
                File[] load = ficha.listFiles();
                if (load != null) {
                    for (File entrada : load) {
                        if (entrada.isDirectory() && entrada.getName().equals("mods")) continue;
                        copyTree(entrada, new File(new File(dst, "load"), entrada.getName()), copiados);
                    }
                }
                continue;
            }
            copyTree(ficha, new File(dst, ficha.getName()), copiados);
        }
    }

    /**
     * La carpeta antigua, si hubo mudanza; se devuelve una sola vez. null si
     * no la hubo.
     */
    static String movedNotice(Context context) {
        File mark = new File(context.getFilesDir(), MOVED);
        if (!mark.isFile()) return null;
        String path = read(mark);
        // Deleting the file on read is what makes the notice appear only once.
        mark.delete();
        // If the file is empty, a generic relative path is shown instead.
        return path.isEmpty() ? "Android/data/" + context.getPackageName() : path;
    }

    /** Lo que nunca se copia. */
    static boolean skipped(String name) {
        for (String junk : SKIP) if (junk.equals(name)) return true;
        // Ocultos y restos de un guardado a medias.
        return name.startsWith(".") || name.endsWith(".tmp");
    }

    /** Carpetas que no se copian. */
    private static final String[] SKIP = {"cache", "shots"};

    /** Carpetas de la raíz que son de la app. */
    private static final String[] OWNED = {"user", "save_import", "save_backups"};

    /** Crea y borra un fichero en la carpeta: 0 si se puede, si no el errno. */
    static int probe(File dir) {
        // The pid keeps probes from different processes apart. O_EXCL means a leftover file with
        // the same name counts as a failure, not as write access.
        File sonda = new File(dir, ".mh4u-probe-" + android.os.Process.myPid());
        try {
            Os.close(Os.open(sonda.getAbsolutePath(),
                    OsConstants.O_CREAT | OsConstants.O_EXCL | OsConstants.O_WRONLY, 0600));
            Os.remove(sonda.getAbsolutePath());
            return 0;
        } catch (ErrnoException e) {
            // Clears anything created before the failure.
            sonda.delete();
            return e.errno;
        }
    }

    static boolean owned(String name) {
        for (String dir : OWNED) if (dir.equals(name)) return true;
        return false;
    }

    /** Marca de las carpetas de otra app apartadas por repair(). */
    private static final String MARCA_OTRO = ".other-app-";

    /**
     * Recorre la carpeta (hasta 5 niveles y 4000 entradas) y rehace como
     * propios los ficheros y carpetas de otra app. Antes devuelve a su sitio
     * los restos de una reparación interrumpida.
     */
    private static void repair(File dir, int depth, int[] presupuesto) {
        File[] hijos = dir.listFiles();
        if (hijos == null) return;
        // Folders at depths 0 to 5 are walked; a call at depth 6 returns without looking at
        // anything.
        if (depth > 5) return;
        // The timestamp is made only when a foreign folder turns up, and every folder moved aside
        // in this call shares it.
        String sello = null;
        for (File hijo : hijos) {
            // One counter is shared by every level of the recursion and counts skipped entries
            // too. Once it passes 4000, each level returns as soon as it looks at its next entry.
            if (++presupuesto[0] > 4000) return;
            String name = hijo.getName();
            // Restos de una reparación interrumpida: si el nombre original
            // está libre, se pone de vuelta la copia propia o, si no hay, el
            // original apartado.
            if (name.endsWith(".other-app.tmp") || name.endsWith(".mine.tmp")) {
                // The cut drops ".mine.tmp" or ".other-app.tmp" by finding the last dot at or
                // before length-5. For example, "save.dat.mine.tmp" has length 17, so the search
                // starts at index 12 and finds the dot at 8, which leaves "save.dat". This works
                // only because neither "mine" nor "other-app" contains a dot.
                String original = name.substring(0,
                        name.lastIndexOf('.', name.length() - 5));
                File ruta = new File(dir, original);
                File mine = new File(dir, original + ".mine.tmp");
                File otro = new File(dir, original + ".other-app.tmp");
                // The app's own copy is preferred. Nothing is restored unless the original was
                // really moved aside, and never over a name that exists again.
                if (!mine.isFile()) mine = otro;
                if (!ruta.exists() && otro.isFile() && mine.renameTo(ruta)) {
                    Log.w(TAG, "home: " + ruta + " put back from " + mine.getName());
                }
                continue;
            }
            // No se tocan lo ya apartado, los temporales ni, en la raíz, las
            // carpetas que no son de la app.
            if ((hijo.getName().contains(MARCA_OTRO) || hijo.getName().endsWith(".tmp"))
                    || (depth == 0 && hijo.isDirectory() && !owned(hijo.getName()))) {
                continue;
            }
            if (hijo.isDirectory()) {
                // Only EACCES or EPERM mark the folder as another app's. Any other result,
                // including 0, means it is walked instead.
                int sDir = probe(hijo);
                if (sDir == OsConstants.EACCES || sDir == OsConstants.EPERM) {
                    if (sello == null) {
                        sello = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US)
                                .format(new Date());
                    }
                    // La carpeta ajena se aparta con otro nombre y se rehace
                    // copiándola.
                    File apartado = new File(dir, hijo.getName() + MARCA_OTRO + sello);
                    // The folder is renamed first so its name is free; copyTree then recreates it
                    // as the app's own. The marked folder is left in place and skipped on later
                    // runs.
                    if (hijo.renameTo(apartado)) {
                        int[] vuelta = {0};
                        copyTree(apartado, hijo, vuelta);
                        Log.w(TAG, "home: " + hijo + " belonged to another app: made again ("
                                + vuelta[0] + " file(s)); the old one is " + apartado.getName());
                    } else {
                        Log.w(TAG, "home: " + hijo + " belongs to another app and can't be moved aside");
                    }
                } else {
                    repair(hijo, depth + 1, presupuesto);
                }
                continue;
            }
            // Only files that can be read but not written are taken as another app's. Unreadable
            // files can't be copied, so they are left alone.
            if (hijo.canWrite() || !hijo.canRead()) continue;

            // Fichero de otra app: se copia, se aparta el original y la copia
            // toma su nombre. Si la copia no puede ponerse en su sitio, vuelve
            // el original.
            String realName = hijo.getName();
            File mine = new File(dir, realName + ".mine.tmp");
            File otro = new File(dir, realName + ".other-app.tmp");
            // The copy is deleted on failure unless an error message names it as the file left
            // over.
            boolean borrarMio = true;
            try {
                // The full copy is made before the original moves, so a failed copy leaves the
                // original untouched.
                copy(hijo, mine);
                if (!hijo.renameTo(otro)) {
                    throw new IOException("can't move it aside");
                }
                if (!mine.renameTo(hijo)) {
                    // If the copy can't take the name, the original goes back and the copy is
                    // deleted in the catch.
                    if (otro.renameTo(hijo)) {
                        throw new IOException("can't put the copy in its place (the original stays)");
                    }
                    // A partir de aquí la copia se queda: el mensaje la nombra.
                    borrarMio = false;
                    String nombres = "the original is " + otro.getName()
                            + ", the copy " + mine.getName();
                    // Neither temporary is touched here, so nothing is overwritten; the next run
                    // only puts things back where the name is free.
                    if (hijo.exists()) {
                        throw new IOException("can't put the copy in its place, something else took the name: "
                                + nombres);
                    }
                    try {
                        copy(mine, hijo);
                    } catch (IOException e) {
                        // A partial file is removed so that the name is free and the next run can
                        // put a temporary back.
                        hijo.delete();
                        throw new IOException("can't put the copy in its place ("
                                + e.getMessage() + "): " + nombres);
                    }
                    Log.w(TAG, "home: " + hijo + ": the copy couldn't be renamed,"
                            + " so it was copied under the name");
                    if (!mine.delete()) {
                        Log.w(TAG, "home: " + mine + " couldn't be deleted");
                    }
                }
                // The original is deleted only once the copy holds its name.
                if (!otro.delete()) {
                    Log.w(TAG, "home: " + otro + " (the other app's original)"
                            + " couldn't be deleted");
                }
                Log.w(TAG, "home: " + hijo + " belonged to another app: replaced by the app's own copy");
            } catch (IOException e) {
                if (borrarMio) mine.delete();
                Log.w(TAG, "home: " + hijo + " belongs to another app: " + e.getMessage());
            }
        }
    }

    /**
     * Copia un árbol sin las carpetas cache y sin pisar lo que ya existe;
     * suma en copiados los ficheros copiados.
     */
    private static void copyTree(File src, File dst, int[] copiados) {
        // Folders named cache are skipped at any depth, not only at the root.
        if (src.isDirectory() && src.getName().equals("cache")) return;
        if (src.isDirectory()) {
            //noinspection ResultOfMethodCallIgnored
            dst.mkdirs();
            File[] hijos = src.listFiles();
            if (hijos != null) for (File hijo : hijos) {
                copyTree(hijo, new File(dst, hijo.getName()), copiados);
            }
            return;
        }
        // Existing destinations are never overwritten, so repeating a copy is harmless.
        if (!src.canRead() || dst.exists()) return;
        // A un temporal y luego se renombra, para no dejar un destino a medias.
        File tmp = new File(dst.getParentFile(), dst.getName() + ".copy.tmp");
        try {
            copy(src, tmp);
            if (!tmp.renameTo(dst)) throw new IOException("can't rename " + tmp.getName());
            // Only files that reach their final name are counted.
            copiados[0]++;
        } catch (IOException e) {
            tmp.delete();
            Log.w(TAG, "home: copying " + src + ": " + e.getMessage());
        }
    }

    /** Copia con sync y comprueba que el tamaño coincida. */
    static void copy(File src, File dst) throws IOException {
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            // The data is synced before closing; the size check comes after close, so it sees the
            // final length.
            out.getFD().sync();
        }
        if (dst.length() != src.length()) throw new IOException("short copy");
    }

    /**
     * Escribe el texto a un temporal sincronizado y lo renombra al destino; si
     * eso falla, lo escribe directamente sobre el destino.
     */
    static void write(File target, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
        try {
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(bytes);
                out.getFD().sync();
            }
            if (tmp.renameTo(target)) return;
            // El renombre no pisa el destino: se borra y se vuelve a intentar.
            if (!target.delete() || !tmp.renameTo(target)) {
                throw new IOException("can't replace " + target.getName());
            }
        } catch (IOException e) {
            tmp.delete();
            // The fallback write is not synced.
            try (FileOutputStream out = new FileOutputStream(target)) {
                out.write(bytes);
            } catch (IOException e2) {
                throw e;
            }
        }
    }

    /** write() que registra el error y devuelve si salió bien. */
    static boolean writeText(File file, String text) {
        try { write(file, text); return true; }
        catch (IOException e) { Log.e(TAG, "writing " + file + ": " + e); return false; }
    }

    /** Hasta 8 KB del fichero, sin espacios a los lados; "" si no se puede leer. */
    static String read(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int n = 0;
            while (n < buf.length) {
                int r = in.read(buf, n, buf.length - n);
                if (r <= 0) break;
                n += r;
            }
            // Content past 8192 bytes is cut off. Any read error gives "", which chosen() and
            // movedNotice() treat as no path.
            return new String(buf, 0, n, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "";
        }
    }
}
