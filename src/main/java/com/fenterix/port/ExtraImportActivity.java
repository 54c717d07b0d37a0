/*
 * Lets the player choose a folder of event quest files, copies its files into a staging folder
 * under the app home, and later puts them into the active save folder's extra data. The button
 * first checks storage access and asks for it instead when it is missing. It then opens
 * FolderBrowser, which accepts only a folder that holds files and hands the chosen one to stage.
 * applyPending is the second step: it copies what is staged and clears the staging folder only
 * when every copy worked.
 */
package com.fenterix.port;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import io.github.ixvovio.heavenfall.HeavenfallFlags;

import java.io.File;
import java.io.IOException;

/**
 * Misiones de evento: los archivos de datos extra que elige el jugador se dejan preparados y,
 * al abrir el juego, se copian al extdata de la carpeta de partidas activa.
 */
public class ExtraImportActivity extends Activity {
    private static final String TAG = "MH4U";

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        boolean es = Look.es();
        // A one-slot array lets the button's lambda, built before Look.task returns, reach the
        // status view that is assigned afterwards.
        TextView[] status = new TextView[1];
        status[0] = Look.task(this, es ? "MISIONES DE EVENTO" : "EVENT QUESTS", es
                ? "Elige la carpeta con los archivos de las misiones de evento. Se añaden a tu partida al abrir el juego."
                : "Choose the folder with the event quest files. They are added to your save when the game opens.",
                es ? "Elegir carpeta" : "Choose folder", v -> {
            if (!HeavenfallScreens.hasAccess(this)) {
                HeavenfallScreens.requestAccess(this);
                return;
            }
            FolderBrowser.open(this, null, es ? "LAS MISIONES" : "THE QUESTS",
                    f -> files(f).length > 0,
                    (f, ok) -> ok ? (es ? "✓ Hay archivos aquí." : "✓ Files are here.")
                            : (es ? "Aquí no hay archivos." : "No files here."),
                    f -> {
                        int staged = stage(this, f);
                        Look.say(status[0], staged > 0 ? null : es ? "No se pudo copiar nada." : "Nothing could be copied.",
                                es ? staged + " archivo(s) listos para el juego." : staged + " file(s) ready for the game.");
                    }, null, false);
        });
    }

    /**
     * Takes only plain files directly inside the folder; a folder that can't be listed gives an
     * empty array, so callers need no null check.
     */
    private static File[] files(File folder) {
        File[] files = folder.listFiles(File::isFile);
        return files == null ? new File[0] : files;
    }

    private static File staging(Context context) {
        return new File(new File(AppHome.home(context), "user"), "extra_import");
    }

    /** Copies the folder's files to the staged place; how many were copied. */
    static int stage(Context context, File folder) {
        int copied = 0;
        for (File f : files(folder)) {
            try {
                // copyTree's count is added for each file. A file that fails is logged and the
                // rest still copy, so the staging folder may end up partly filled.
                copied += SaveFolder.copyTree(f, new File(staging(context), f.getName()));
            } catch (IOException e) {
                Log.w(TAG, "event quests: " + f + ": " + e);
            }
        }
        return copied;
    }

    /**
     * Puts the staged files into each extra data container of the active save folder (the
     * first one when there is none yet), before the game's native code starts.
     */
    static void applyPending(Context context) {
        File[] staged = files(staging(context));
        // With nothing staged there is nothing to do, so the save folder is not even looked up.
        if (staged.length == 0) return;
        File extdata = new File(SaveFolder.sdmc(SaveFolder.active(context)), "extdata/00000000");
        boolean any = false;
        try {
            for (String id : HeavenfallFlags.EXTDATA_IDS) {
                File user = new File(extdata, id + "/user");
                // Only containers already present under extdata/00000000 get the files, and each
                // of them gets every staged file.
                if (!user.isDirectory()) continue;
                any = true;
                for (File f : staged) SaveFolder.copyTree(f, new File(user, f.getName()));
            }
            // When no container exists yet, the files go into the first id's user folder, which
            // copyTree creates.
            if (!any) {
                for (File f : staged) {
                    SaveFolder.copyTree(f, new File(extdata, HeavenfallFlags.EXTDATA_IDS[0] + "/user/" + f.getName()));
                }
            }
            Log.i(TAG, "event quests: " + staged.length + " file(s) added");
            // Reached only when every copy succeeded; after an IOException the staged files stay
            // in place for the next call.
            BuilderTools.deleteTree(staging(context));
        } catch (IOException e) {
            Log.w(TAG, "event quests: " + e);
        }
    }
}
