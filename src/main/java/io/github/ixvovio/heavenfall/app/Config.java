package io.github.ixvovio.heavenfall.app;

import android.content.Context;
import android.util.Log;

import io.github.ixvovio.heavenfall.BuildNeeds;
import io.github.ixvovio.heavenfall.Editions;
import io.github.ixvovio.heavenfall.Tuning;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Where the edition facts and the randomizer's tuning come from inside the app: read once from
 * the APK's assets and then kept.
 */
public final class Config {

    private static final String TAG = "Heavenfall";
    private static final String TOOLS_ASSET = "builder/tools.zip";

    /**
     * Each cache is filled on first request and never cleared. Two threads arriving together may
     * both read and parse; the last write is kept, and each returns what it parsed.
     */
    private static volatile Editions editions;
    private static volatile Tuning tuning;
    private static volatile BuildNeeds buildNeeds;

    private Config() {}

    public static Editions editions(Context context) {
        // Read the volatile field once, so the null check and the return see the same value.
        Editions found = editions;
        if (found == null) {
            // A missing asset throws before the field is set, so nothing is cached and the next
            // call reads again.
            found = Editions.parse(asset(context, "heavenfall/editions.json"));
            editions = found;
        }
        return found;
    }

    public static Tuning tuning(Context context) {
        Tuning found = tuning;
        if (found == null) {
            found = Tuning.parse(asset(context, "heavenfall/tuning.json"));
            tuning = found;
        }
        return found;
    }

    /**
     * The build's own needs, read from config/build_tuning.json inside the build tools the APK
     * bundles. When that file is missing or cannot be read, BuildNeeds.NONE is used and the
     * build checks its own needs.
     */
    public static BuildNeeds buildNeeds(Context context) {
        BuildNeeds found = buildNeeds;
        if (found == null) {
            try (ZipInputStream tools = new ZipInputStream(new BufferedInputStream(
                    context.getAssets().open(TOOLS_ASSET)))) {
                ZipEntry entry;
                while ((entry = tools.getNextEntry()) != null) {
                    if (entry.getName().equals("config/build_tuning.json")) {
                        // Reads only this entry: the zip stream reports end of input at the end of
                        // the current entry.
                        found = BuildNeeds.parse(new String(readAll(tools), StandardCharsets.UTF_8));
                        // The first entry with this name is used.
                        break;
                    }
                }
                if (found == null) {
                    Log.w(TAG, "the build tools have no config/build_tuning.json: the build checks its own needs");
                }
            } catch (IOException | BuildNeeds.InvalidException e) {
                Log.w(TAG, "the build's numbers cannot be read: the build checks its own needs", e);
            }
            if (found == null) {
                found = BuildNeeds.NONE;
            }
            // NONE is cached too, so a missing or unreadable file is not looked for again in this
            // process.
            buildNeeds = found;
        }
        return found;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = in.read(chunk)) > 0) {
            out.write(chunk, 0, read);
        }
        return out.toByteArray();
    }

    private static String asset(Context context, String relativePath) {
        try (InputStream in = context.getAssets().open(relativePath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) > 0) {
                out.write(chunk, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Unchecked, unlike buildNeeds: a missing editions or tuning asset fails the caller
            // instead of falling back.
            throw new IllegalStateException("cannot read " + relativePath, e);
        }
    }
}
