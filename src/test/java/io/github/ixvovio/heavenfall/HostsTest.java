/*
 * Checks Hosts.allowed: https on the release hosts passes, while plain http, a host that only
 * starts like github.com, the local URL under UrlMap.NONE and a null URL all fail.
 */
package io.github.ixvovio.heavenfall;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.Test;

public class HostsTest {
    private static final UrlMap LOCAL = new UrlMap() {
        @Override
        public boolean isTestHost(URL url) {
            return "127.0.0.1".equals(url.getHost());
        }

        @Override
        public String map(String url) {
            return url;
        }
    };

    @Test
    public void allowsHttpsOnTheReleaseHostsAndTestHostsOnly() throws Exception {
        // The second argument decides api.github.com: allowed with true, refused with false.
        assertTrue(Hosts.allowed(new URL("https://api.github.com/repos/a/b/releases/latest"), true, UrlMap.NONE));
        assertTrue(Hosts.allowed(new URL("https://github.com/a/b/releases/download/v1/x"), false, UrlMap.NONE));
        assertTrue(Hosts.allowed(new URL("https://objects.githubusercontent.com/x"), false, UrlMap.NONE));
        assertTrue(Hosts.allowed(new URL("http://127.0.0.1:8080/x"), false, LOCAL));

        assertFalse(Hosts.allowed(new URL("http://github.com/a/b"), false, UrlMap.NONE));
        assertFalse(Hosts.allowed(new URL("https://api.github.com/x"), false, UrlMap.NONE));
        assertFalse(Hosts.allowed(new URL("https://github.com.evil.example/x"), false, UrlMap.NONE));
        assertFalse(Hosts.allowed(new URL("http://127.0.0.1:8080/x"), false, UrlMap.NONE));
        assertFalse(Hosts.allowed(null, false, LOCAL));
    }
}
