/*
 * Opens plain HTTP GET connections for the updater and refuses any address or redirect hop that
 * fails the host allowlist. get checks the caller's address on its own, then the address after
 * UrlMap rewriting, then loops. Each pass opens a connection with automatic redirects off and
 * returns a Response for any non-redirect status; on a redirect it resolves Location and checks
 * the new target again. The caller owns the returned Response and closes it to disconnect.
 * Rejected or malformed targets fail as UNTRUSTED_ADDRESS, I/O errors as NETWORK.
 */
package io.github.ixvovio.heavenfall;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Plain GET requests that check every address, including each redirect, against the host
 * allowlist.
 */
final class Http {

    static final String USER_AGENT = "Heavenfall-Android";
    static final int CONNECT_TIMEOUT_MS = 15_000;
    static final int READ_TIMEOUT_MS = 30_000;
    /**
     * Hops count from zero, so five redirects followed by a final answer succeed, and a sixth
     * redirect is refused.
     */
    static final int MAX_REDIRECTS = 5;

    private Http() {
    }

    /**
     * One open response. Closing disconnects it.
     */
    static final class Response implements Closeable {
        /**
         * The address that actually answered.
         */
        final URL url;
        final int status;
        private final HttpURLConnection connection;

        Response(int status, URL url, HttpURLConnection connection) {
            this.status = status;
            this.url = url;
            this.connection = connection;
        }

        String header(String name) {
            return connection.getHeaderField(name);
        }

        /**
         * -1 when the server sent none.
         */
        long contentLength() {
            return connection.getContentLengthLong();
        }

        /**
         * The response body, requested without content encoding.
         */
        InputStream body() throws IOException {
            return connection.getInputStream();
        }

        boolean ok() {
            // Any 2xx counts, so a 206 answer to a Range request passes.
            return status >= 200 && status < 300;
        }

        void requireOk() throws UpdateException {
            // The status becomes the failure detail, e.g. a 404 gives SERVER with "404".
            if (!ok()) throw new UpdateException(UpdateFailure.SERVER, String.valueOf(status));
        }

        @Override
        public void close() {
            connection.disconnect();
        }
    }

    /**
     * Follows redirects by hand so that every hop goes through the host allowlist.
     */
    static Response get(String address, boolean test, UrlMap urls, long offset, String accept)
            throws UpdateException {
        // The unmapped address must pass with UrlMap.NONE before any mapping applies; the mapped
        // URL is then checked again with the map in effect.
        if (!Hosts.allowed(parse(address), test, UrlMap.NONE)) {
            throw new UpdateException(UpdateFailure.UNTRUSTED_ADDRESS, address);
        }
        URL url = parse(urls.map(address));
        if (!Hosts.allowed(url, test, urls)) {
            throw new UpdateException(UpdateFailure.UNTRUSTED_ADDRESS, String.valueOf(url));
        }
        // A test host may only redirect to test hosts; any other host only to allowed hosts.
        boolean personal = urls.isTestHost(url);
        // The loop exits only by returning a Response or by throwing.
        for (int hop = 0; ; hop++) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
                // Redirects are handled below so each target is checked before anything connects
                // to it.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                connection.setUseCaches(false);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", USER_AGENT);
                // Asking for no compression keeps the body as raw bytes, so contentLength and
                // Range offsets count the same bytes.
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                if (offset > 0) {
                    // For example, offset 1024 sends bytes=1024-; an offset of zero sends no Range
                    // header.
                    connection.setRequestProperty("Range", "bytes=" + offset + "-");
                }
                // getResponseCode sends the request, and its I/O failures land in the IOException
                // branch below.
                int status = connection.getResponseCode();
                // Only 301, 302, 303, 307 and 308 are followed; every other status, errors
                // included, goes back for the caller to check with ok().
                if (status != HttpURLConnection.HTTP_MOVED_PERM
                        && status != HttpURLConnection.HTTP_MOVED_TEMP
                        && status != HttpURLConnection.HTTP_SEE_OTHER
                        && status != 307 && status != 308) {
                    return new Response(status, url, connection);
                }
                String location = connection.getHeaderField("Location");
                // The redirect response is dropped here because it is never handed back.
                connection.disconnect();
                if (location == null) {
                    throw new UpdateException(UpdateFailure.UNTRUSTED_ADDRESS, "redirect without a target");
                }
                if (hop >= MAX_REDIRECTS) {
                    throw new UpdateException(UpdateFailure.UNTRUSTED_ADDRESS, "too many redirects");
                }
                try {
                    url = new URL(url, location);
                } catch (MalformedURLException bad) {
                    throw new UpdateException(UpdateFailure.UNTRUSTED_ADDRESS, "bad redirect target", bad);
                }
                // Once the chain starts on a test host, every hop must stay on a test host;
                // otherwise each hop is checked against the allowlist without mapping.
                boolean still = personal ? urls.isTestHost(url) : Hosts.allowed(url, test, UrlMap.NONE);
                if (!still) {
                    throw new UpdateException(UpdateFailure.UNTRUSTED_ADDRESS, hostOf(url));
                }
            } catch (UpdateException failure) {
                if (connection != null) connection.disconnect();
                throw failure;
            } catch (IOException failure) {
                if (connection != null) connection.disconnect();
                // The detail is the exception's simple class name, such as SocketTimeoutException.
                throw new UpdateException(UpdateFailure.NETWORK, failure.getClass().getSimpleName(), failure);
            }
        }
    }

    private static String hostOf(URL url) {
        // Only scheme and host go into the failure detail, never path or query.
        return url.getProtocol() + "://" + url.getHost();
    }

    private static URL parse(String address) throws UpdateException {
        try {
            return new URL(address);
        } catch (MalformedURLException bad) {
            throw new UpdateException(UpdateFailure.UNTRUSTED_ADDRESS, "bad address", bad);
        }
    }
}
