/*
 * Static helpers that read the installed version name and the Updates switch in the app's ini
 * file. updatesOn scans the file line by line, tracking the current section. beforeGame runs its
 * callback immediately on the calling thread and shows nothing.
 */
package com.fenterix.port;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import io.github.ixvovio.heavenfall.IniText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

final class Notices {

    private Notices() {
    }

    /** versionName del APK instalado; en blanco si no se lee. */
    static String version(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Lee Updates en la sección [Interface] de mh4u-app.ini: off, never, 0,
     * false y no los apagan; sin ini o sin la clave quedan prendidos.
     */
    static boolean updatesOn(Context c) {
        File ini = new File(AppHome.home(c), IniText.FILE);
        // A missing or unreadable file throws here and ends in the default of true.
        try (BufferedReader r = new BufferedReader(new FileReader(ini))) {
            String s;
            String section = "";
            while ((s = r.readLine()) != null) {
                s = s.trim();
                // A header line replaces the current section; key lines before any header have an
                // empty section and are skipped.
                if (s.startsWith("[") && s.endsWith("]")) {
                    section = s.substring(1, s.length() - 1).trim();
                    continue;
                }
                int i = s.indexOf('=');
                // i <= 0 skips lines with no '=' as well as lines with an empty key such as
                // "=off"; a commented line like "; Updates=off" has the key "; Updates" and does
                // not match.
                if (i <= 0 || !section.equalsIgnoreCase("Interface")) {
                    continue;
                }
                if (!s.substring(0, i).trim().equalsIgnoreCase("Updates")) {
                    continue;
                }
                // Only the first Updates key in [Interface] counts. "Updates = NO" becomes "no"
                // and returns false, while any other value, such as "weekly", keeps updates on.
                String v = s.substring(i + 1).trim().toLowerCase(Locale.ROOT);
                return !(v.equals("off") || v.equals("never") || v.equals("0")
                        || v.equals("false") || v.equals("no"));
            }
        } catch (IOException ignored) {
        }
        return true;
    }

    static void beforeGame(Activity a, Runnable onConfirmed) {
        onConfirmed.run();
    }
}
