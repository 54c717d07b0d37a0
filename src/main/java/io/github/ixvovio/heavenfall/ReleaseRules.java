/*
 * Turns a releases API answer into either an accepted Release or a Result that names a Refusal and
 * a detail. parse checks the top-level shape and the tag, then hands each wanted asset entry to
 * take. take accepts an entry only with a sha256 digest, a positive size and a download URL that
 * urlOk confines to this repository's download path. A mandatory name that fails refuses the whole
 * release, while an optional name that fails is just left out. Accepted assets are kept by name in
 * answer order.
 */
package io.github.ixvovio.heavenfall;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Decides whether a release answer can be updated from, and refuses what cannot be verified. */
public final class ReleaseRules {
    /** Why a release was refused. */
    public enum Refusal {
        /**
         * Each refusal carries its own reason text key, while adviceKey returns the same key for
         * all of them.
         */
        BAD_ANSWER("hf_refusal_bad_answer"),
        BAD_TAG("hf_refusal_bad_tag"),
        NO_SIZE("hf_refusal_no_size"),
        NO_DIGEST("hf_refusal_no_digest"),
        BAD_URL("hf_refusal_bad_url"),
        DUPLICATE("hf_refusal_duplicate"),
        MISSING("hf_refusal_missing");

        private final String reasonKey;

        Refusal(String reasonKey) {
            this.reasonKey = reasonKey;
        }

        public String reasonKey() {
            return reasonKey;
        }

        public String adviceKey() {
            return "hf_advice_try_later";
        }
    }

    /**
     * One release, either accepted or the reason it was refused.
     */
    public static final class Result {
        /**
         * A Result always has exactly one of release and refusal set; detail names the tag, field
         * or asset that caused the refusal.
         */
        public final Release release;
        public final Refusal refusal;
        public final String detail;

        private Result(Release release, Refusal refusal, String detail) {
            this.release = release;
            this.refusal = refusal;
            this.detail = detail;
        }

        static Result of(Release release) {
            return new Result(release, null, null);
        }

        static Result refused(Refusal refusal, String detail) {
            return new Result(null, refusal, detail);
        }

        public boolean ok() {
            return release != null;
        }
    }

    /** An accepted release. */
    public static final class Release {
        public final String tag;
        public final Version version;
        private final Map<String, Asset> assets;

        Release(String tag, Version version, Map<String, Asset> assets) {
            this.tag = tag;
            this.version = version;
            this.assets = Collections.unmodifiableMap(assets);
        }

        /** The file of that name, or {@code null}. */
        public Asset asset(String name) {
            return assets.get(name);
        }

        public boolean has(String name) {
            return assets.containsKey(name);
        }

        public Collection<Asset> assets() {
            return assets.values();
        }

        /** This release if every one of {@code names} is among its files, else said which is not. */
        public Result require(String... names) {
            // Names are checked in the order given, and only the first missing one is reported.
            for (String name : names) {
                if (!assets.containsKey(name)) {
                    return Result.refused(Refusal.MISSING, name);
                }
            }
            return Result.of(this);
        }
    }

    /** One file of a release, named and verifiable. */
    public static final class Asset {
        public final String name;
        public final long size;
        public final String sha256;
        /** Direct, verified HTTPS download URL. */
        public final String url;

        Asset(String name, long size, String sha256, String url) {
            this.name = name;
            this.size = size;
            this.sha256 = sha256;
            this.url = url;
        }
    }

    private ReleaseRules() {
    }

    /**
     * Parses a releases API answer, refusing it when a wanted file is there but not
     * verifiable.
     */
    public static Result parse(String json, String repo, List<String> oldNames) {
        return parse(json, repo, oldNames, Collections.emptyList());
    }

    /**
     * Parses a releases API answer; {@code alsoNames} are optional: one that cannot be
     * verified is left out instead of refusing the release.
     */
    public static Result parse(String json, String repo, List<String> oldNames,
                               List<String> alsoNames) {
        JSONObject root = Json.object(json);
        if (root == null) {
            return Result.refused(Refusal.BAD_ANSWER, "release");
        }
        String tag = Json.string(root, "tag_name");
        JSONArray assets = Json.array(root, "assets");
        // A missing tag and a missing assets array are both reported with the detail tag_name.
        if (tag == null || assets == null) {
            return Result.refused(Refusal.BAD_ANSWER, "tag_name");
        }
        Version version = Version.parse(tag);
        if (version == null) {
            return Result.refused(Refusal.BAD_TAG, tag);
        }
        Map<String, Asset> byName = new LinkedHashMap<>();
        Set<String> sighted = new HashSet<>();
        String downloadHost = "https://github.com/" + repo + "/releases/download/";
        for (int i = 0; i < assets.length(); i++) {
            Object item = assets.opt(i);
            if (!(item instanceof JSONObject)) {
                continue;
            }
            JSONObject entry = (JSONObject) item;
            String name = Json.string(entry, "name");
            // A mandatory name that never appears in the answer is not refused here; only one that
            // appears and fails is refused, and require can check presence afterwards.
            boolean mandatory = name != null && oldNames.contains(name);
            // Entries with no name, and names found in neither list, are skipped without any
            // check.
            if (!mandatory && (name == null || !alsoNames.contains(name))) {
                continue;
            }
            Result taken = take(entry, name, downloadHost, byName);
            // The first failing mandatory entry ends the parse with its refusal, so later entries
            // are never looked at.
            if (taken != null && mandatory) {
                return taken;
            }
            // Example: optional a.zip appears twice. The first entry is accepted and the second
            // hits DUPLICATE in take, so a.zip is marked and removed, and the release keeps
            // neither.
            if (taken != null) {
                sighted.add(name);
                byName.remove(name);
            }
        }
        // An optional name that failed once stays out, even if a later entry carried it again.
        for (String name : sighted) {
            byName.remove(name);
        }
        return Result.of(new Release(tag, version, byName));
    }

    private static Result take(JSONObject entry, String name, String downloadHost,
                               Map<String, Asset> byName) {
        // Checked first so that a repeated name is refused even when the repeat itself would
        // verify.
        if (byName.containsKey(name)) {
            return Result.refused(Refusal.DUPLICATE, name);
        }
        String digest = Json.string(entry, "digest");
        String sha256 = digest == null ? null : digestHex(digest);
        if (sha256 == null) {
            return Result.refused(Refusal.NO_DIGEST, name);
        }
        Long size = Json.integer(entry, "size");
        // A zero or negative size is refused along with a missing one.
        if (size == null || size <= 0) {
            return Result.refused(Refusal.NO_SIZE, name);
        }
        String url = Json.string(entry, "browser_download_url");
        if (url == null) {
            return Result.refused(Refusal.BAD_URL, name);
        }
        if (!urlOk(url, downloadHost, name)) {
            return Result.refused(Refusal.BAD_URL, name);
        }
        // Returning null means the entry was accepted; the asset is stored only on that path.
        byName.put(name, new Asset(name, size, sha256, url));
        return null;
    }

    /** The hex part of a {@code sha256:} digest, or null when it has another shape. */
    static String digestHex(String digest) {
        if (!digest.startsWith("sha256:")) {
            return null;
        }
        String hex = digest.substring("sha256:".length());
        // Upper-case hex is accepted and stored lower-cased.
        return Json.isSha256(hex) ? Json.lower(hex) : null;
    }

    /**
     * Accepts an address only when it stays in the download path of this repository.
     * Prefix and suffix alone would carry one that walks back up out of it again.
     */
    static boolean urlOk(String url, String downloadHost, String name) {
        if (!url.startsWith(downloadHost) || !url.endsWith("/" + name)) {
            return false;
        }
        // Any literal pair of dots is refused, even one inside a file name such as a..b.
        if (url.contains("..")) {
            return false;
        }
        // ".." hidden behind an escape would walk up once it is decoded where it is used.
        String lower = url.toLowerCase(Locale.ROOT);
        if (lower.contains("%2e") || lower.contains("%2f") || lower.contains("%5c")) {
            return false;
        }
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            // Control characters, space, DEL and backslash are refused, and so are ? and #, which
            // leaves the URL a bare path with no query or fragment.
            if (c <= 0x20 || c == 0x7F || c == '\\' || c == '?' || c == '#') {
                return false;
            }
        }
        return true;
    }
}
