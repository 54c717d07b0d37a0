package io.github.ixvovio.heavenfall;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The HUD's variant part of a set name, read from the options.
 */
public final class Variants {
	// The default has no variant part; two screens is its own variant.
	public static final String DEFAULT = "";
	public static final String TWO_SCREENS = "TwoScreens";
	// The full size, which names no variant.
	public static final int HUD_DEFAULT = 100;
	// The sizes the options offer.
	public static final List<Integer> HUD_SIZES =
			Collections.unmodifiableList(Arrays.asList(100, 90, 80, 70, 60));
	public static boolean isHudSize(int size) {
		return HUD_SIZES.contains(size);
	}

	private Variants() {
	}

	public static String of(HeavenfallOptions options) {
		if (!options.singleScreen) {
			return TWO_SCREENS;
		}
		// Two screens ignore the HUD size. Size 80 gives "HUD80", and 100 gives the empty default.
		return options.hudSize == HUD_DEFAULT ? DEFAULT : "HUD" + options.hudSize;
	}

	public static List<String> others() {
		// Every variant but the default, which matches HUD_SIZES without 100.
		return Arrays.asList("HUD90", "HUD80", "HUD70", "HUD60", TWO_SCREENS);
	}

	public static boolean isKnown(String variant) {
		return DEFAULT.equals(variant) || others().contains(variant);
	}

	/**
	 * The set's name: the game key, {@code _xx} when the flag is set, then a
	 * dot and the variant if there is one.
	 */
	public static String setKey(String gameKey, boolean withXx, String variant) {
		// For example, "a" with the flag and variant "HUD80" gives "a_xx.HUD80".
		String name = gameKey;
		if (withXx) {
			name += "_xx";
		}
		if (variant != null && !variant.isEmpty()) {
			name += "." + variant;
		}
		return name;
	}

	/**
	 * The given name when it is not empty and the flag is set, the default
	 * otherwise.
	 */
	public static String effective(String setKey, boolean withXx) {
		// A null name counts as empty.
		return setKey == null || setKey.isEmpty() || !withXx ? DEFAULT : setKey;
	}
}
