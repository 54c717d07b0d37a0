/*
 * Fetches the newest release of a repository and lets ReleaseRules decide whether it can be used.
 * latest asks the GitHub releases API first. Any failure or refusal there is dropped, and the
 * release file served from the download path is parsed with the same rules, so when both fail the
 * Answer carries the second path's failure. fetchText streams each body into memory under a size
 * cap and turns I/O errors into network failures. The UrlMap given at construction is passed to
 * every request.
 */
package io.github.ixvovio.heavenfall;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * Asks for the newest release and hands it to {@link ReleaseRules} to be accepted or refused.
 * It reads the API first and the file the release ships with second.
 */
public final class ReleaseClient {
    /** Ceiling on an answer. */
    static final int MAX_BODY_BYTES = 2 * 1024 * 1024;

    /** What answered, and where it came from. */
    public static final class Answer {
        /**
         * latest always sets exactly one of release and failure: a found release leaves failure
         * null, and a failure leaves release null.
         */
        public final ReleaseRules.Release release;
        public final UpdateException failure;
        /** True when the release file was asked because the API gave nothing usable. */
        public final boolean viaReleaseFile;

        Answer(ReleaseRules.Release release, UpdateException failure, boolean viaReleaseFile) {
            this.release = release;
            this.failure = failure;
            this.viaReleaseFile = viaReleaseFile;
        }

        /** True when a release was found. */
        public boolean ok() {
            return release != null;
        }
    }

    private final UrlMap map;

    public ReleaseClient(UrlMap map) {
        this.map = map;
    }

    /** The API address of a repository's newest release. */
    public static String apiUrl(String repo) {
        return "https://api.github.com/repos/" + repo + "/releases/latest";
    }

    /** The address the site serves the release note from. */
    public static String releaseFileUrl(String repo, String releaseFile) {
        return "https://github.com/" + repo + "/releases/latest/download/" + releaseFile;
    }

    /** The newest release of the app, along with its build note. */
    public Answer latestApp(Editions.App app) {
        // Only the apk is mandatory. The build note is optional, so a release without a verifiable
        // one is still accepted, with that asset left out.
        return latest(app.repository, app.releaseFile,
                Collections.singletonList(app.apk), Collections.singletonList("Heavenfall-android-build.json"));
    }

    /** The build note of the answered release; null when the answer found none. */
    public BuildInfo buildInfo(Answer answer) {
        if (!answer.ok()) {
            return null;
        }
        // The asset is null when the release had no build note or when its entry was left out as
        // unverifiable.
        return BuildInfo.fetch(answer.release.asset("Heavenfall-android-build.json"), map);
    }

    /** The newest release of an edition's content. */
    public Answer latestEdition(Editions.Edition edition) {
        return latest(edition.repository, edition.releaseFile, edition.wantedNames());
    }

    /**
     * The newest release of a repository among the names it must carry.
     */
    public Answer latest(String repo, String releaseFile, List<String> wantedNames) {
        return latest(repo, releaseFile, wantedNames, Collections.emptyList());
    }

    /**
     * The newest release of a repository among the names it must carry, also keeping the
     * optional {@code alsoWantedNames} that are present and verifiable.
     */
    public Answer latest(String repo, String releaseFile, List<String> wantedNames,
                         List<String> alsoWantedNames) {
        try {
            ReleaseRules.Result result = ReleaseRules.parse(
                    fetchText(apiUrl(repo), true, "application/vnd.github+json"),
                    repo, wantedNames, alsoWantedNames);
            if (result.ok()) {
                // false marks the answer as coming from the API rather than from the release file.
                return new Answer(result.release, null, false);
            }
        } catch (UpdateException failed) {
            // The release file is asked next.
        }
        try {
            ReleaseRules.Result result = ReleaseRules.parse(
                    fetchText(releaseFileUrl(repo, releaseFile), false, "application/json"),
                    repo, wantedNames, alsoWantedNames);
            if (result.ok()) {
                return new Answer(result.release, null, true);
            }
            // A release file that parses but is refused becomes a failure carrying the refusal and
            // its detail; the API's own refusal, if there was one, is not reported.
            return new Answer(null, new UpdateException(result.refusal, result.detail), true);
        } catch (UpdateException fallbackFailure) {
            return new Answer(null, fallbackFailure, true);
        }
    }

    private String fetchText(String url, boolean api, String accept) throws UpdateException {
        try (Http.Response response = Http.get(url, api, map, 0L, accept)) {
            response.requireOk();
            try (InputStream in = response.body()) {
                ByteArrayOutputStream accumulator = new ByteArrayOutputStream();
                byte[] bufferChunk = new byte[8192];
                int read;
                while ((read = in.read(bufferChunk)) > 0) {
                    accumulator.write(bufferChunk, 0, read);
                    // Checked after each chunk, so at most one 8192-byte chunk past the
                    // 2,097,152-byte cap is buffered before the body is refused as too big.
                    if (accumulator.size() > MAX_BODY_BYTES) {
                        throw new UpdateException(ReleaseRules.Refusal.BAD_ANSWER, "too big");
                    }
                }
                return new String(accumulator.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException read) {
            // The exception's simple class name becomes the detail, and the original exception is
            // kept as the cause.
            throw new UpdateException(UpdateFailure.NETWORK, read.getClass().getSimpleName(), read);
        }
    }
}
