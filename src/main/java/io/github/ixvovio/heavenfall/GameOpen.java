package io.github.ixvovio.heavenfall;

/**
 * Whether the game is currently open, as last reported through {@link #opened} and
 * {@link #closed}. Safe to read from any thread.
 */
public final class GameOpen
{

	private static volatile boolean open;

	private GameOpen()
	{
	}

	/**
	 * The last call wins and no count is kept, so two opens and then one close read as closed.
	 */
	public static void opened()
	{
		open = true;
	}

	public static void closed()
	{
		open = false;
	}

	public static boolean isOpen()
	{
		return open;
	}
}
