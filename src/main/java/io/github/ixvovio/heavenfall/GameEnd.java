/*
 * Holds a volatile flag, set by mainReturned and cleared by reset, that endsProcess reports.
 */
package io.github.ixvovio.heavenfall;

public final class GameEnd
{

	private static volatile boolean mainReturned;

	private GameEnd()
	{
	}

	public static void mainReturned()
	{
		mainReturned = true;
	}

	public static boolean endsProcess()
	{
		return mainReturned;
	}

	static void reset()
	{
		mainReturned = false;
	}
}
