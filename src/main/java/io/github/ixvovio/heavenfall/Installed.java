package io.github.ixvovio.heavenfall;

import org.json.JSONObject;

/**
 * The installed.json record: which set of which mod version is in place, from which digests, and
 * the code library built for it. Read strictly: anything out of shape reads as no record.
 */
public final class Installed {
    /** The only format accepted. */
    public static final int FORMAT = 1;

    public final String edition;
    public final String modVersion;
    /** The set's key in the edition, e.g. "usa_xx". */
    public final String set;
    public final String setSha256;
    public final boolean withXx;
    /** The code the apply wrote, and the mod code it came from. */
    public final String codeSha256;
    public final String modCodeSha256;
    /** "" for the default. */
    public final String variant;

    /** The tools that built the library; "" when none was built. */
    public final String libraryId;
    /** The mod code the library was built from; "" when none was built. */
    public final String libraryModCode;
    /** The objects' key of the tools that built it; "" when unknown. */
    public final String libraryKey;
    /** The library file written; null when none was built. */
    public final LibraryFile libraryFile;
    /** How long a whole build took here; 0 when unknown. */
    public final long fullBuildSeconds;

    private Installed(String edition, String modVersion, String set, String setSha256,
                      boolean withXx, String codeSha256, String modCodeSha256, String variant,
                      String libraryId, String libraryModCode, String libraryKey,
                      LibraryFile libraryFile, long fullBuildSeconds) {
        if (edition == null || edition.isEmpty() || !Version.isValid(modVersion)
                || set == null || set.isEmpty() || !Json.isSha256(setSha256)
                || !Json.isSha256(codeSha256) || !Json.isSha256(modCodeSha256)) {
            throw new IllegalArgumentException("installed.json: not a complete record");
        }
        this.edition = edition;
        this.modVersion = modVersion;
        this.set = set;
        this.setSha256 = Json.lower(setSha256);
        this.withXx = withXx;
        this.codeSha256 = Json.lower(codeSha256);
        this.modCodeSha256 = Json.lower(modCodeSha256);
        this.variant = variant == null ? "" : variant;
        this.libraryId = libraryId == null ? "" : libraryId;
        this.libraryModCode = libraryModCode == null ? "" : libraryModCode;
        this.libraryKey = libraryKey == null ? "" : libraryKey;
        this.libraryFile = libraryFile;
        this.fullBuildSeconds = Math.max(0L, fullBuildSeconds);
    }

    /** The record of a first apply: no library yet. */
    public static Installed fresh(String edition, String modVersion, String set, String setSha256,
                                  boolean withXx, String codeSha256, String modCodeSha256,
                                  String variant) {
        return new Installed(edition, modVersion, set, setSha256, withXx, codeSha256,
                modCodeSha256, variant, "", "", "", null, 0L);
    }

    /** The record after another apply; the library fields stay. */
    public Installed applied(String modVersion, String set, String setSha256, boolean withXx,
                             String codeSha256, String modCodeSha256, String variant) {
        return new Installed(edition, modVersion, set, setSha256, withXx, codeSha256,
                modCodeSha256, variant, libraryId, libraryModCode, libraryKey, libraryFile,
                fullBuildSeconds);
    }

    /** The record after a build. */
    public Installed withLibrary(String toolsId, String modCodeAtBuild, LibraryFile file,
                                 String objectsKey, long seconds) {
        return new Installed(edition, modVersion, set, setSha256, withXx, codeSha256,
                modCodeSha256, variant, toolsId, modCodeAtBuild, objectsKey, file, seconds);
    }

    /**
     * The library on disk against this record: NONE without one, OTHER_TOOLS when its tools are
     * not the wanted ones, UNKNOWN when the record does not name the file that is there,
     * OTHER_MOD when it was built from other mod code, GOOD otherwise. An empty id is not
     * compared.
     */
    public HomeModel.Library libraryState(boolean present, String idOnDisk, String wantedId,
                                          boolean fileMatches) {
        if (!present) return HomeModel.Library.NONE;
        if (idOnDisk != null && !idOnDisk.isEmpty() && wantedId != null && !wantedId.isEmpty()
                && !idOnDisk.equals(wantedId)) {
            return HomeModel.Library.OTHER_TOOLS;
        }
        if (libraryFile == null || !fileMatches) return HomeModel.Library.UNKNOWN;
        if (!libraryModCode.equals(modCodeSha256)) return HomeModel.Library.OTHER_MOD;
        return HomeModel.Library.GOOD;
    }

    /** Without a record, a library that is there cannot be told apart. */
    public static HomeModel.Library libraryStateWithoutRecord(boolean present) {
        return present ? HomeModel.Library.UNKNOWN : HomeModel.Library.NONE;
    }

    public String toJson() {
        JSONObject o = new JSONObject();
        Json.put(o, "format", FORMAT);
        Json.put(o, "edition", edition);
        Json.put(o, "mod_version", modVersion);
        Json.put(o, "set", set);
        Json.put(o, "set_sha256", setSha256);
        Json.put(o, "xx", withXx);
        Json.put(o, "code_sha256", codeSha256);
        Json.put(o, "mod_code_sha256", modCodeSha256);
        Json.put(o, "variant", variant);
        Json.put(o, "library_id", libraryId);
        Json.put(o, "library_mod_code", libraryModCode);
        Json.put(o, "library_key", libraryKey);
        Json.put(o, "full_build_seconds", fullBuildSeconds);
        if (libraryFile != null) {
            JSONObject file = new JSONObject();
            Json.put(file, "sha256", libraryFile.sha256);
            Json.put(file, "size", libraryFile.size);
            Json.put(file, "modified_ms", libraryFile.modifiedMs);
            Json.put(o, "library_file", file);
        }
        return o.toString();
    }

    /** Null for anything absent, unreadable, incomplete or in another format. */
    public static Installed tryParse(String text) {
        JSONObject o = Json.object(text);
        if (o == null) return null;
        Long format = Json.integer(o, "format");
        Boolean xx = Json.bool(o, "xx");
        Long seconds = Json.integer(o, "full_build_seconds");
        if (format == null || format != FORMAT || xx == null) return null;
        try {
            LibraryFile file = null;
            JSONObject f = Json.child(o, "library_file");
            if (f != null) {
                Long size = Json.integer(f, "size"), modified = Json.integer(f, "modified_ms");
                if (size == null || modified == null) return null;
                file = new LibraryFile(Json.string(f, "sha256"), size, modified);
            }
            return new Installed(Json.string(o, "edition"), Json.string(o, "mod_version"),
                    Json.string(o, "set"), Json.string(o, "set_sha256"), xx,
                    Json.string(o, "code_sha256"), Json.string(o, "mod_code_sha256"),
                    Json.string(o, "variant"), Json.string(o, "library_id"),
                    Json.string(o, "library_mod_code"), Json.string(o, "library_key"), file,
                    seconds == null ? 0L : seconds);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
