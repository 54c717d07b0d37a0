/*
 * Asks the home screen to pin a shortcut to the launcher, tells the player in a toast whether the
 * request could be made, and closes at once.
 */
package com.fenterix.port;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.widget.Toast;

import io.github.ixvovio.heavenfall.app.HomeActivity;

/**
 * Fija en la pantalla de inicio un acceso que abre el lanzador (nunca el juego directamente,
 * que la regla de entrada rechaza) y se cierra.
 */
public class ShortcutActivity extends Activity {
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        ShortcutManager shortcuts = getSystemService(ShortcutManager.class);
        // The short-circuit means requestPinShortcut is only called when the manager exists and
        // pinning is supported. asked being true means the request was sent, not that the player
        // accepted it.
        boolean asked = shortcuts != null && shortcuts.isRequestPinShortcutSupported()
                && shortcuts.requestPinShortcut(shortcut(this), null);
        Toast.makeText(this, asked
                ? (Look.es() ? "Acepta el acceso directo en la pantalla de inicio." : "Accept the shortcut on the home screen.")
                : (Look.es() ? "Esta pantalla de inicio no admite accesos directos." : "This home screen takes no shortcuts."),
                Toast.LENGTH_LONG).show();
        finish();
    }

    /** The launcher's shortcut. */
    static ShortcutInfo shortcut(Context context) {
        Intent open = new Intent(context, HomeActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        // The id "play" is the same on every call. The intent carries the launcher's main action
        // and category.
        return new ShortcutInfo.Builder(context, "play")
                .setShortLabel(context.getString(R.string.app_name))
                .setIcon(Icon.createWithResource(context, R.mipmap.ic_launcher))
                .setIntent(open)
                .build();
    }
}
