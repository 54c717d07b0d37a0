/*
 * Checks that an UpdateRequest saved through JobPaths reads back with the same dumps, variant and
 * permille, and how JobPaths.fromJson resolves relative dump names and refuses a job without its
 * update.
 */
package io.github.ixvovio.heavenfall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JobPathsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void theJobFileBringsBackTheSameDumps() throws Exception {
        File root = temp.getRoot();
        // Places gathers the job's folders and files; read is given root, and libraryDir comes
        // back as that root.
        JobPaths.Places places = new JobPaths.Places(new File(root, "downloads"),
                new File(root, "staging"), new File(root, "mod"), new File(root, "installed.json"),
                new File(root, "resume.json"), new File(root, "job.json"), root);
        JobPaths paths = new JobPaths(places, new File(root, "game.3ds"),
                new File(root, "update.cia"), null);
        new UpdateRequest("hf", paths, "1.3.0", false, true, false, 250, "HUD80").save();

        UpdateRequest back = UpdateRequest.read(places, root);
        assertEquals(paths.gameDump, back.paths.gameDump);
        assertEquals(paths.updateDump, back.paths.updateDump);
        // A null xx dump stays null through the save and read.
        assertNull(back.paths.xxDump);
        assertEquals(root, back.paths.libraryDir);
        assertEquals("HUD80", back.variant);
        assertEquals(250, back.basePermille);

        // A relative name is taken inside the folder; a job without its update is no job.
        org.json.JSONObject dumps = Json.object("{\"game\":\"g.3ds\",\"update\":\"u.cia\",\"xx\":\"x.3ds\"}");
        // The relative name x.3ds resolves inside root; a JSON with only a game entry gives null.
        assertEquals(new File(root, "x.3ds"), JobPaths.fromJson(dumps, places, root).xxDump);
        assertNull(JobPaths.fromJson(Json.object("{\"game\":\"g.3ds\"}"), places, root));
    }
}
