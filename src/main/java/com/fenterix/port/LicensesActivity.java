/*
 * Shows the bundled licenses.txt asset, read whole as UTF-8, under a title in Spanish or English,
 * with a Back button that closes the page.
 */
package com.fenterix.port;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Las licencias y los créditos de lo que trae la app, del texto assets/licenses.txt. */
public class LicensesActivity extends Activity {
    static final String ASSET = "licenses.txt";

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        boolean es = Look.es();
        LinearLayout page = Look.page(this, es ? "LICENCIAS Y CRÉDITOS" : "LICENCES AND CREDITS");
        String text;
        try (InputStream in = getAssets().open(ASSET)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // If the asset can't be opened or read, the exception's message is shown instead;
            // String.valueOf prints a null message as "null" rather than failing.
            text = String.valueOf(e.getMessage());
        }
        page.addView(Look.text(this, text, 14, Look.CREAM, false));
        Look.add(page, es ? "Volver" : "Back", true, v -> finish());
    }
}
