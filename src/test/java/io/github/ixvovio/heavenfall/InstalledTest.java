/*
 * Checks the Installed record: how libraryState weighs whether a library is present, the tools it
 * was built with and the tools wanted, and how the record survives toJson and tryParse.
 */
package io.github.ixvovio.heavenfall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class InstalledTest {
    /**
     * Three strings of 64 hex characters, the length tryParse accepts for a digest; swapping B for
     * a shorter text makes parsing fail.
     */
    private static final String A = "a".repeat(64), B = "b".repeat(64), C = "c".repeat(64);
    private static final LibraryFile LIBRARY = new LibraryFile(C, 10, 5);

    private static Installed built() {
        return Installed.fresh("hf", "1.0.0", "usa", A, false, B, A, "")
                .withLibrary("tools-1", A, LIBRARY, "key", 600);
    }

    @Test
    public void libraryStateFollowsTheRecordAndTheWantedTools() {
        Installed record = built();
        // false as the first argument gives NONE, other built tools give OTHER_TOOLS, false as the
        // last gives UNKNOWN, and all matching gives GOOD.
        assertEquals(HomeModel.Library.NONE, record.libraryState(false, "tools-1", "tools-1", true));
        assertEquals(HomeModel.Library.OTHER_TOOLS, record.libraryState(true, "tools-0", "tools-1", true));
        assertEquals(HomeModel.Library.UNKNOWN, record.libraryState(true, "tools-1", "tools-1", false));
        assertEquals(HomeModel.Library.GOOD, record.libraryState(true, "tools-1", "tools-1", true));
        // An empty wanted id (no asset) turns the tools check off.
        assertEquals(HomeModel.Library.GOOD, record.libraryState(true, "tools-0", "", true));
        // A record never given a library reports UNKNOWN even when everything else matches.
        assertEquals(HomeModel.Library.UNKNOWN,
                Installed.fresh("hf", "1.0.0", "usa", A, false, B, A, "").libraryState(true, "", "", true));
        assertEquals(HomeModel.Library.UNKNOWN, Installed.libraryStateWithoutRecord(true));
    }

    @Test
    public void aNewApplyKeepsTheLibraryButItsModCodeNoLongerMatches() {
        // applied keeps libraryId and fullBuildSeconds, yet the state moves to OTHER_MOD.
        Installed again = built().applied("1.1.0", "usa_xx", B, true, A, C, "HUD80");
        assertEquals("tools-1", again.libraryId);
        assertEquals(600, again.fullBuildSeconds);
        assertEquals(HomeModel.Library.OTHER_MOD, again.libraryState(true, "tools-1", "tools-1", true));
    }

    @Test
    public void roundTripsAndRefusesWhatIsOutOfShape() {
        Installed back = Installed.tryParse(built().toJson());
        assertEquals("1.0.0", back.modVersion);
        assertEquals(LIBRARY.sha256, back.libraryFile.sha256);
        assertEquals(HomeModel.Library.GOOD, back.libraryState(true, "tools-1", "tools-1", true));
        // tryParse returns null for null, a JSON array, format 2, a malformed digest and a mod
        // version that is not numeric.
        assertNull(Installed.tryParse(null));
        assertNull(Installed.tryParse("[1]"));
        assertNull(Installed.tryParse(built().toJson().replace("\"format\":1", "\"format\":2")));
        assertNull(Installed.tryParse(built().toJson().replace(B, "not-a-digest")));
        assertNull(Installed.tryParse(built().toJson().replace("\"mod_version\":\"1.0.0\"", "\"mod_version\":\"x\"")));
    }
}
