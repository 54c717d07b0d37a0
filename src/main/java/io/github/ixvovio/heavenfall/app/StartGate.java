package io.github.ixvovio.heavenfall.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.fenterix.port.HeavenfallBridge;

import io.github.ixvovio.heavenfall.Installed;
import io.github.ixvovio.heavenfall.LauncherMod;
import io.github.ixvovio.heavenfall.ModCode;
import io.github.ixvovio.heavenfall.StartCheck;
import io.github.ixvovio.heavenfall.UpdateCheck;

/**
 * The question the start asks before anything leaves this screen: whether the
 * installed record, the mod code, the phone library and the wanted edition
 * allow the game to start.
 */
public final class StartGate {

    private StartGate() {}

    /** Null when the start may go ahead, the problem otherwise. */
    public static StartCheck.Problem problem(Context context) {
        Context app = context.getApplicationContext();
        Wiring.install(app);
        Installed record = UpdateCheck.readInstalled(Locations.installedFile(app));
        // The mod code is only digested when there is an installed record; without one the digest
        // stays null.
        String digest = record == null ? null
                : ModCode.digestOrNull(LauncherMod.modDir(Locations.home(app)));
        StartCheck.Problem found = StartCheck.check(
                record, digest,
                PhoneLibraryBuilder.stateOf(app), HeavenfallBridge.wantedId(app));
        // Every refusal is logged.
        if (found != null) Log.w("Heavenfall", "start refused: " + found);
        return found;
    }

    /** The sentence of a refusal, in the current locale. */
    public static String text(Context context, StartCheck.Problem problem) {
        return Texts.resolve(context, problem.text);
    }

    /**
     * Shows the refusal, sends the player back to the home screen and closes the
     * current one.
     */
    public static void refuse(Activity current, StartCheck.Problem problem) {
        Toast.makeText(current, Texts.resolve(current, problem.text), Toast.LENGTH_LONG).show();
        // CLEAR_TOP with SINGLE_TOP returns to an existing home screen and drops what lies above
        // it, instead of stacking a new home screen.
        current.startActivity(new Intent(current, HomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        current.finish();
    }
}
