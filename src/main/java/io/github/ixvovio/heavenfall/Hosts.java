package io.github.ixvovio.heavenfall;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The hosts the updater may fetch from. */
public final class Hosts {
    /** The releases API. */
    private static final String API = "api.github.com";
    /** The site, which serves the release files and redirects asset downloads. */
    private static final List<String> SITE = Arrays.asList("github.com",
            "objects.githubusercontent.com", "release-assets.githubusercontent.com");

    private Hosts() {
    }

    /**
     * Https on the API host for an API call, on the site's hosts otherwise; or any address on a
     * host the map calls a test host.
     */
    public static boolean allowed(URL url, boolean api, UrlMap map) {
        if (url == null) {
            return false;
        }
        if (map.isTestHost(url)) {
            return true;
        }
        if (!"https".equals(url.getProtocol())) {
            return false;
        }
        String host = url.getHost().toLowerCase(Locale.ROOT);
        return api ? API.equals(host) : SITE.contains(host);
    }
}
