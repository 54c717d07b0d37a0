package io.github.ixvovio.heavenfall;

/**
 * How long a build took, counted only when it was a full rebuild.
 *
 * <p>A build counts as full when at least {@code fullPercent} percent of the
 * sources (processed plus remaining) had been processed.</p>
 */
public final class FullBuild
{

	private FullBuild()
	{
	}

	public static long seconds(
		long processedSources,
		long remainingSources,
		long durationMillis,
		int fullPercent)
	{
		if (
			processedSources <= 0 ||
			remainingSources < 0 ||
			durationMillis <= 0
		)
		{
			return 0;
		}
		// Full when processed reaches fullPercent of all sources. For example, 90 processed and 10
		// remaining at 90 percent gives 9000 against 9000, so it counts.
		if (
			processedSources * 100 <
				(remainingSources + processedSources) * fullPercent
		)
		{
			return 0;
		}
		// Rounded to the nearest second, never below one.
		return Math.max(1, (durationMillis + 500) / 1000);
	}
}
