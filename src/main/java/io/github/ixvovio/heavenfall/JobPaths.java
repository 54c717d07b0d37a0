package io.github.ixvovio.heavenfall;

import java.io.File;

import org.json.JSONObject;

/** Every file and folder one update job reads or writes. */
public final class JobPaths {

    /** The places that stay the same from job to job. */
    public static final class Places {
        public final File downloads;
        public final File staging;
        public final File modDir;
        public final File installedFile;
        public final File resumeFile;
        public final File jobFile;
        public final File libraryDir;

        public Places(File downloads, File staging, File modDir, File installedFile,
                      File resumeFile, File jobFile, File libraryDir) {
            this.downloads = downloads;
            this.staging = staging;
            this.modDir = modDir;
            this.installedFile = installedFile;
            this.resumeFile = resumeFile;
            this.jobFile = jobFile;
            this.libraryDir = libraryDir;
        }
    }

    public final Places places;
    public final File gameDump;
    public final File updateDump;
    /** Null when the job runs without XX. */
    public final File xxDump;
    public final File downloads;
    public final File staging;
    public final File modDir;
    public final File installedFile;
    public final File resumeFile;
    public final File jobFile;
    public final File libraryDir;

    public JobPaths(Places places, File gameDump, File updateDump, File xxDump) {
        if (places == null || gameDump == null || updateDump == null) {
            throw new IllegalArgumentException("job paths: no places or dumps");
        }
        this.places = places;
        this.gameDump = gameDump;
        this.updateDump = updateDump;
        this.xxDump = xxDump;
        this.downloads = places.downloads;
        this.staging = places.staging;
        this.modDir = places.modDir;
        this.installedFile = places.installedFile;
        this.resumeFile = places.resumeFile;
        this.jobFile = places.jobFile;
        this.libraryDir = places.libraryDir;
    }

    /** The dumps, as the job file keeps them. */
    public JSONObject dumpsJson() {
        JSONObject o = new JSONObject();
        Json.put(o, "game", gameDump.getAbsolutePath());
        Json.put(o, "update", updateDump.getAbsolutePath());
        if (xxDump != null) Json.put(o, "xx", xxDump.getAbsolutePath());
        return o;
    }

    /**
     * The paths from a job file's dumps; a relative dump path is taken inside {@code folder}.
     * Null when the game or the update is not named.
     */
    public static JobPaths fromJson(JSONObject dumps, Places places, File folder) {
        if (dumps == null) return null;
        File game = file(Json.string(dumps, "game"), folder);
        File update = file(Json.string(dumps, "update"), folder);
        if (game == null || update == null) return null;
        return new JobPaths(places, game, update, file(Json.string(dumps, "xx"), folder));
    }

    private static File file(String path, File folder) {
        if (path == null || path.isEmpty()) return null;
        File file = new File(path);
        return file.isAbsolute() || folder == null ? file : new File(folder, path);
    }
}
