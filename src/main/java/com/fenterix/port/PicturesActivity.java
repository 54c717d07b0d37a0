/*
 * Lets the player pick one or more images with the system document picker and copies each into
 * user/pictures under the app home. onActivityResult gathers the chosen URIs, hands them one at a
 * time to importPicture, and reports how many were copied out of how many were picked. The count
 * is shown in gold when every pick was copied and in the alert colour otherwise.
 */
package com.fenterix.port;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Importa las imágenes que elige el jugador a la carpeta pictures de la app, para el juego. */
public class PicturesActivity extends Activity {
    private static final int PICK = 1;
    private TextView status;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        boolean es = Look.es();
        status = Look.task(this, es ? "IMPORTAR IMÁGENES" : "IMPORT PICTURES",
                es ? "Elige una o varias imágenes para el juego." : "Choose one or more pictures for the game.",
                es ? "Elegir" : "Choose", v -> startActivityForResult(
                        new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK));
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Results for another request code, a cancelled pick or a missing intent are ignored and
        // leave the status as it was.
        if (code != PICK || result != RESULT_OK || data == null) return;
        List<Uri> picked = new ArrayList<>();
        ClipData many = data.getClipData();
        // Several chosen files arrive in the ClipData, while a single pick may come only as the
        // intent's data, so both places are read.
        if (many != null) {
            for (int i = 0; i < many.getItemCount(); i++) picked.add(many.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            picked.add(data.getData());
        }
        int copied = 0;
        for (Uri uri : picked) {
            if (importPicture(this, uri)) copied++;
        }
        boolean es = Look.es();
        // With nothing picked both counts are 0, so the status reads "0 of 0" and is still gold.
        status.setTextColor(copied == picked.size() ? Look.GOLD : Look.ALERT);
        status.setText(es ? copied + " de " + picked.size() + " imagen(es) importadas."
                : copied + " of " + picked.size() + " picture(s) imported.");
    }

    static File pictures(Context context) {
        return new File(new File(AppHome.home(context), "user"), "pictures");
    }

    /** Copies one picture under its name; anything that is not an image is refused. */
    static boolean importPicture(Context context, Uri uri) {
        String type = context.getContentResolver().getType(uri);
        String name = ImportActivity.nameOf(context, uri);
        // The name must also pass SaveFolder.valid (not empty, not starting with a dot, no slash
        // or backslash), so it stays a single file name inside the pictures folder.
        if (type == null || !type.startsWith("image/") || !SaveFolder.valid(name)) return false;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // A null stream from the resolver counts as a failed copy, like an IOException.
            if (in == null) return false;
            ImportActivity.copy(in, new File(pictures(context), name));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
