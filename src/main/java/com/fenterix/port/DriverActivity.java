package com.fenterix.port;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Importa un paquete de controlador gráfico (.zip con su librería .so) a la carpeta drivers de
 * la app, de donde el juego lo carga.
 */
public class DriverActivity extends Activity {
    private static final int PICK = 1;
    private TextView status;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        boolean es = Look.es();
        LinearLayout page = Look.page(this, es ? "CONTROLADOR GRÁFICO" : "GRAPHICS DRIVER");
        page.addView(Look.text(this, es ? "Elige el paquete del controlador (.zip). El juego lo usa al abrirse."
                : "Choose the driver package (.zip). The game uses it when it opens.", 15, Look.CREAM, false));
        status = Look.text(this, "", 15, Look.GOLD, false);
        page.addView(status);
        Look.add(page, es ? "Elegir" : "Choose", true, v -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/zip"), PICK));
        Look.add(page, es ? "Volver" : "Back", false, v -> finish());
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code != PICK || result != RESULT_OK || data == null || data.getData() == null) return;
        String problem;
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            problem = importDriver(this, in, ImportActivity.nameOf(this, data.getData()));
        } catch (IOException e) {
            problem = e.getMessage();
        }
        status.setTextColor(problem == null ? Look.GOLD : Look.ALERT);
        status.setText(problem == null ? (Look.es() ? "Controlador importado." : "Driver imported.") : problem);
    }

    static File drivers(Context context) {
        return new File(AppHome.home(context), "drivers");
    }

    /** Unpacks the package into drivers/&lt;its name&gt;; a package without a .so is refused. */
    static String importDriver(Context context, InputStream zip, String zipName) throws IOException {
        boolean es = Look.es();
        String name = zipName.replaceFirst("(?i)\\.zip$", "");
        if (!SaveFolder.valid(name)) return es ? "Ese nombre no se puede usar." : "That name can't be used.";
        File temp = new File(drivers(context), ".import-" + name);
        BuilderTools.deleteTree(temp);
        try {
            ImportActivity.unzip(zip, temp);
            if (!holdsLibrary(temp)) {
                return es ? "El paquete no tiene ninguna librería .so." : "The package holds no .so library.";
            }
            File target = new File(drivers(context), name);
            BuilderTools.deleteTree(target);
            if (!temp.renameTo(target)) throw new IOException("can't name " + target);
            return null;
        } finally {
            BuilderTools.deleteTree(temp);
        }
    }

    private static boolean holdsLibrary(File folder) {
        File[] files = folder.listFiles();
        if (files == null) return false;
        for (File f : files) {
            if (f.isDirectory() ? holdsLibrary(f) : f.getName().endsWith(".so")) return true;
        }
        return false;
    }
}
