/*
 * Lets the player pick a driver .zip through the system document picker and unpacks it into a
 * named folder under the app home's drivers folder. onCreate builds a screen whose Choose button
 * starts the picker. onActivityResult opens the picked document and passes its stream and display
 * name to importDriver. The text that comes back, or the message of a failed read, goes to the
 * status line.
 */
package com.fenterix.port;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Importa un paquete de controlador gráfico (.zip con su librería .so) a la carpeta drivers de
 * la app, de donde el juego lo carga.
 */
public class DriverActivity extends Activity {
    /**
     * Request code that ties the picker's answer back to this screen in onActivityResult.
     */
    private static final int PICK = 1;
    private TextView status;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        boolean es = Look.es();
        status = Look.task(this, es ? "CONTROLADOR GRÁFICO" : "GRAPHICS DRIVER",
                es ? "Elige el paquete del controlador (.zip). El juego lo usa al abrirse."
                   : "Choose the driver package (.zip). The game uses it when it opens.",
                es ? "Elegir" : "Choose", v -> startActivityForResult(
                        new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("application/zip"), PICK));
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // A cancelled picker, another request code, or an answer with no document returns here
        // without touching the status line.
        if (code != PICK || result != RESULT_OK || data == null || data.getData() == null) return;
        String problem;
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            problem = importDriver(this, in, ImportActivity.nameOf(this, data.getData()));
        } catch (IOException e) {
            problem = e.getMessage();
        }
        Look.say(status, problem, Look.es() ? "Controlador importado." : "Driver imported.");
    }

    static File drivers(Context context) {
        return new File(AppHome.home(context), "drivers");
    }

    /** Unpacks the package into drivers/&lt;its name&gt;; a package without a .so is refused. */
    static String importDriver(Context context, InputStream zip, String zipName) throws IOException {
        boolean es = Look.es();
        // Only a trailing .zip is dropped, in any letter case: mydriver.ZIP gives the folder name
        // mydriver, while a name without that ending is used whole.
        String name = zipName.replaceFirst("(?i)\\.zip$", "");
        if (!SaveFolder.valid(name)) return es ? "Ese nombre no se puede usar." : "That name can't be used.";
        // The check runs on the unpacked folder and returns null to accept it, or the player's
        // text when no .so is found.
        return ImportActivity.unpack(zip, drivers(context), name, driver -> holdsLibrary(driver) ? null
                : es ? "El paquete no tiene ninguna librería .so." : "The package holds no .so library.");
    }

    private static boolean holdsLibrary(File folder) {
        File[] files = folder.listFiles();
        if (files == null) return false;
        for (File f : files) {
            // Searches subfolders to any depth, so a .so nested inside the package counts; a
            // folder that can't be listed counts as holding none.
            if (f.isDirectory() ? holdsLibrary(f) : f.getName().endsWith(".so")) return true;
        }
        return false;
    }
}
