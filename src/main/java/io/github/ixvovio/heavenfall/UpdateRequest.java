package io.github.ixvovio.heavenfall;

import java.io.File;

import org.json.JSONObject;

/** The input of an update job, saved to the job file so a later process can run it. */
public final class UpdateRequest {
  /** The version of the saved format. */
  public static final int FORMAT = 2;

  public final String editionId;
  public final JobPaths paths;
  public final String appVersion;
  public final boolean xx;
  public final boolean forceMod;
  public final boolean forceBuild;
  /** The bar's floor, 0-999. */
  public final int basePermille;
  /** The variant this run was chosen against, "" for none. */
  public final String variant;

  public UpdateRequest(String editionId, JobPaths paths, String appVersion, boolean xx,
                       boolean forceMod, boolean forceBuild, int basePermille) {
    this(editionId, paths, appVersion, xx, forceMod, forceBuild, basePermille, "");
  }

  public UpdateRequest(String editionId, JobPaths paths, String appVersion, boolean xx,
                       boolean forceMod, boolean forceBuild, int basePermille, String variant) {
    // Set first so that null becomes none. The checks below throw IllegalArgumentException, which
    // tryParse turns into a null result.
    this.variant = variant != null ? variant : "";
    if (editionId == null || editionId.isEmpty()) {
      throw new IllegalArgumentException("update request: no edition");
    }
    if (paths == null) {
      throw new IllegalArgumentException("update request: no paths");
    }
    if (!Version.isValid(appVersion)) {
      throw new IllegalArgumentException("update request: the app version is not a version");
    }
    // The floor stays below 1000, the value the bar reaches only once every step is done.
    if (basePermille < 0 || basePermille > 999) {
      throw new IllegalArgumentException("update request: base out of range");
    }
    this.editionId = editionId;
    this.paths = paths;
    this.appVersion = appVersion;
    this.xx = xx;
    this.forceMod = forceMod;
    this.forceBuild = forceBuild;
    this.basePermille = basePermille;
  }

  /**
   * The request for the run after a restart: same paths, edition and variant, nothing forced,
   * and the mode and floor taken from [resume] when there is one.
   */
  public UpdateRequest resumed(Resume resume, String appVersion) {
    // Nothing is forced after a restart, so the resumed run fetches or builds only what is still
    // out of date. Without a resume the floor starts at 0. A resume floor outside 0-999 throws.
    return new UpdateRequest(editionId, paths, appVersion,
        resume != null ? resume.withXx : xx, false, false,
        resume != null ? resume.basePermille : 0, variant);
  }

  /** Writes the request to the job file. */
  public void save() throws UpdateException {
    UpdateRunner.writeText(paths.jobFile, toJson());
  }

  public String toJson() {
    JSONObject o = new JSONObject();
    Json.put(o, "format", FORMAT);
    Json.put(o, "edition", editionId);
    Json.put(o, "app_version", appVersion);
    Json.put(o, "xx", xx);
    Json.put(o, "force_mod", forceMod);
    Json.put(o, "force_build", forceBuild);
    Json.put(o, "base_permille", basePermille);
    // The variant key is written only when a variant is set. On reading, a null variant becomes
    // none.
    if (!variant.isEmpty()) Json.put(o, "variant", variant);
    Json.put(o, "dumps", paths.dumpsJson());
    return o.toString();
  }

  /** Null when the text is not a complete, valid request of this format. */
  public static UpdateRequest tryParse(String text, JobPaths.Places places, File repoPath) {
    JSONObject o = Json.object(text);
    if (o == null) return null;
    Long format = Json.integer(o, "format"), permille = Json.integer(o, "base_permille");
    Boolean xx = Json.bool(o, "xx"), forceMod = Json.bool(o, "force_mod"),
        forceBuild = Json.bool(o, "force_build");
    // Any format other than FORMAT is rejected outright, so changing the saved keys needs a new
    // FORMAT value.
    if (format == null || format != FORMAT || permille == null
        || xx == null || forceMod == null || forceBuild == null) return null;
    JobPaths paths = JobPaths.fromJson(Json.child(o, "dumps"), places, repoPath);
    if (paths == null) return null;
    try {
      // The constructor checks the edition, app version and floor; its exceptions become null
      // here.
      return new UpdateRequest(Json.string(o, "edition"), paths, Json.string(o, "app_version"),
          xx, forceMod, forceBuild, permille.intValue(), Json.string(o, "variant"));
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  public static UpdateRequest read(JobPaths.Places places, File repoPath) {
    return tryParse(Records.read(places.jobFile), places, repoPath);
  }
}
