package com.fenterix.port;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import io.github.ixvovio.heavenfall.SaveTransfer;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Importa una partida (la carpeta de su id de título, con data/system) dejándola preparada en
 * save_import, o la exporta (extra "export") a una carpeta que elige el jugador. La importación,
 * o el deshacer, se aplica en el siguiente arranque del juego, antes de su código nativo.
 */
public class SaveActivity extends Activity {
    private static final String TAG = "MH4U";
    /** In save_import: what is staged ("import", or "undo" and the copy's name), written last. */
    static final String STAGED = "staged.txt";
    private static final String[] REGIONS = {SaveTransfer.USA, SaveTransfer.EUR, SaveTransfer.JPN};

    private boolean es;
    private TextView status;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        es = Look.es();
        boolean export = getIntent().getBooleanExtra("export", false);
        status = Look.task(this, export
                ? (es ? "EXPORTAR PARTIDA" : "EXPORT SAVE") : (es ? "IMPORTAR PARTIDA" : "IMPORT SAVE"), export
                ? (es ? "Copia tu partida a una carpeta que elijas." : "Copies your save to a folder you choose.")
                : (es ? "Elige la carpeta de la partida: la de su id (00126300, 00126100 o 0011d700), con data/system dentro. Se pone en su sitio al abrir el juego; tu partida de ahora se guarda para poder deshacerlo."
                      : "Choose the save's folder: the one named after its id (00126300, 00126100 or 0011d700), with data/system inside. It is put in place when the game opens; your current save is kept so it can be undone."),
                es ? "Elegir carpeta" : "Choose folder", v -> {
            if (!HeavenfallScreens.hasAccess(this)) {
                HeavenfallScreens.requestAccess(this);
            } else if (export) {
                FolderBrowser.open(this, null, es ? "¿DÓNDE SE COPIA?" : "WHERE TO?", f -> f.canWrite(),
                        (f, ok) -> ok ? "" : (es ? "No se puede escribir aquí." : "This folder can't be written."),
                        this::export, null, false);
            } else {
                FolderBrowser.open(this, null, es ? "LA PARTIDA" : "THE SAVE", SaveActivity::holdsSave,
                        (f, ok) -> ok ? (es ? "✓ Aquí hay una partida." : "✓ A save is here.")
                                : (es ? "Entra a la carpeta de la partida." : "Go into the save's folder."),
                        f -> Look.say(status, stageImport(this, f, es), es ? "Lista: se pondrá al abrir el juego."
                                : "Ready: it is put in place when the game opens."),
                        null, false);
            }
        });
    }

    private void export(File into) {
        File target = new File(into, "mh4u-save-" + stamp());
        try {
            Look.say(status, SaveFolder.copySaveInto(SaveFolder.active(this), target) ? null
                    : (es ? "No hay partida que exportar." : "There is no save to export."),
                    (es ? "Copiada a " : "Copied to ") + target);
        } catch (IOException e) {
            Look.say(status, String.valueOf(e.getMessage()), null);
        }
    }

    /** A save's folder: named after a region's id, with data/system. */
    static boolean holdsSave(File folder) {
        return region(folder.getName()) != null && new File(folder, "data/system").isFile();
    }

    private static String region(String name) {
        for (String id : REGIONS) if (id.equalsIgnoreCase(name)) return id;
        return null;
    }

    private static File staging(Context context) {
        return new File(AppHome.home(context), "save_import");
    }

    private static String stamp() {
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
    }

    /** Stages the save in {@code folder} for the next start; null, or the problem. */
    static String stageImport(Context context, File folder, boolean es) {
        String id = region(folder.getName());
        if (id == null || !holdsSave(folder)) {
            return es ? "Esa carpeta no tiene una partida." : "That folder holds no save.";
        }
        String problem = refusal(current(SaveFolder.active(context)), id, es);
        if (problem != null) return problem;
        return stage(context, folder, id, "import", es);
    }

    private static String refusal(String current, String incoming, boolean es) {
        return SaveTransfer.takes(current, incoming) ? null
                : es ? "Una partida japonesa y una de otra región no se pueden cambiar entre sí."
                     : "A Japanese save and one of another region can't replace each other.";
    }

    private static String stage(Context context, File folder, String id, String what, boolean es) {
        File staging = staging(context);
        BuilderTools.deleteTree(staging);
        try {
            SaveFolder.copyTree(folder, new File(staging, id));
            AppHome.write(new File(staging, STAGED), what);
            return null;
        } catch (IOException e) {
            BuilderTools.deleteTree(staging);
            return (es ? "No se pudo preparar: " : "It could not be staged: ") + e.getMessage();
        }
    }

    /**
     * Stages putting back the newest import copy; null, or the text of why not. The copy is
     * marked as restored once it is back in place.
     */
    static String stageUndo(Activity from) {
        boolean es = Look.es();
        File copy = SaveTransfer.undoCopy(SaveFolder.backups(from));
        if (copy == null) return es ? "No hay importación que deshacer." : "There is no import to undo.";
        for (String id : REGIONS) {
            File save = new File(copy, id);
            if (new File(save, "data/system").isFile()) {
                return stage(from, save, id, SaveTransfer.UNDO_MARK + "\n" + copy.getName(), es);
            }
        }
        return es ? "La copia no tiene partida." : "The copy holds no save.";
    }

    /** The region id of the save in a save folder, or null. */
    static String current(File active) {
        for (String id : REGIONS) {
            if (new File(SaveFolder.sdmc(active), SaveFolder.TITLES + "/" + id + "/data").isDirectory()) return id;
        }
        return null;
    }

    /**
     * Puts a staged import or undo in place, before the game's native code starts: the current
     * save is first kept in the backups folder as an import copy (an undo's as an "undo" one).
     */
    static void applyPending(Context context) {
        File staging = staging(context);
        File marker = new File(staging, STAGED);
        if (!marker.isFile()) return;
        String[] what = AppHome.read(marker).split("\n");
        boolean undo = SaveTransfer.UNDO_MARK.equals(what[0]);
        File active = SaveFolder.active(context);
        File titles = new File(SaveFolder.sdmc(active), SaveFolder.TITLES);
        String current = current(active);
        try {
            File[] staged = staging.listFiles(File::isDirectory);
            String incoming = staged != null && staged.length == 1 ? region(staged[0].getName()) : null;
            if (incoming == null || refusal(current, incoming, false) != null) {
                Log.w(TAG, "save: the staged save is refused (" + incoming + " over " + current + ")");
                return;
            }
            File backups = SaveFolder.backups(context);
            String base = stamp() + "-" + SaveTransfer.backupKind(undo);
            File keep = new File(backups, base);
            for (int n = 2; keep.exists(); n++) keep = new File(backups, base + "-" + n);
            SaveFolder.copySaveInto(active, keep);
            String target = current != null ? current : incoming;
            BuilderTools.deleteTree(new File(titles, target + "/data"));
            SaveFolder.copyTree(new File(staged[0], "data"), new File(titles, target + "/data"));
            if (undo && what.length > 1) AppHome.write(new File(new File(backups, what[1]), SaveTransfer.RESTORED), "");
            Log.i(TAG, "save: " + (undo ? "the import undone" : "imported") + " into " + target);
        } catch (IOException e) {
            Log.w(TAG, "save: " + e);
        } finally {
            BuilderTools.deleteTree(staging);
        }
    }
}
