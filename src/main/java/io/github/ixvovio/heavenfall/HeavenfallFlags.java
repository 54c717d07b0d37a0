package io.github.ixvovio.heavenfall;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The two per-save files that tell the game which of its options are switched off or on.
 * They are written into the {@code user} folder of each extdata container.
 */
public final class HeavenfallFlags
{

	/** The cheat switch. */
	public static final String CHEAT_FILE = "hfcheat";
	/** The option bits. */
	public static final String OPTION_FILE = "hfoption";

	/** Layered gear. */
	public static final int OFF_LAYERED_GEAR = 1 << 0;
	/** The jukebox. */
	public static final int OFF_JUKEBOX = 1 << 1;
	/** Layered gear by rank. */
	public static final int OFF_BY_RANK = 1 << 2;
	/** Rare item exchange. */
	public static final int OFF_EXCHANGE = 1 << 3;
	/** The Jukebox XX songs. */
	public static final int OFF_XX_SONGS = 1 << 4;
	/** Quality of life changes. */
	public static final int OFF_QUALITY_OF_LIFE = 1 << 5;
	/** Skip intro, the one bit that switches something on. */
	public static final int ON_SKIP_INTRO = 1 << 0;

	/** Length of each record. */
	public static final int SIZE = 16;

	private HeavenfallFlags()
	{
	}

	/** "HFCH, version 1, bit 0: cheats on". */
	public static byte[] cheatBytes(boolean on)
	{
		return bytes("HFCH", on ? 1 : 0, 0);
	}

	public static int offBits(HeavenfallOptions options)
	{
		int bits = 0;
		if (!options.layeredGear) bits |= OFF_LAYERED_GEAR;
		if (!options.jukebox) bits |= OFF_JUKEBOX;
		if (!options.layeredByRank) bits |= OFF_BY_RANK;
		if (!options.rareExchange) bits |= OFF_EXCHANGE;
		if (!options.jukeboxXx) bits |= OFF_XX_SONGS;
		if (!options.qualityOfLife) bits |= OFF_QUALITY_OF_LIFE;
		return bits;
	}

	/** The bits that switch something on. */
	public static int onBits(HeavenfallOptions options)
	{
		return options.skipIntro ? ON_SKIP_INTRO : 0;
	}

	public static byte[] optionBytes(HeavenfallOptions options)
	{
		return bytes("HFOP", offBits(options), onBits(options));
	}

	private static byte[] bytes(String magic, int off, int on)
	{
		// Layout: a 4-byte magic at 0, a version at 4, off bits at 8 and on bits at 12, with the
		// rest zero. Only the low byte of each bit set is kept, which covers the six flags
		// defined.
		byte[] rec = new byte[SIZE];
		for (int i = 0; i < 4; i++) rec[i] = (byte)magic.charAt(i);
		rec[4] = 1; // version
		rec[8] = (byte)off;
		rec[12] = (byte)on;
		return rec;
	}

	/** The extdata containers the flags are written into. */
	public static final String[] EXTDATA_IDS = {"00001263", "00001261"};

	/**
	 * Write both flags into every extdata container present. Returns how many
	 * containers received both.
	 */
	public static int write(File mod, HeavenfallOptions options)
	{
		int each = 0;
		for (String id : EXTDATA_IDS)
		{
			File user = new File(new File(mod, id), "user");
			// A container that does not exist is not created by us.
			if (!user.isDirectory()) continue;
			// The option file is written even if the cheat file fails. A container counts only
			// when both writes succeed.
			boolean cheat = put(new File(user, CHEAT_FILE), cheatBytes(options.cheats));
			boolean flags = put(new File(user, OPTION_FILE), optionBytes(options));
			if (cheat && flags) each++;
		}
		return each;
	}

	/** Write in place, truncated to the new length and synced. False if the write failed. */
	static boolean put(File f, byte[] bytes)
	{
		try
		{
			try (RandomAccessFile raf = new RandomAccessFile(f, "rw"))
			{
				raf.seek(0);
				raf.write(bytes);
				// Truncating after the write drops any longer old content, so no stale tail
				// remains.
				raf.setLength(bytes.length);
				// Synced before closing, so the data has reached the device when true is returned.
				raf.getFD().sync();
			}
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
