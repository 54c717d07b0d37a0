package io.github.ixvovio.heavenfall;

import java.net.URL;

/**
 * Maps the addresses the updater fetches. {@link #NONE} knows no test host
 * and leaves every address as it is.
 */
public interface UrlMap {
	/**
	 * Fetches every address unchanged, and no host counts as a test host.
	 */
	UrlMap NONE = new UrlMap() {
		@Override
		public boolean isTestHost(URL url) {
			return false;
		}

		@Override
		public String map(String url) {
			return url;
		}
	};

	boolean isTestHost(URL url);

	String map(String url);
}
