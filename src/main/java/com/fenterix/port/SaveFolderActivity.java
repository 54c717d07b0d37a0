/*
 * Lists the save folders, shows which one is active and which switch is staged, and lets the
 * player stage a switch or make a new folder. Staging only writes the pending name;
 * SaveFolder.applyPending later turns it into the active folder. The gate runs the game's start at
 * once when a folder is already recorded, and otherwise asks first.
 */
package com.fenterix.port;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.util.Arrays;

/**
 * Las carpetas de partidas: cuál está activa, cambiar a otra (se aplica al abrir el juego) y
 * crear una nueva.
 */
public class SaveFolderActivity extends Activity {

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // show is called again after each staging, so the page is built anew from what is on disk.
        show();
    }

    private void show() {
        boolean es = Look.es();
        LinearLayout page = Look.page(this, es ? "CARPETA DE PARTIDAS" : "SAVE FOLDER");
        // SaveFolder.active makes the folder when it is missing, so it normally shows up in the
        // list below.
        String active = SaveFolder.active(this).getName();
        String pending = SaveFolder.pending(this);
        page.addView(Look.text(this, (es ? "Activa: " : "Active: ") + active
                + (pending == null ? "" : (es ? "\nAl abrir el juego: " : "\nWhen the game opens: ") + pending),
                15, Look.CREAM, false));
        File[] folders = SaveFolder.root(this).listFiles(File::isDirectory);
        if (folders != null) {
            Arrays.sort(folders);
            for (File folder : folders) {
                String name = folder.getName();
                // The staged name is marked when there is one, otherwise the active one: with
                // active "default" and pending "hunt2", only "hunt2" is marked.
                Look.add(page, name, name.equals(pending != null ? pending : active), v -> {
                    SaveFolder.stage(this, name);
                    show();
                });
            }
        }
        EditText name = new EditText(this);
        name.setTextColor(Look.CREAM);
        name.setHint(es ? "Nombre de la carpeta nueva" : "New folder's name");
        name.setHintTextColor(Look.EDGE);
        page.addView(name);
        Look.add(page, es ? "Crear y usar" : "Make and use", false, v -> {
            String wanted = name.getText().toString().trim();
            // mkdirs returns false for a folder that already exists, so the isDirectory check lets
            // an existing name be chosen again. A name such as ".x" or "a/b" fails valid and gets
            // the error, and the early return skips redrawing so the error stays visible.
            if (SaveFolder.valid(wanted) && (new File(SaveFolder.root(this), wanted).mkdirs()
                    || new File(SaveFolder.root(this), wanted).isDirectory())) {
                SaveFolder.stage(this, wanted);
            } else {
                name.setError(es ? "Ese nombre no vale." : "That name can't be used.");
                return;
            }
            show();
        });
        Look.add(page, es ? "Volver" : "Back", false, v -> finish());
    }

    /**
     * Lets the game start only once a save folder is set: the first time the player is asked to
     * keep the usual one or to choose.
     */
    static void gate(Activity from, Runnable start) {
        if (SaveFolder.chosen(from)) {
            start.run();
            return;
        }
        boolean es = Look.es();
        Look.notice(from, es ? "TU PARTIDA" : "YOUR SAVE",
                es ? "La partida se guarda en la carpeta de partidas «" + SaveFolder.DEFAULT
                        + "». Puedes tener otras y cambiar entre ellas."
                   : "The save is kept in the save folder \"" + SaveFolder.DEFAULT
                        + "\". You can have others and switch between them.",
                new Look.Choice(es ? "Continuar" : "Continue", true, () -> {
                    // Staging and then applying at once writes the active name, so chosen is true
                    // on the next call and this notice is not shown again. "Choose another" opens
                    // the folder screen without starting the game.
                    SaveFolder.stage(from, SaveFolder.DEFAULT);
                    SaveFolder.applyPending(from);
                    start.run();
                }),
                new Look.Choice(es ? "Elegir otra" : "Choose another", false,
                        () -> from.startActivity(HeavenfallScreens.saveFolderIntent(from))));
    }
}
