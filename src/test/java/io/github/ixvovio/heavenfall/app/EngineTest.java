/*
 * Checks the app's native engine through two entry points. NativeDumpIdentifier is fed by DumpScan
 * over a folder of synthetic DumpTest dumps, and BuilderApplier patches an update's code into the
 * mod folder. Every input is written under the cache's engine folder by file(), so writing a name
 * again replaces the earlier file. The apply test checks a good result, then three refused inputs
 * by reason key, then a cancelled Control, and finally that no exefs folder is left in staging.
 */
package io.github.ixvovio.heavenfall.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenterix.port.DumpTest;

import io.github.ixvovio.heavenfall.BuilderApplier;
import io.github.ixvovio.heavenfall.Control;
import io.github.ixvovio.heavenfall.DumpIdentifier.Identity;
import io.github.ixvovio.heavenfall.DumpScan;
import io.github.ixvovio.heavenfall.Fraction;
import io.github.ixvovio.heavenfall.HomeModel;
import io.github.ixvovio.heavenfall.InstalledStore;
import io.github.ixvovio.heavenfall.JobPaths;
import io.github.ixvovio.heavenfall.ModApplier;
import io.github.ixvovio.heavenfall.UpdateException;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mod engine as the app joins it: HeavenfallNative behind the identifier and the applier. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    private final AppRun run = new AppRun();
    /**
     * No access() here: every file lives under the app's cache directory.
     */
    private final File dir = new File(run.context.getCacheDir(), "engine");

    private File file(String name, byte[] data) throws Exception {
        File f = new File(dir, name);
        // Creates parent folders and overwrites any file of the same name.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    @Test
    public void homeIdentifiesTheGameTheUpdateAndXx() throws Exception {
        // The third argument is the dump's code bytes, here 16 zeros; only the title ids and
        // wrappers differ between these files.
        File game = file("g.3ds", DumpTest.ncsd(DumpTest.ncch(AppRun.GAME, true, new byte[16], false)));
        file("u.cia", DumpTest.cia(DumpTest.ncch(AppRun.UPDATE, true, new byte[16], false), 1072, false));
        file("x.3ds", DumpTest.ncsd(DumpTest.ncch(0x0004000000197100L, true, new byte[16], false)));
        // It has a dump's extension but text content, so it must not be counted as a dump.
        file("notes.cia", "not a dump".getBytes());
        NativeDumpIdentifier identifier = new NativeDumpIdentifier(new HeavenfallNative());

        // e.3ds and l.cia are written only after this scan, so the scan sees g, u, x and notes
        // alone.
        DumpScan.Found found = DumpScan.scan(dir, identifier);
        assertEquals(HomeModel.Source.GOOD, found.game);
        assertEquals(game, found.gameFile);
        assertEquals(HomeModel.Source.GOOD, found.update);
        assertEquals(HomeModel.Source.GOOD, found.xx);

        // A dump that differs from the game only in its title id is identified as the European
        // one.
        Identity europe = identifier.identify(file("e.3ds",
                DumpTest.ncsd(DumpTest.ncch(0x0004000000126100L, true, new byte[16], false))));
        assertEquals(Identity.Region.EUR, europe.region);
        // The last CIA argument set to true yields a dump identified as encrypted.
        Identity locked = identifier.identify(file("l.cia",
                DumpTest.cia(DumpTest.ncch(AppRun.UPDATE, true, new byte[16], false), 1072, true)));
        assertEquals(Identity.Kind.UPDATE, locked.kind);
        assertTrue(locked.encrypted);
        assertEquals(Identity.Kind.NOT_A_DUMP, identifier.identify(new File(dir, "notes.cia")).kind);
    }

    private ModApplier.Applied apply(File set, File update, File shared, Control control) throws Exception {
        // Each call rewrites g.3ds, so every apply runs against the same game while the update,
        // set and shared pack vary.
        File game = file("g.3ds", DumpTest.ncsd(DumpTest.ncch(AppRun.GAME, true, new byte[16], false)));
        JobPaths.Places places = Locations.places(run.context);
        return new BuilderApplier(new HeavenfallNative(), SourceFile::of).apply(
                new JobPaths(places, game, update, null), set, shared, false, control, new Fraction() {
                    @Override public void fraction(double value) {}
                });
    }

    @Test
    public void applyWritesThePatchedCodeAndRefusesWhatDoesNotFit() throws Exception {
        // Readable code makes the patch visible: 0123456789abcdef becomes 0123HEAVENabcdef, with
        // offsets 4 to 9 replaced.
        byte[] code = "0123456789abcdef".getBytes();
        File update = file("u.cia", DumpTest.cia(DumpTest.ncch(AppRun.UPDATE, true, code, false), 1072, false));
        File shared = file("shared.hfset", "shared".getBytes());
        // The set names version 1.0.0 and the shared pack's SHA-256, which a changed shared file
        // then fails to match.
        File set = file("usa.hfset", AppRun.set("1.0.0", InstalledStore.sha256(shared)).getBytes());

        ModApplier.Applied applied = apply(set, update, shared, new Control());
        File mod = Locations.places(run.context).modDir;
        assertArrayEquals("0123HEAVENabcdef".getBytes(), Files.readAllBytes(new File(mod, "exefs/code.bin").toPath()));
        // codeSha256 is the hash of the code.bin actually written.
        assertEquals(InstalledStore.sha256(new File(mod, "exefs/code.bin")), applied.codeSha256);
        assertTrue(new File(mod, "romfs/packs/heavenfall.txt").isFile());
        assertTrue(new File(mod, "exheader.bin").isFile());

        String[][] refused = {
            // the game given as the update, the shared pack changed, a set that needs XX
            {"update", "hf_problem_update_version"}, {"shared", "hf_apply_shared_bad"}, {"xx", "hf_apply_xx_needed"}};
        // Each case swaps one input for a bad one and keeps the other two good, so the reason key
        // shows what was wrong with that input.
        for (String[] each : refused) {
            File badUpdate = each[0].equals("update") ? file("g2.3ds",
                    DumpTest.ncsd(DumpTest.ncch(AppRun.GAME, true, code, false))) : update;
            File badShared = each[0].equals("shared") ? file("s2.hfset", "changed".getBytes()) : shared;
            // Flipping xx=0 to xx=1 makes the set ask for XX, which the applier refuses here.
            File badSet = each[0].equals("xx") ? file("x.hfset", AppRun.set("1.0.0",
                    InstalledStore.sha256(shared)).replace("xx=0", "xx=1").getBytes()) : set;
            try {
                apply(badSet, badUpdate, badShared, new Control());
                fail(each[0]);
            } catch (UpdateException e) {
                // each[0] as the message names the case that failed.
                assertEquals(each[0], each[1], e.reason.key);
            }
        }
        // Cancelled before apply starts, the job ends with an UpdateException whose cancelled() is
        // true.
        Control cancelled = new Control();
        cancelled.cancel();
        try {
            apply(set, update, shared, cancelled);
            fail("cancelled");
        } catch (UpdateException e) {
            assertTrue(e.cancelled());
        }
        // After the refusals and the cancel, no exefs folder is left in staging.
        assertFalse(new File(Locations.places(run.context).staging, "exefs").exists());
    }
}
