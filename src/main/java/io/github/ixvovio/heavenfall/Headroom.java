package io.github.ixvovio.heavenfall;

/**
 * The host's thermal headroom, read from its source at most once per {@link #MIN_MS}.
 *
 * <p>Keyed on the caller's clock rather than the wall clock, and handed a source rather than
 * reading the system service itself, so it can be tested without either.
 */
public final class Headroom
{

	/** The floor between reads of the source. */
	public static final long MIN_MS = 1000;

	private final Source source;

	private float last = Float.NaN;
	private long at;
	private boolean read;

	public Headroom(Source source)
	{
		this.source = source;
	}

	public synchronized float get(long now)
	{
		// The first call always reads, since at means nothing until read is set. Later calls
		// within MIN_MS get the cached value, even NaN, as do calls whose clock went backwards.
		if (!(read && now - at < MIN_MS))
		{
			last = source.read();
			at = now;
			read = true;
		}
		return last;
	}

	/** One read of the system service. */
	public interface Source
	{
		float read();
	}
}
