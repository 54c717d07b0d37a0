/*
 * Exercises the app's secondary screens under Robolectric through their static import and export
 * helpers and, where a screen is driven, through its buttons and activity results. An in-memory
 * zip builder feeds the mod, driver and profile imports, and a small content provider serves cache
 * files the way a document picker hands them out. Each test reads back the files, counts or
 * intents produced, so the expected folder layouts and return values are fixed here: null for an
 * accepted import and non-null for a refused one. Button finding comes from SaveScreensTest and
 * screen text from AppRun.
 */
package com.fenterix.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import io.github.ixvovio.heavenfall.LauncherMod;
import io.github.ixvovio.heavenfall.app.HomeActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every test uses the Robolectric application as its context, so all imported files land in that
 * application's own folders.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a zip in memory from alternating entry names and UTF-8 texts, e.g. zip("a", "x", "b",
     * "y") gives entries a and b; an odd number of arguments fails on the missing text. Names are
     * written as given, so a test can put in one that climbs out with ../.
     */
    static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // The bytes are taken only after the try block has closed the zip stream, which writes the
        // archive's central directory; taken inside the block they would form an incomplete
        // archive.
        return bytes.toByteArray();
    }

    @Test
    public void importedModsLandInLoadModsUnlessReservedOrCarryingCode() throws Exception {
        // A plain romfs zip lands in a folder named after the zip without .zip, so Colors.zip
        // gives mods/Colors/romfs/a.txt.
        File mods = LauncherMod.modsFolder(AppHome.home(context));
        assertNull(ImportActivity.importZip(context,
                new ByteArrayInputStream(zip("romfs/a.txt", "a")), "Colors.zip"));
        assertTrue(new File(mods, "Colors/romfs/a.txt").isFile());

        // A zip carrying exefs code is refused and leaves no Code folder behind.
        assertNotNull(ImportActivity.importZip(context,
                new ByteArrayInputStream(zip("exefs/code.bin", "x")), "Code.zip"));
        assertFalse(new File(mods, "Code").exists());
        // Heavenfall.zip is refused even though its content is the same harmless romfs file
        // Colors.zip had.
        assertNotNull(ImportActivity.importZip(context,
                new ByteArrayInputStream(zip("romfs/a.txt", "a")), "Heavenfall.zip"));
        // An entry with ../../ must end the import in an IOException; reaching the AssertionError
        // means it was taken. The catch then checks nothing was written two levels above the mods
        // folder.
        try {
            ImportActivity.importZip(context, new ByteArrayInputStream(zip("../../evil.txt", "x")), "Evil.zip");
            throw new AssertionError("a zip leaving the folder was taken");
        } catch (IOException expected) {
            assertFalse(new File(mods.getParentFile().getParentFile(), "evil.txt").exists());
        }

        // Cheats come from a raw stream rather than a zip and end up as CHEATS_FILE in the user
        // folder.
        assertNull(ImportActivity.importCheats(context, new ByteArrayInputStream("[cheat]".getBytes())));
        assertTrue(new File(LauncherMod.userFolder(AppHome.home(context)), ImportActivity.CHEATS_FILE).isFile());
    }

    @Test
    public void aDriverPackageNeedsItsLibrary() throws Exception {
        // A driver zip with only meta.json is refused; with libvulkan_freedreno.so added it
        // installs under drivers/turnip, the zip's name without .zip.
        assertNotNull(DriverActivity.importDriver(context,
                new ByteArrayInputStream(zip("meta.json", "{}")), "turnip.zip"));
        assertNull(DriverActivity.importDriver(context,
                new ByteArrayInputStream(zip("meta.json", "{}", "libvulkan_freedreno.so", "elf")), "turnip.zip"));
        assertTrue(new File(DriverActivity.drivers(context), "turnip/libvulkan_freedreno.so").isFile());
    }

    /** Documents as a picker hands them out: their type from their name. */
    public static final class Picked extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The type depends only on the path's ending: .png gives image/png and anything else
         * text/plain, so guild.png reaches the picture import as an image and notes.txt as text.
         */
        @Override public String getType(android.net.Uri uri) {
            return uri.getPath().endsWith(".png") ? "image/png" : "text/plain";
        }
        @Override public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode)
                throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * These tests call none of the remaining operations; each returns an empty result.
         */
        @Override public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri u, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void picturesAreTakenAndOtherFilesRefused() throws Exception {
        Robolectric.setupContentProvider(Picked.class, "picked");
        Files.write(new File(context.getCacheDir(), "guild.png").toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        Files.write(new File(context.getCacheDir(), "notes.txt").toPath(), new byte[] {'x'});
        // importPicture returns true and copies the image under its own name; for the text file it
        // returns false and no file appears.
        assertTrue(PicturesActivity.importPicture(context, android.net.Uri.parse("content://picked/guild.png")));
        assertTrue(new File(PicturesActivity.pictures(context), "guild.png").isFile());
        assertFalse(PicturesActivity.importPicture(context, android.net.Uri.parse("content://picked/notes.txt")));
        assertFalse(new File(PicturesActivity.pictures(context), "notes.txt").exists());
    }

    @Test
    public void aProfileRoundTripsItsOwnFoldersAndSettingsOnly() throws Exception {
        // The home holds user/config/qt-config.ini, a root mh4u-app.ini and shots/big.png;
        // exportTo reports 2 files, so the shots folder stays out of the profile.
        File home = new File(context.getCacheDir(), "home");
        new File(home, "user/config").mkdirs();
        Files.write(new File(home, "user/config/qt-config.ini").toPath(), new byte[] {1});
        Files.write(new File(home, "mh4u-app.ini").toPath(), new byte[] {2});
        new File(home, "shots").mkdirs();
        Files.write(new File(home, "shots/big.png").toPath(), new byte[] {3});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(2, ProfileZipActivity.exportTo(home, out));

        File other = new File(context.getCacheDir(), "other");
        // Importing the exported bytes into a fresh folder restores the same 2 files.
        assertEquals(2, ProfileZipActivity.importFrom(new ByteArrayInputStream(out.toByteArray()), other));
        assertTrue(new File(other, "user/config/qt-config.ini").isFile());
        // An entry in drivers and one climbing out of user/ with ../ are both skipped, giving a
        // count of 0.
        assertEquals(0, ProfileZipActivity.importFrom(new ByteArrayInputStream(
                zip("drivers/x.so", "x", "user/../../x", "x")), other));

        // A file that is no profile zip imports nothing, and the screen says so as a problem.
        Robolectric.setupContentProvider(Picked.class, "picked");
        Files.write(new File(context.getCacheDir(), "notes.txt").toPath(), new byte[] {'x'});
        // The screen opens in import mode; its first button starts a picker, whose result is then
        // fed back with the text file's URI.
        Activity screen = Robolectric.buildActivity(ProfileZipActivity.class,
                new Intent(context, ProfileZipActivity.class).putExtra("import", true)).setup().get();
        SaveScreensTest.buttons(screen.findViewById(android.R.id.content))[0].performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.parse("content://picked/notes.txt")));
        // The refusal shows up as this sentence among the screen's texts.
        assertTrue(io.github.ixvovio.heavenfall.app.AppRun.texts(screen).contains("Nothing could be copied."));
    }

    @Test
    public void theShortcutOpensTheLauncherNeverTheGame() {
        // The shortcut's intent names HomeActivity as its component class.
        Intent open = ShortcutActivity.shortcut(context).getIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void theLogIsWrittenAndSharedWithAReadGrant() {
        // An end message is recorded before the log screen opens in crash mode; the report must
        // then hold both the crash wording and that message.
        Diag.ownEnd(context, "a test end");
        Activity share = Robolectric.buildActivity(LogShareActivity.class,
                new Intent(context, LogShareActivity.class).putExtra("crash", true)).setup().get();
        String report = BuilderTools.readText(LogProvider.report(context));
        assertTrue(report.contains("after a crash"));
        assertTrue(report.contains("a test end"));
        // The first button shares the log; the chooser it starts wraps the send intent under
        // EXTRA_INTENT.
        Button shareButton = (Button) SaveScreensTest.buttons(share.findViewById(android.R.id.content))[0];
        shareButton.performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The stream sent is LogProvider's URI for false, and the send intent must carry
        // FLAG_GRANT_READ_URI_PERMISSION so the receiving app may open it.
        assertEquals(LogProvider.uri(context, false), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void theBuilderScreenHandsOverToTheLauncher() {
        Activity builder = Robolectric.buildActivity(BuilderActivity.class).setup().get();
        // Idling the main looper runs the work posted during setup; only after it has the builder
        // started HomeActivity and begun finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(builder).getNextStartedActivity().getComponent().getClassName());
        assertTrue(builder.isFinishing());
    }
}
