package io.github.ixvovio.heavenfall.app;

import android.content.Context;

import io.github.ixvovio.heavenfall.UrlMap;

import java.net.URL;

/**
 * The setting that points the updater at the release stand-in on this machine (test builds
 * only; {@link Networks} looks it up by name): the system property heavenfall.releases, else the
 * environment's HEAVENFALL_RELEASES, an address such as http://127.0.0.1:41234. Without it the
 * release addresses go to port 9 of this machine, where nothing answers.
 */
public final class TestReleases {
    static final String SETTING = "heavenfall.releases";

    private TestReleases() {}

    public static UrlMap create(Context context) {
        String base = System.getProperty(SETTING, System.getenv("HEAVENFALL_RELEASES"));
        String target = base == null || base.isEmpty() ? "http://127.0.0.1:9" : base.replaceAll("/+$", "");
        return new UrlMap() {
            @Override
            public boolean isTestHost(URL url) {
                return target.equals(url.getProtocol() + "://" + url.getHost() + ":" + url.getPort());
            }

            @Override
            public String map(String url) {
                for (String release : new String[] {"https://api.github.com/", "https://github.com/"}) {
                    if (url.startsWith(release)) return target + "/" + url.substring(release.length());
                }
                return url;
            }
        };
    }
}
