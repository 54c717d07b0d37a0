/*
 * Builds NCCH, NCSD and CIA images in memory, filling only the fields the tests need, and writes
 * them to temporary files. It then checks how Dump.find, describe and prepare read them, including
 * the inputs they refuse. Each builder wraps the output of the one before it, so a CIA or NCSD
 * carries a complete NCCH.
 */
package com.fenterix.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DumpTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Dump dump = new Dump(false);

    /** An NCCH with an exheader and an ExeFS holding .code. */
    public static byte[] ncch(long programId, boolean noCrypto, byte[] code, boolean compressed) {
        // The header and exheader fill the first 0xA00 bytes, the ExeFS follows, and the code
        // starts at 0xC00. Fields are little-endian.
        ByteBuffer b = ByteBuffer.allocate(0xC00 + code.length).order(ByteOrder.LITTLE_ENDIAN);
        // The magic sits at 0x100 and the program id at 0x118; cia() later copies that id from the
        // same place.
        b.put(0x100, "NCCH".getBytes(StandardCharsets.US_ASCII));
        b.putLong(0x118, programId);
        b.putInt(0x180, 0x400);
        b.put(0x188 + 7, (byte) (noCrypto ? 4 : 0));
        // The ExeFS offset, in 0x200-byte units: 0xA00 / 0x200 = 5.
        b.putInt(0x1A0, 0xA00 / 0x200);
        // Bit 0 of byte 0xD of the exheader carries the compressed flag. The prepare test expects
        // this bit cleared in exheader.bin.
        b.put(0x200 + 0xD, (byte) (compressed ? 1 : 0));
        b.putLong(0x200 + 0x200, programId & ~0xE00000000L);
        // One ExeFS entry named .code, with its size at +12. Its other fields stay zero, and the
        // data comes 0x200 past the ExeFS start.
        b.put(0xA00, ".code".getBytes(StandardCharsets.US_ASCII));
        b.putInt(0xA00 + 12, code.length);
        b.position(0xC00);
        b.put(code);
        return b.array();
    }

    public static byte[] ncsd(byte[] ncch) {
        ByteBuffer b = ByteBuffer.allocate(0x4000 + ncch.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(0x100, "NCSD".getBytes(StandardCharsets.US_ASCII));
        // The single partition starts at 0x4000, written as 0x20 units of 0x200, with its length
        // in the same units.
        b.putInt(0x120, 0x4000 / 0x200);
        b.putInt(0x124, ncch.length / 0x200);
        b.position(0x4000);
        b.put(ncch);
        return b.array();
    }

    public static byte[] cia(byte[] ncch, int version, boolean encrypted) {
        // The content starts at the first multiple of 64 at or after the TMD's end: 0x20C0 + 0xC34
        // = 0x2CF4, rounded up to 0x2D00.
        int tmd = 0x20C0, tmdSize = 0x240 + 0x9C4 + 0x30, content = (tmd + tmdSize + 63) / 64 * 64;
        ByteBuffer b = ByteBuffer.allocate(content + ncch.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, 0x2020);
        b.putInt(8, 0x20);
        b.putInt(12, 0x20);
        b.putInt(16, tmdSize);
        // From here, fields are big-endian. The program id is read little-endian from the NCCH and
        // stored big-endian.
        b.order(ByteOrder.BIG_ENDIAN);
        b.putInt(tmd, 0x010000);
        b.putLong(tmd + 0x240 + 0x4C, ByteBuffer.wrap(ncch, 0x118, 8).order(ByteOrder.LITTLE_ENDIAN).getLong());
        b.putShort(tmd + 0x240 + 0x9C, (short) version);
        // The content's flag: 1 marks it encrypted, which find refuses, as the e.cia case shows.
        b.putShort(tmd + 0x240 + 0x9C4 + 6, (short) (encrypted ? 1 : 0));
        b.position(content);
        b.put(ncch);
        return b.array();
    }

    private File file(String name, byte[] data) throws Exception {
        File f = temp.newFile(name);
        Files.write(f.toPath(), data);
        return f;
    }

    private Dump.Ncch find(File f) throws Exception {
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            return dump.find(in);
        }
    }

    @Test
    public void findReadsEachKindOfDumpAndRefusesTheRest() throws Exception {
        byte[] game = ncch(Dump.GAME, true, new byte[16], false);
        assertEquals(Dump.GAME, find(file("g.cxi", game)).programId);
        Dump.Ncch card = find(file("g.3ds", ncsd(game)));
        assertEquals(Dump.GAME, card.programId);
        assertTrue(card.noCrypto);
        assertFalse(card.cia);
        Dump.Ncch update = find(file("u.cia", cia(ncch(Dump.UPDATE, false, new byte[16], false), 1072, false)));
        assertTrue(update.cia);
        assertEquals(1072, update.ciaVersion);
        assertFalse(update.noCrypto);

        // An encrypted CIA and a 0x400-byte file of zeros with no magic both end in Dump.Problem.
        for (File bad : new File[] {file("e.cia", cia(game, 1072, true)), file("x.3ds", new byte[0x400])}) {
            try {
                find(bad);
                fail(bad.getName());
            } catch (Dump.Problem expected) {
                // refused
            }
        }
    }

    @Test
    public void describeTellsTheGameFromTheUpdate() throws Exception {
        assertEquals("game", dump.describe(file("g.3ds", ncsd(ncch(Dump.GAME, true, new byte[4], false)))));
        assertEquals("update", dump.describe(file("u.cia", cia(ncch(Dump.UPDATE, true, new byte[4], false), 1072, false))));
        // A program id that is neither GAME nor UPDATE reads as other, and so does a 10-byte file,
        // without an exception.
        assertEquals("other", dump.describe(file("o.cxi", ncch(0x0004000000155400L, true, new byte[4], false))));
        assertEquals("other", dump.describe(file("junk.cia", new byte[10])));
    }

    @Test
    public void prepareWritesTheDecompressedCodeTheExheaderAndTheSourceLast() throws Exception {
        // Three literals and one 18-byte copy from three bytes above give "ABC" seven times
        // after the two plain bytes.
        byte[] packed = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[] {'x', 'y', 0x00, (byte) 0xF0, 'A', 'B', 'C', 0x10})
                .putInt(8 << 24 | 14).putInt(7).array();
        File base = file("g.3ds", ncsd(ncch(Dump.GAME, true, new byte[4], false)));
        // The update's code is written compressed, so prepare has to decompress it.
        File update = file("u.cia", cia(ncch(Dump.UPDATE, true, packed, true), 1072, false));
        File gameDir = new File(temp.getRoot(), "game");

        dump.prepare(base, update, gameDir);

        assertEquals("xy" + "ABC".repeat(7), new String(Files.readAllBytes(
                new File(gameDir, "code.bin").toPath()), StandardCharsets.US_ASCII));
        byte[] exheader = Files.readAllBytes(new File(gameDir, "exheader.bin").toPath());
        // The compressed bit is cleared in the written exheader, matching the decompressed
        // code.bin.
        assertEquals(0, exheader[0xD] & 1);
        assertEquals(Dump.GAME, ByteBuffer.wrap(exheader, 0x200, 8).order(ByteOrder.LITTLE_ENDIAN).getLong());
        // source.txt records the absolute base and update paths, base first, one per line.
        assertEquals("base=" + base.getAbsolutePath() + "\nupdate=" + update.getAbsolutePath() + "\n",
                new String(Files.readAllBytes(new File(gameDir, "source.txt").toPath()), StandardCharsets.UTF_8));

        // The game and the update the other way round are refused.
        try {
            dump.prepare(update, base, gameDir);
            fail();
        } catch (Dump.Problem expected) {
            assertEquals("u.cia is not the game.", expected.getMessage());
        }
        byte[] plain = "plain code".getBytes(StandardCharsets.US_ASCII);
        // An uncompressed update is copied as it is, overwriting the code.bin from the earlier
        // prepare into the same folder.
        dump.prepare(base, file("u2.cia", cia(ncch(Dump.UPDATE, true, plain, false), 1072, false)), gameDir);
        assertArrayEquals(plain, Files.readAllBytes(new File(gameDir, "code.bin").toPath()));
    }
}
