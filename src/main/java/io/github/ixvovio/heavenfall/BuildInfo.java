/*
 * Reads a build's small JSON record holding two hex identifiers. fetch downloads the release
 * asset, refusing anything over MAX_BYTES. It then checks the byte count and SHA-256 against the
 * asset's declared values and hands the text to parse. parse accepts only an object with exactly
 * those two keys. Failures in either method return null.
 */
package io.github.ixvovio.heavenfall;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** {@code Heavenfall-android-build.json}: the library id and objects key of a build. */
public final class BuildInfo {

    public static final String ASSET_NAME = "Heavenfall-android-build.json";
    public static final int MAX_BYTES = 4096;

    /**
     * Lowercase hex only, 8 to 64 characters, so uppercase digits fail.
     */
    private static final Pattern HEX = Pattern.compile("[0-9a-f]{8,64}");

    public final String libraryId;
    public final String objectsKey;

    private BuildInfo(String libraryId, String objectsKey) {
        this.libraryId = libraryId;
        this.objectsKey = objectsKey;
    }

    /** Parsed from the asset's text; null on anything unexpected, including unknown keys. */
    public static BuildInfo parse(String json) {
        // The limit is applied to the character count here, before any JSON parsing.
        if (json == null || json.length() > MAX_BYTES) return null;
        JSONObject o = Json.object(json);
        if (o == null || o.length() != 2) return null;
        String libraryId = Json.string(o, "library_id");
        String objectsKey = Json.string(o, "objects_key");
        if (libraryId == null || objectsKey == null
                || !HEX.matcher(libraryId).matches() || !HEX.matcher(objectsKey).matches()) return null;
        Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equals("library_id") && !key.equals("objects_key")) return null;
        }
        return new BuildInfo(libraryId, objectsKey);
    }

    /** The asset, bounded and hashed on the way down, or null when it is absent or unusable. */
    static BuildInfo fetch(ReleaseRules.Asset asset, UrlMap urls) {
        // The declared size is checked before downloading, and the running total is checked again
        // while reading, so an overlong body stops once it passes MAX_BYTES.
        if (asset == null || asset.size > MAX_BYTES) return null;
        try (Http.Response r = Http.get(asset.url, false, urls, 0, "application/octet-stream")) {
            if (!r.ok()) return null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = r.body()) {
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bytes.write(buf, 0, n);
                    if (bytes.size() > MAX_BYTES) return null;
                }
            }
            byte[] data = bytes.toByteArray();
            // Both values must match the asset record exactly, so a shorter body under the limit
            // still fails here.
            if (data.length != asset.size || !sha256(data).equals(asset.sha256)) return null;
            return parse(new String(data, StandardCharsets.UTF_8));
        } catch (UpdateException | IOException e) {
            return null;
        }
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                // The mask stops negative bytes printing as sign-extended hex, giving two
                // lowercase digits per byte to compare with the asset's hash.
                hex.append(String.format(Locale.ROOT, "%02x", b & 255));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
