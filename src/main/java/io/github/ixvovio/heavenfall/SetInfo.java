/*
 * Holds one set's description, read once from the engine's key-value text and never changed
 * afterwards.
 */
package io.github.ixvovio.heavenfall;

/**
 * A set's description, parsed from the engine's key-value output.
 */
public final class SetInfo {
    public final int rc;
    public final int format;

    public final boolean needsNewerApp;

    public final String region;
    public final String edition;
    public final String version;

    public final boolean needsXx;
    public final String xxTitleId;
    public final String xxRomfsSha256;

    public final boolean needsShared;
    public final long sharedSize;
    public final String sharedSha256;

    public final boolean needsUpdate;
    public final String updateTitleId;
    public final String updateExefsSha256;

    public final int files;

    /**
     * Each field is read from its own key; title ids pass through TitleIds.normalize, so they come
     * out trimmed and upper-cased, or null.
     */
    private SetInfo(KeyValues v) {
        rc = v.integer("rc");
        format = v.integer("format");
        needsNewerApp = v.flag("needs_newer_app");
        region = v.string("region");
        edition = v.string("edition");
        version = v.string("version");
        needsXx = v.flag("xx");
        xxTitleId = TitleIds.normalize(v.string("xx_title"));
        xxRomfsSha256 = v.hash("xx_romfs_sha256");
        needsShared = v.flag("shared");
        sharedSize = v.longValue("shared_size");
        sharedSha256 = v.hash("shared_sha256");
        needsUpdate = v.flag("update");
        updateTitleId = TitleIds.normalize(v.string("update_title"));
        updateExefsSha256 = v.hash("update_exefs_sha256");
        files = v.integer("files");

    }

    public static SetInfo parse(String stdout) {
        return new SetInfo(KeyValues.parse(stdout));
    }

    /** A set the installer can handle: rc 0, no newer app needed, an update title. */
    public boolean usable() {
        // Only the update flag is tested here; updateTitleId itself is not looked at.
        return rc == 0 && !needsNewerApp && needsUpdate;
    }

    /** Whether the set needs a newer app. */
    public boolean setNeedsNewerApp() {
        return needsNewerApp;
    }
}
