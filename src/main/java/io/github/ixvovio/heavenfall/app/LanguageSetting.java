/*
 * Keeps the app's chosen language as the Interface/Language entry of the settings file that
 * HeavenfallScreens.appSettingsFile names. An empty code means the system's language. When that
 * entry is absent, get looks for an older value in shared preferences, copies it into the file and
 * removes it from the preferences. set rewrites the entry, and next steps through Languages.CODES.
 * wrap applies the choice to an activity's Context. Because wrap goes through get, any activity
 * start can trigger that one-time move.
 */
package io.github.ixvovio.heavenfall.app;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.fenterix.port.HeavenfallScreens;

import io.github.ixvovio.heavenfall.IniText;
import io.github.ixvovio.heavenfall.Languages;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/** The app's language, kept in the panel's settings file; empty means the system's. */
final class LanguageSetting {
    private static final String KEY = "language";
    private static final String PREFS = "heavenfall_screens";

    private LanguageSetting() {}

    /**
     * The file's entry wins whenever it is present. The preferences are only read when the file
     * has no such entry, and the result is empty when neither source holds a code.
     */
    static String get(Context context) {
        File source = HeavenfallScreens.appSettingsFile(context);
        String text = read(source);
        String panel = IniText.get(text, "Interface", "Language");
        if (panel != null) return Languages.normalize(IniText.launcherLanguage(panel));

        // An older value in the shared preferences moves into the settings file.
        String stored = "";
        try {
            stored = Languages.normalize(context.getSharedPreferences(PREFS, 0).getString(KEY, ""));
        } catch (RuntimeException ignored) {}
        // The preference is removed only after the write reports success, so a failed write keeps
        // the old value for the next call to retry.
        if (!stored.isEmpty()
                && write(source, IniText.set(text, "Interface", "Language", IniText.panelLanguage(stored)))) {
            try {
                context.getSharedPreferences(PREFS, 0).edit().remove(KEY).apply();
            } catch (RuntimeException ignored) {}
        }
        return stored;
    }

    static void set(Context context, String code) {
        File source = HeavenfallScreens.appSettingsFile(context);
        write(source, IniText.set(read(source), "Interface", "Language",
                IniText.panelLanguage(Languages.normalize(code))));
    }

    /**
     * A missing file and a read error both come back as empty text rather than an exception.
     */
    private static String read(File source) {
        try {
            return source.isFile() ? new String(Files.readAllBytes(source.toPath()),
                    StandardCharsets.UTF_8) : "";
        } catch (IOException ignored) {
            return "";
        }
    }

    private static boolean write(File target, String content) {
        return HeavenfallScreens.writeText(target, content);
    }

    /** The language after the given one in {@link Languages#CODES}, wrapping around. */
    static String next(String current) {
        String[] codes = Languages.CODES;
        // Example with three codes: a current equal to codes[2] wraps to codes[(2 + 1) % 3], which
        // is codes[0]. A current that matches no code also gives codes[0].
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equals(Languages.normalize(current))) return codes[(i + 1) % codes.length];
        }
        return codes[0];
    }

    /** Gives an activity the chosen language; otherwise we use the system's. */
    static Context wrap(Context context) {
        String code = get(context);
        // An earlier call with a chosen code may have changed the process default locale, so it is
        // set back to the system's first locale. The context is returned unchanged.
        if (code.isEmpty()) {
            Locale system = Resources.getSystem()
                    .getConfiguration().getLocales().get(0);
            if (!system.equals(Locale.getDefault())) {
                Locale.setDefault(system);
            }
            return context;
        }

        Locale locale = new Locale(code);
        // Both the process default locale and the returned context's copied configuration carry
        // the code, so formatting and resource lookup agree.
        Locale.setDefault(locale);
        Configuration configuration =
                new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
