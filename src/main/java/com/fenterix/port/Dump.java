/*
 * Parses decrypted game dumps by reading little- and big-endian fields at fixed offsets through a
 * RandomAccessFile, and builds from them the files the game runs from. find locates the NCCH
 * inside a .3ds/.cci through the NCSD header, inside a .cia after its aligned sections, or at
 * offset 0 of a bare .cxi. It then reads the NCCH's program id and no-crypto flag. describe uses
 * find to sort a file. prepare checks both dumps with find, then writes the update's exheader and
 * ExeFS .code, decompressed when flagged, into the game folder. Every failure shown to the player
 * is a Problem in the language chosen at construction.
 */
package com.fenterix.port;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Lee los volcados descifrados del juego: .3ds/.cci (NCSD, partición 0), .cxi (NCCH) y .cia
 * (contenido 0 tras el TMD), y prepara con ellos la copia del juego en files/game.
 */
final class Dump {
    static final long GAME = 0x0004000000126300L;
    static final long UPDATE = 0x0004000E00126300L;
    /**
     * Unit for the NCSD partition offset and the ExeFS offset: a stored value of 0x4000 means byte
     * 0x800000.
     */
    private static final int MEDIA = 0x200;
    /**
     * A .cia begins with this value as a little-endian word, which is how find tells it apart; the
     * next section starts after it, aligned.
     */
    private static final int CIA_HEADER = 0x2020;

    private final boolean es;

    Dump(boolean es) {
        this.es = es;
    }

    /** A dump that can't be used, with the text for the player. */
    static final class Problem extends Exception {
        Problem(String text) {
            super(text);
        }
    }

    /** What the NCCH of a dump says. */
    static final class Ncch {
        long programId;
        boolean noCrypto;
        boolean cia;
        /** The CIA's title version; 0 for other dumps. */
        int ciaVersion;
        /** Where the NCCH starts in the file. */
        long offset;
    }

    private Problem problem(String es, String en) {
        return new Problem(this.es ? es : en);
    }

    /** The NCCH inside the dump; a Problem when it is not a dump or its NCCH can't be read. */
    Ncch find(RandomAccessFile file) throws Problem, IOException {
        Ncch found = new Ncch();
        // The NCSD branch reads the first partition's offset, in MEDIA units, at 0x120. A file
        // that is neither NCSD nor CIA keeps offset 0 and is checked below as a bare NCCH.
        if (file.length() >= 0x200 && magic(file, 0x100, "NCSD")) {
            found.offset = le32(file, 0x120) * MEDIA;
        } else if (file.length() >= 0x20 && le32(file, 0) == CIA_HEADER) {
            // Each .cia section starts on a 64-byte boundary. The header ends at 0x2020, so the
            // next section starts at 0x2040. The sizes that place the later sections come from the
            // words at 8, 12 and 16.
            long cert = align(CIA_HEADER);
            long ticket = align(cert + le32(file, 8));
            long tmd = align(ticket + le32(file, 12));
            long tmdSize = le32(file, 16);
            // An unknown signature type gives -1 from headerAt, which puts base before tmd and
            // fails the check below, as does a TMD too short for the fields read next.
            long base = tmd + headerAt(be32(file, tmd));
            if (base < tmd || base + 0x9C4 + 0x30 > tmd + tmdSize) {
                throw problem("El TMD del .cia no se puede leer.", "The .cia's TMD can't be read.");
            }
            found.cia = true;
            found.ciaVersion = be16(file, base + 0x9C);
            // Bit 0 of the big-endian word at base + 0x9CA is treated as the encrypted flag; the
            // NCCH then starts at the first 64-byte boundary after the TMD.
            if ((be16(file, base + 0x9C4 + 6) & 1) != 0) {
                throw problem("El .cia está cifrado: vuelca el juego descifrado.",
                        "The .cia is encrypted: dump the game decrypted.");
            }
            found.offset = align(tmd + tmdSize);
        }
        // Rejects any offset without room for a 0x200-byte NCCH header; a file cut short elsewhere
        // still surfaces as an IOException from readFully.
        if (found.offset + 0x200 > file.length() || !magic(file, found.offset + 0x100, "NCCH")) {
            throw problem("No es un volcado descifrado del juego (.3ds, .cci, .cxi o .cia).",
                    "It is not a decrypted game dump (.3ds, .cci, .cxi or .cia).");
        }
        found.programId = le64(file, found.offset + 0x118);
        // noCrypto is bit 2 (value 4) of the byte at NCCH offset 0x18F.
        found.noCrypto = (byteAt(file, found.offset + 0x188 + 7) & 4) != 0;
        return found;
    }

    /** "game", "update", or "other" for anything else, unreadable files included. */
    String describe(File dump) {
        try (RandomAccessFile file = new RandomAccessFile(dump, "r")) {
            long id = find(file).programId;
            // Both find's Problem and any read error end as "other", so callers never get an
            // exception here.
            return id == GAME ? "game" : id == UPDATE ? "update" : "other";
        } catch (Problem | IOException e) {
            return "other";
        }
    }

    /**
     * Writes gameDir's code.bin (the update's ExeFS .code, decompressed when its exheader says
     * so), exheader.bin and, last, source.txt with the two paths.
     */
    void prepare(File base, File update, File gameDir) throws Problem {
        try (RandomAccessFile game = new RandomAccessFile(base, "r");
             RandomAccessFile patch = new RandomAccessFile(update, "r")) {
            // Only the base dump's program id is checked; nothing else is read from it here.
            if (find(game).programId != GAME) {
                throw problem(base.getName() + " no es el juego.", base.getName() + " is not the game.");
            }
            Ncch ncch = find(patch);
            if (ncch.programId != UPDATE) {
                throw problem(update.getName() + " no es la actualización.",
                        update.getName() + " is not the update.");
            }
            // The update's exheader and code are copied as they lie in the file, so only a dump
            // with the no-crypto flag is accepted.
            if (!ncch.noCrypto) {
                throw problem(update.getName() + " está cifrada: vuelca la actualización descifrada.",
                        update.getName() + " is encrypted: dump the update decrypted.");
            }
            long exheaderSize = le32(patch, ncch.offset + 0x180);
            // A size outside 0x208..0x800 is taken as no exheader, and the range also keeps the
            // int cast below small.
            if (exheaderSize < 0x208 || exheaderSize > 0x800) {
                throw problem("La actualización no tiene exheader.", "The update has no exheader.");
            }
            byte[] exheader = read(patch, ncch.offset + 0x200, (int) exheaderSize);
            byte[] code = exefsCode(patch, ncch);
            // Bit 0 of exheader byte 0xD marks the code as compressed. It is cleared once the code
            // is decompressed, so the written exheader matches code.bin.
            if ((exheader[0xD] & 1) != 0) {
                code = decompress(code);
                exheader[0xD] &= ~1;
            }
            if (!gameDir.isDirectory() && !gameDir.mkdirs()) throw new IOException("no folder " + gameDir);
            // source.txt is removed first and written last, so it exists only once code.bin and
            // exheader.bin have both been written in full.
            new File(gameDir, "source.txt").delete();
            write(new File(gameDir, "code.bin"), code);
            write(new File(gameDir, "exheader.bin"), exheader);
            write(new File(gameDir, "source.txt"), ("base=" + base.getAbsolutePath()
                    + "\nupdate=" + update.getAbsolutePath() + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Every IOException becomes a Problem carrying its message, including EOF from a
            // truncated dump and the folder failure above.
            throw problem("No se pudo preparar el juego: " + e.getMessage(),
                    "The game could not be prepared: " + e.getMessage());
        }
    }

    /** The .code file of the NCCH's ExeFS. */
    private byte[] exefsCode(RandomAccessFile file, Ncch ncch) throws IOException, Problem {
        // The ExeFS offset stored at NCCH 0x1A0 counts MEDIA units from the NCCH start.
        long exefs = ncch.offset + le32(file, ncch.offset + 0x1A0) * MEDIA;
        // The loop reads ten 16-byte entries: an 8-byte name, a little-endian offset at +8 and a
        // size at +12. Offsets count from the end of the 0x200-byte ExeFS header, so an offset of
        // 0x400 puts the data at exefs + 0x600.
        for (int i = 0; i < 10; i++) {
            byte[] name = read(file, exefs + i * 16, 8);
            if (new String(name, StandardCharsets.US_ASCII).startsWith(".code\0")) {
                long size = le32(file, exefs + i * 16 + 12);
                long at = exefs + 0x200 + le32(file, exefs + i * 16 + 8);
                // A .code entry that is empty, too large, or runs past the file ends the scan and
                // falls through to the Problem below.
                if (size <= 0 || size > Integer.MAX_VALUE || at + size > file.length()) break;
                return read(file, at, (int) size);
            }
        }
        throw problem("La actualización no tiene el código del juego.", "The update has no game code.");
    }

    /** The ExeFS code's backward LZ: it is undone from its end towards its start. */
    private byte[] decompress(byte[] in) throws Problem {
        if (in.length < 8) throw damaged();
        // The last 8 bytes are the footer. The top byte of bounds is how far from the end reading
        // starts, its low 24 bits how far from the end it stops, and extra is how many bytes the
        // output grows. With length 0x1000 and bounds 0x0C000F00, reading goes from 0xFF4 down to
        // 0x100.
        long bounds = le32(in, in.length - 8);
        long extra = le32(in, in.length - 4);
        int index = in.length - (int) (bounds >>> 24);
        int stop = in.length - (int) (bounds & 0xFFFFFF);
        if (stop < 0 || index < stop || extra > Integer.MAX_VALUE - in.length) throw damaged();
        byte[] out = new byte[in.length + (int) extra];
        // The whole input is copied, so bytes before stop stay unchanged while the rest of out is
        // rewritten from its end downward.
        System.arraycopy(in, 0, out, 0, in.length);
        int at = out.length;
        while (index > stop) {
            int control = in[--index] & 0xFF;
            // Control bits are taken from the high bit down, eight per byte, and the loop ends
            // early once index reaches stop.
            for (int bit = 0; bit < 8 && index > stop; bit++, control <<= 1) {
                if ((control & 0x80) == 0) {
                    if (at < 1) throw damaged();
                    out[--at] = in[--index];
                    continue;
                }
                if (index - 2 < stop) throw damaged();
                index -= 2;
                // A set bit reads a two-byte pair: the high nibble plus 3 is the length, and the
                // low 12 bits plus 2 are how far toward the end to copy from. For example, pair
                // 0x5010 copies 8 bytes from 18 positions further along.
                int pair = (in[index] & 0xFF) | (in[index + 1] & 0xFF) << 8;
                int size = ((pair >> 12) & 15) + 3;
                int distance = (pair & 0xFFF) + 2;
                if (at < size) throw damaged();
                for (int j = 0; j < size; j++) {
                    // Bytes are copied one at a time, so a run may read bytes it has just written;
                    // every overrun of out becomes damaged().
                    if (at + distance >= out.length) throw damaged();
                    out[at - 1] = out[at + distance];
                    at--;
                }
            }
        }
        return out;
    }

    private Problem damaged() {
        return problem("El código de la actualización está dañado.", "The update's code is damaged.");
    }

    /** Through a .part file, so a cut write never leaves a half file under the name. */
    private static void write(File target, byte[] data) throws IOException {
        // The data is synced to disk before the rename, so the bytes are stored by the time the
        // target name appears; a failed rename throws.
        File part = new File(target.getParentFile(), target.getName() + ".part");
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(data);
            out.getFD().sync();
        }
        if (!part.renameTo(target)) throw new IOException("can't name " + target);
    }

    /** Where the TMD's header starts after its signature, by the signature type. */
    private static long headerAt(long type) {
        switch ((int) type) {
            case 0x010000: case 0x010003: return 0x240;
            case 0x010001: case 0x010004: return 0x140;
            case 0x010002: case 0x010005: return 0x80;
            // An unlisted type returns -1, which find rejects because base would then fall before
            // tmd.
            default: return -1;
        }
    }

    private static long align(long at) {
        // Rounds up to a multiple of 64: 0x2020 becomes 0x2040, and 0x2040 stays as it is.
        return (at + 63) / 64 * 64;
    }

    private static byte[] read(RandomAccessFile file, long at, int size) throws IOException {
        byte[] out = new byte[size];
        file.seek(at);
        file.readFully(out);
        return out;
    }

    private static boolean magic(RandomAccessFile file, long at, String magic) throws IOException {
        return magic.equals(new String(read(file, at, 4), StandardCharsets.US_ASCII));
    }

    private static int byteAt(RandomAccessFile file, long at) throws IOException {
        return read(file, at, 1)[0] & 0xFF;
    }

    private static long le32(RandomAccessFile file, long at) throws IOException {
        return le32(read(file, at, 4), 0);
    }

    private static long le32(byte[] b, int at) {
        // Each byte is masked with 0xFFL so no sign bit spreads, giving a value from 0 to
        // 0xFFFFFFFF in a long.
        return (b[at] & 0xFFL) | (b[at + 1] & 0xFFL) << 8 | (b[at + 2] & 0xFFL) << 16 | (b[at + 3] & 0xFFL) << 24;
    }

    private static long le64(RandomAccessFile file, long at) throws IOException {
        byte[] b = read(file, at, 8);
        // Joins two unsigned halves, low word first; a set top bit in the high word makes the long
        // negative.
        return le32(b, 0) | le32(b, 4) << 32;
    }

    private static long be32(RandomAccessFile file, long at) throws IOException {
        byte[] b = read(file, at, 4);
        return (b[0] & 0xFFL) << 24 | (b[1] & 0xFFL) << 16 | (b[2] & 0xFFL) << 8 | (b[3] & 0xFFL);
    }

    private static int be16(RandomAccessFile file, long at) throws IOException {
        byte[] b = read(file, at, 2);
        return (b[0] & 0xFF) << 8 | (b[1] & 0xFF);
    }
}
