/*
 * Holds the launcher's switches and HUD size as an immutable value and converts it to and from
 * JSON through Json and Records. The nine switches travel as a boolean array whose order must
 * match SWITCH_KEYS, so toJson, parse, equals and hashCode all rely on switches() and that array
 * staying in step. Parsing starts from the defaults and overrides each key it can read, so an
 * absent or unreadable key keeps its default.
 */
package io.github.ixvovio.heavenfall;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * What the launcher remembers between runs: the switch positions and the HUD size,
 * stored as JSON in its own file.
 */
public final class HeavenfallOptions
{

	/**
	 * Written under the "format" key of every saved record.
	 */
	public static final int FORMAT = 1;

	public static final String FILE = "heavenfall_options.json";
	public static final String SINGLE_SCREEN = "single_screen";
	public static final String LAYERED_GEAR = "layered_gear";
	public static final String JUKEBOX = "jukebox";
	public static final String CHEATS = "cheats";
	public static final String LAYERED_BY_RANK = "layered_by_rank";
	public static final String RARE_EXCHANGE = "rare_exchange";
	public static final String JUKEBOX_XX = "jukebox_xx";
	public static final String SKIP_INTRO = "skip_intro";
	public static final String QUALITY_OF_LIFE = "quality_of_life";
	public static final String HUD_SIZE = "hud_size";

	/** The switch keys, in the order of {@link #switches()}. */
	static final String[] SWITCH_KEYS = {
		SINGLE_SCREEN, LAYERED_GEAR, JUKEBOX, CHEATS, LAYERED_BY_RANK, RARE_EXCHANGE, JUKEBOX_XX,
		SKIP_INTRO, QUALITY_OF_LIFE,
	};

	public final boolean singleScreen;
	public final boolean layeredGear;
	public final boolean jukebox;
	public final boolean cheats;
	public final boolean layeredByRank;
	public final boolean rareExchange;
	public final boolean jukeboxXx;
	public final boolean skipIntro;
	public final boolean qualityOfLife;
	/** The HUD size; 100 when the given size is not one of the known ones. */
	public final int hudSize;

	public HeavenfallOptions(boolean singleScreen, int hudSize, boolean layeredGear,
		boolean jukebox, boolean cheats, boolean layeredByRank, boolean rareExchange,
		boolean jukeboxXx, boolean skipIntro, boolean qualityOfLife)
	{
		this.singleScreen = singleScreen;
		// An unknown size is replaced here, so every instance, parsed or built directly, holds
		// either a known size or the default.
		this.hudSize = Variants.isHudSize(hudSize) ? hudSize : Variants.HUD_DEFAULT;
		this.layeredGear = layeredGear;
		this.jukebox = jukebox;
		this.cheats = cheats;
		this.layeredByRank = layeredByRank;
		this.rareExchange = rareExchange;
		this.jukeboxXx = jukeboxXx;
		this.skipIntro = skipIntro;
		this.qualityOfLife = qualityOfLife;
	}

	/** Everything on except cheats and skip intro, at HUD size 100. */
	public static HeavenfallOptions defaults()
	{
		// Arguments follow the constructor's order, with the HUD size second, not the SWITCH_KEYS
		// order.
		return new HeavenfallOptions(true, Variants.HUD_DEFAULT, true, true, false, true, true, true, false, true);
	}

	/** The variant these options map to. */
	public String variant()
	{
		return Variants.of(this);
	}

	/** In {@link #SWITCH_KEYS} order. */
	boolean[] switches()
	{
		return new boolean[] {
			singleScreen, layeredGear, jukebox, cheats, layeredByRank, rareExchange, jukeboxXx,
			skipIntro, qualityOfLife,
		};
	}

	public String toJson()
	{
		JSONObject o = new JSONObject();
		Json.put(o, "format", FORMAT);
		Json.put(o, HUD_SIZE, hudSize);
		boolean[] on = switches();
		for (int i = 0; i < on.length; i++) Json.put(o, SWITCH_KEYS[i], on[i]);
		return o.toString();
	}

	public static HeavenfallOptions parse(String json)
	{
		HeavenfallOptions fallback = defaults();
		JSONObject o = Json.object(json);
		if (o == null) return fallback;

		// A key for which Json.bool gives null keeps the default value already in this array.
		boolean[] on = fallback.switches();
		for (int i = 0; i < on.length; i++)
		{
			Boolean stored = Json.bool(o, SWITCH_KEYS[i]);
			if (stored != null) on[i] = stored;
		}
		// Sizes outside 0 to 1000 take the fallback before the long is narrowed, so intValue
		// cannot wrap: 5000000000 becomes 100, not a negative int.
		Long size = Json.integer(o, HUD_SIZE);
		// on[0] is the single screen switch, so the size slots in second and on[1] to on[8] follow
		// in SWITCH_KEYS order.
		return new HeavenfallOptions(on[0],
			size == null || size < 0 || size > 1000
				? fallback.hudSize : size.intValue(),
			on[1], on[2], on[3], on[4], on[5], on[6], on[7], on[8]);
	}

	public static HeavenfallOptions read(File file)
	{
		return parse(Records.read(file));
	}

	public static void write(File file, HeavenfallOptions options) throws IOException
	{
		Records.write(file, options.toJson());
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof HeavenfallOptions)) return false;
		HeavenfallOptions other = (HeavenfallOptions)o;
		// switches() covers all nine booleans, so with hudSize every field is compared.
		return hudSize == other.hudSize
			&& Arrays.equals(switches(), other.switches());
	}

	@Override
	public int hashCode()
	{
		int h = hudSize;
		// Each switch shifts the hash left one bit: the defaults give 100 << 9 plus binary
		// 111011101 (477), which is 51677.
		for (boolean on : switches()) h = (h << 1) | (on ? 1 : 0);
		return h;
	}
}
