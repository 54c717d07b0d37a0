package io.github.ixvovio.heavenfall;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * The thermal ceiling, as pure rules plus the one hysteresis state machine that steps between
 * levels. Every number lives in {@link Tuning.Heat}; this reads it and never fixes one.
 *
 * <p>This class holds no clocks and does no I/O. {@link #step} takes the time as an argument, so a
 * state machine with memory is tested in milliseconds with none of it slept.
 */
public final class HeatRule
{

	/** Headroom at or above which a severe reading is believed even with a cool battery. */
	public static final float HEADROOM_HOT = 0.85f;

	/** Battery temperature below which a severe reading without hot headroom is not believed. */
	public static final float BATTERY_COOL = 40f;

	/** The INI section holding {@link #INI_KEY}. */
	public static final String INI_SECTION = "Build";

	/** On/off switch that lets the build ignore the heat ceiling. */
	public static final String INI_KEY = "IgnoreHeat";

	/** Whether the INI text switches the heat ceiling off. */
	public static boolean ignoredBy(String iniText)
	{
		String value = iniText == null ? null : IniText.get(iniText, INI_SECTION, INI_KEY);
		return value != null && (
			value.equalsIgnoreCase("on") ||
			value.equals("1") ||
			value.equalsIgnoreCase("true") ||
			value.equalsIgnoreCase("yes"));
	}

	public static final int STATUS_MODERATE = 2;
	public static final int STATUS_SEVERE = 3;
	/** At this status the heat ceiling can no longer be bypassed. */
	public static final int STATUS_CRITICAL = 4;

	/** The level that keeps the rising-state debounce and the hysteresis memory across ticks. */
	public static final class Level
	{
		public final int percent;
		/**
		 * When the held reading first allowed a higher level; negative if it does not.
		 * This is all of the debounce, there is no counter to drift away from.
		 */
		public final long risingSince;

		public Level(int percent, long risingSince)
		{
			this.percent = percent;
			this.risingSince = risingSince;
		}
	}

	public static Level start()
	{
		return new Level(100, -1);
	}

	private final Tuning.Heat table;

	/** Every level the step function can return, in ascending order. */
	private final int[] levels;

	public HeatRule(Tuning.Heat heat)
	{
		table = heat;
		// 100 is always reachable, because start and the bypass return it. The TreeSet sorts the
		// levels and drops duplicates, which nextAbove relies on.
		TreeSet<Integer> reachable = new TreeSet<>();
		reachable.add(100);
		for (int percent : heat.statusPercent) reachable.add(percent);
		for (int percent : heat.batteryPercent) reachable.add(percent);
		levels = new int[reachable.size()];
		int i = 0;
		for (int percent : reachable) levels[i++] = percent;
	}

	/**
	 * The status row.
	 *
	 * <p>The one exception: a severe or worse reading with the battery under
	 * {@link #BATTERY_COOL} and headroom under {@link #HEADROOM_HOT} is read as moderate.
	 */
	public int statusPercent(int status, float headroom, float batteryC)
	{
		int row = wrongReading(status, headroom, batteryC) ? STATUS_MODERATE : status;
		// Clamped, so a status past the table uses its last row and a negative one uses the first.
		return table.statusPercent[Math.max(0, Math.min(row, table.statusPercent.length - 1))];
	}

	/**
	 * The percent allowed by the battery temperature: the entry of the last threshold reached.
	 *
	 * <p>An unknown reading is not read as hot.
	 */
	public int batteryPercent(float batteryC)
	{
		if (Float.isNaN(batteryC)) return 100;
		int allowed = 100;
		for (int i = 0; i < table.batteryC.length; i++)
		{
			// The last threshold met wins, so with ascending thresholds the hottest one reached
			// decides. With thresholds 40 and 45 mapped to 80 and 50, a reading of 43 gives 80.
			// batteryPercent must be at least as long as batteryC.
			if (batteryC >= table.batteryC[i]) allowed = table.batteryPercent[i];
		}
		return allowed;
	}

	/** The lowest permitted percent for one status/headroom/battery reading. */
	public int ceiling(int status, float headroom, float batteryC)
	{
		return Math.min(statusPercent(status, headroom, batteryC), batteryPercent(batteryC));
	}

	/**
	 * The highest level a held reading allows climbing to.
	 *
	 * <p>The battery side is judged with {@code stepUpMarginC} added, and a run paused at zero
	 * stays there until the battery falls below {@code batteryResumeC}.
	 */
	public int rising(int current, int status, float headroom, float batteryC)
	{
		int target = statusPercent(status, headroom, batteryC);
		// With no battery reading, only the status row limits the climb. A paused run (0) stays at
		// 0 while the battery is at or above batteryResumeC. With a margin of 2, a reading of 39
		// is judged as 41.
		return Float.isNaN(batteryC)
			? target
			: (current <= 0 && batteryC >= table.batteryResumeC) ? 0
			: Math.min(target, batteryPercent(batteryC + table.stepUpMarginC));
	}

	private int nextAbove(int percent)
	{
		// At or above the top level this returns percent itself, so the climb stops there.
		for (int level : levels) if (level > percent) return level;
		return percent;
	}

	/**
	 * One tick: drop at once to a lower ceiling, otherwise climb one level at a time once the
	 * reading has allowed it for {@code stepUpHoldSeconds}.
	 */
	public Level step(Level level, long now, int status, float headroom, float batteryC)
	{
		return step(level, now, status, headroom, batteryC, false);
	}

	public Level step(Level level, long now, int status, float headroom, float batteryC, boolean ignored)
	{
		// The bypass jumps to 100 with no debounce. Once it is lifted, the next tick drops at once
		// if the ceiling is lower.
		if (bypassed(ignored, status)) return start();

		int top = ceiling(status, headroom, batteryC);
		// Drops are immediate and clear the debounce.
		if (top < level.percent) return new Level(top, -1);
		int ceiling = rising(level.percent, status, headroom, batteryC);
		// Nothing higher is allowed, so the debounce is cleared and any dip restarts the hold.
		if (ceiling <= level.percent) return new Level(level.percent, -1);
		// The first tick that allows a climb only starts the clock.
		if (level.risingSince < 0) return new Level(level.percent, now);
		// The hold is converted to milliseconds in long arithmetic. While the hold runs, the same
		// level is returned unchanged.
		if (now - level.risingSince < table.stepUpHoldSeconds * 1000L) return level;
		// Climbs one level, capped by the rising limit, and restarts the clock so each further
		// level waits a full hold. With levels 50, 75 and 100, a run at 50 with a ceiling of 100
		// goes to 75.
		return new Level(Math.min(ceiling, nextAbove(level.percent)), now);
	}

	/**
	 * The run state, with its hysteresis built in.
	 *
	 * <p>A level of zero pauses for heat. Off the charger the run pauses for the battery at 15
	 * percent and resumes above 20; plugged in it never pauses for the battery.
	 */
	public static String state(String current, int percent, int battery, boolean plugged)
	{
		// A heat pause wins even when plugged in. current must not be null.
		if (percent <= 0) return "paused-hot";
		if (current.equals("paused-battery"))
		{
			// A run resumes only above 20, so a battery between 16 and 20 keeps a paused run
			// paused.
			return plugged || battery > 20 ? "running" : current;
		}
		return plugged || battery > 15 ? "running" : "paused-battery";
	}

	/** How many of {@code total} workers may compile at {@code percent}. At least one unless the level is zero. */
	public static int compilers(int percent, int total)
	{
		if (percent <= 0) return 0;
		// Rounded to the nearest worker: 50 percent of 3 gives (150 + 50) / 100 = 2. A total of
		// zero still yields one.
		return Math.max(1, Math.min(total, (percent * total + 50) / 100));
	}

	/** The {@code n} entries with the smallest start times, as the ids they belong to. */
	public static Set<Integer> oldest(int[] ids, long[] startedAt, int n)
	{
		Integer[] order = new Integer[ids.length];
		for (int i = 0; i < order.length; i++) order[i] = i;
		// Ties on start time are broken by id, so the choice is repeatable. Unreadable records, at
		// Long.MAX_VALUE, sort last.
		Arrays.sort(order, (a, b) -> startedAt[a] != startedAt[b]
			? Long.compare(startedAt[a], startedAt[b])
			: Integer.compare(ids[a], ids[b]));
		Set<Integer> out = new HashSet<>();
		// An n past the length takes every id, and an n of zero or less takes none. Duplicate ids
		// collapse in the set.
		for (int i = 0; i < order.length && i < n; i++) out.add(ids[order[i]]);
		return out;
	}

	/**
	 * Field 22 of a {@code /proc/<pid>/stat} record.
	 *
	 * <p>Field 2 is the command in parentheses and may itself contain spaces and parens, so
	 * everything is read from the <em>last</em> one.
	 *
	 * <p>A record we cannot read sorts last.
	 */
	public static long startTime(String statRecord)
	{
		int close = statRecord == null ? -1 : statRecord.lastIndexOf(')');
		// The record must have room for the ") " that follows the command.
		if (close < 0 || close + 2 > statRecord.length()) return Long.MAX_VALUE;
		String[] after = statRecord.substring(close + 2).trim().split(" ");
		// Field 3 is the first one here and field 22 the twentieth, so it is index 19.
		if (after.length > 19) try
		{
			return Long.parseLong(after[19]);
		}
		catch (NumberFormatException shortOrCorrupt)
		{
			// Sorted last, as an unreadable record always is.
		}
		return Long.MAX_VALUE;
	}

	/** Whether the heat ceiling is bypassed: only when asked, and never at a critical status. */
	public static boolean bypassed(boolean ignored, int status)
	{
		return ignored && status < STATUS_CRITICAL;
	}

	/** Whether a severe or worse status contradicts a cool battery and headroom that is not hot. */
	public static boolean wrongReading(int status, float headroom, float batteryC)
	{
		// Written as !(headroom >= HEADROOM_HOT) so a NaN headroom counts as not hot. A NaN
		// battery fails the < test, so the reading is believed.
		return status >= STATUS_SEVERE && (batteryC < BATTERY_COOL && !(headroom >= HEADROOM_HOT));
	}
}
