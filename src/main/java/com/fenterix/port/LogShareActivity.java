/*
 * Builds a plain-text diagnostic report when the page opens, writes it to the file
 * LogProvider.report names, and lets the player send that file through the system share chooser.
 * The report joins a header line with every file in the diagnostics log folder, the process exit
 * summary and the builder log, each as a titled section, and the whole text then goes through
 * Diag.mask. The Share button is enabled only when that write succeeded.
 */
package com.fenterix.port;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.io.File;

/**
 * Compartir el registro: escribe el informe (los registros de diagnóstico, el último fallo, cómo
 * terminaron los procesos y el registro de la compilación) y lo comparte con permiso de lectura.
 * Con el extra "crash" explica que el juego se cerró por un fallo.
 */
public class LogShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        boolean es = Look.es();
        boolean crash = getIntent().getBooleanExtra("crash", false);
        LinearLayout page = Look.page(this, es ? "COMPARTIR EL REGISTRO" : "SHARE THE LOG");
        page.addView(Look.text(this, crash
                ? (es ? "El juego se cerró por un fallo. Comparte el registro para que se pueda arreglar."
                      : "The game closed because of a fault. Share the log so it can be fixed.")
                : (es ? "El registro dice qué hizo la app y el juego, sin datos personales."
                      : "The log tells what the app and the game did, without personal data."),
                15, Look.CREAM, false));
        // The report is written once, at creation, so Share sends the text as it stood when the
        // page opened, not as the logs are at the moment of sharing.
        boolean written = AppHome.writeText(LogProvider.report(this), report(this, crash));
        Look.add(page, es ? "Compartir" : "Share", true, v -> share()).setEnabled(written);
        Look.add(page, es ? "Volver" : "Back", false, v -> finish());
    }

    private void share() {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, LogProvider.uri(this, false))
                .putExtra(Intent.EXTRA_SUBJECT, "MH4U log")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The read grant is added to the chooser intent as well, since that is the intent actually
        // started here.
        startActivity(Intent.createChooser(send, Look.es() ? "Compartir el registro" : "Share the log")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    /** The report's text. */
    static String report(Context context, boolean crash) {
        StringBuilder out = new StringBuilder("MH4U log, " + Notices.version(context)
                + (crash ? ", after a crash" : "") + "\n");
        File diag = Diag.logFile(context).getParentFile();
        File[] logs = diag.listFiles(File::isFile);
        // listFiles returns null when the folder is missing or can't be listed; then the report
        // has no log-file sections.
        if (logs != null) {
            // File ordering compares path names, so the sections come out in name order whatever
            // order listFiles gave.
            java.util.Arrays.sort(logs);
            for (File log : logs) section(out, log.getName(), BuilderTools.readText(log));
        }
        section(out, "how the app's processes ended", Diag.exits(context));
        section(out, "builder", BuilderTools.readText(BuilderService.logFile(context)));
        return Diag.mask(out.toString());
    }

    private static void section(StringBuilder out, String name, String text) {
        // Empty text is shown as "(empty)" so each section still has a line under its title; other
        // text is appended as it is, with no newline added.
        out.append("\n== ").append(name).append(" ==\n").append(text.isEmpty() ? "(empty)\n" : text);
    }
}
