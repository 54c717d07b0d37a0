/*
 * Parses and validates the editions JSON document into one App entry and a non-empty list of
 * Edition entries. parse checks the format number, the app block and each edition in order, and
 * throws InvalidException naming the first problem found, so nothing partial is returned. Edition
 * values are held in unmodifiable collections and looked up by id or set key.
 */
package io.github.ixvovio.heavenfall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Editions {
  public static final int FORMAT = 1;
  public static final String ASSET_PATH = "heavenfall/editions.json";

  /**
   * Owner/name form; each part letters, digits, underscore, dot or hyphen.
   */
  private static final Pattern REPOSITORY =
      Pattern.compile("[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+");
  private static final Pattern FILE_NAME =
      Pattern.compile("[A-Za-z0-9_.-]{1,96}");
  /**
   * Edition ids: 1 to 24 lowercase letters, digits or underscores.
   */
  private static final Pattern ID = Pattern.compile("[a-z0-9_]{1,24}");
  private static final Pattern TITLE = Pattern.compile("[0-9A-Fa-f]{16}");

  public static final class Edition {
    public final String id;
    public final String name;
    public final String repository;
    public final String title;
    public final String updateTitle;
    private final Map<String, String> sets;
    public final String sharedFile;
    public final String releaseFile;

    Edition(String id, String name, String repository, String title,
        String updateTitle, Map<String, String> sets, String sharedFile,
        String releaseFile) {
      this.id = id;
      this.name = name;
      this.repository = repository;
      this.title = title;
      this.updateTitle = updateTitle;
      // Copied into an insertion-ordered map, so later changes to the caller's map do not show
      // here and values keep insertion order.
      this.sets = Collections.unmodifiableMap(new LinkedHashMap<>(sets));
      this.sharedFile = sharedFile;
      this.releaseFile = releaseFile;
    }

    public Map<String, String> sets() {
      return sets;
    }

    /**
     * With patches the key gains an _xx suffix, e.g. primary "base" looks up "base_xx"; an absent
     * key gives null.
     */
    public String setName(String primary, boolean patches) {
      return sets.get(patches ? primary + "_xx" : primary);
    }

    public String setName(String primary, boolean patches, String variant) {
      return sets.get(Variants.setKey(primary, patches, variant));
    }

    /**
     * Returns a fresh list of every set file plus the shared file when present; edition() uses it
     * to reject repeated names.
     */
    public List<String> wantedNames() {
      ArrayList<String> names = new ArrayList<>(sets.values());
      if (sharedFile != null) {
        names.add(sharedFile);
      }
      return names;
    }

    /**
     * Builds the repository's latest-release download address for releaseFile.
     */
    public String releaseFileUrl() {
      return "https://github.com/" + repository
          + "/releases/latest/download/" + releaseFile;
    }
  }

  public static final class App {
    public final String repository;
    public final String apk;
    public final String releaseFile;

    App(String repository, String apk, String releaseFile) {
      this.repository = repository;
      this.apk = apk;
      this.releaseFile = releaseFile;
    }

    public String releaseFileUrl() {
      return "https://github.com/" + repository
          + "/releases/latest/download/" + releaseFile;
    }
  }

  public static final class InvalidException extends RuntimeException {
    InvalidException(String message) {
      super(message);
    }
  }

  private final App app;
  private final List<Edition> editions;

  private Editions(App app, List<Edition> editions) {
    this.app = app;
    this.editions = Collections.unmodifiableList(editions);
  }

  public App app() {
    return app;
  }

  public List<Edition> list() {
    return editions;
  }

  /**
   * Linear search; returns null when no edition has this id.
   */
  public Edition byId(String id) {
    for (Edition edition : editions) {
      if (edition.id.equals(id)) {
        return edition;
      }
    }
    return null;
  }

  /**
   * Never empty: the constructor is private and parse rejects an empty editions array.
   */
  public Edition first() {
    return editions.get(0);
  }

  public static Editions parse(String text) {
    JSONObject doc = Json.object(text);
    if (doc == null) {
      throw new InvalidException("editions.json is not a JSON object");
    }
    Long format = Json.integer(doc, "format");
    // A null format or any value other than FORMAT is rejected.
    if (format == null || format != FORMAT) {
      throw new InvalidException(
          "editions.json: format " + format + " is not " + FORMAT);
    }

    JSONObject appJson = Json.child(doc, "app");
    if (appJson == null) {
      throw new InvalidException("editions.json: no app");
    }
    App app = new App(repository(appJson, "app"),
        fileName(appJson, "apk", "app"),
        fileName(appJson, "release_file", "app"));

    JSONArray array = Json.array(doc, "editions");
    // An absent or empty editions array is rejected, which first() relies on.
    if (array == null || array.length() == 0) {
      throw new InvalidException("editions.json: no editions");
    }
    List<Edition> editions = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      // opt returns the raw element, so non-object entries such as strings are caught here with
      // their index.
      Object entry = array.opt(i);
      if (!(entry instanceof JSONObject)) {
        throw new InvalidException(
            "editions.json: edition " + i + " is not an object");
      }
      Edition edition = edition((JSONObject) entry);
      // Each new edition is compared with all kept ones, so a repeated id fails on its second
      // occurrence.
      for (Edition seen : editions) {
        if (seen.id.equals(edition.id)) {
          throw new InvalidException(
              "editions.json: edition " + edition.id + " twice");
        }
      }
      editions.add(edition);
    }
    return new Editions(app, editions);
  }

  private static Edition edition(JSONObject json) {
    String id = Json.string(json, "id");
    if (id == null || !ID.matcher(id).matches()) {
      throw new InvalidException("editions.json: an edition without a good id");
    }
    String name = Json.string(json, "name");
    if (name == null || name.trim().isEmpty()) {
      throw new InvalidException("editions.json: " + id + " has no name");
    }
    String title = Json.string(json, "title");
    String updateTitle = Json.string(json, "update_title");
    // Both titles must be exactly 16 hex digits; they are stored upper-cased.
    if (title == null || !TITLE.matcher(title).matches()
        || updateTitle == null || !TITLE.matcher(updateTitle).matches()) {
      throw new InvalidException(
          "editions.json: " + id + " has a title that is not 16 hex digits");
    }

    JSONObject setsJson = Json.child(json, "sets");
    if (setsJson == null || setsJson.length() == 0) {
      throw new InvalidException("editions.json: " + id + " has no sets");
    }
    LinkedHashMap<String, String> sets = new LinkedHashMap<>();
    // Every set value must pass the file-name pattern; keys are taken as given.
    for (Iterator<String> it = setsJson.keys(); it.hasNext(); ) {
      String key = it.next();
      sets.put(key, fileName(setsJson, key, id));
    }

    // shared_file is optional, but if the key exists its value must be a good file name.
    String sharedFile = json.has("shared_file")
        ? fileName(json, "shared_file", id) : null;
    Edition edition = new Edition(id, name, repository(json, id), title.toUpperCase(Locale.ROOT),
        updateTitle.toUpperCase(Locale.ROOT), sets, sharedFile, fileName(json, "release_file", id));

    // Every file an edition names must be distinct.
    List<String> wanted = edition.wantedNames();
    // indexOf finds the first occurrence, so a later duplicate reports a smaller index than its
    // own; e.g. [a, b, a] fails at index 2.
    for (int i = 0; i < wanted.size(); i++) {
      if (wanted.indexOf(wanted.get(i)) != i) {
        throw new InvalidException(
            "editions.json: " + id + " names " + wanted.get(i) + " twice");
      }
    }
    return edition;
  }

  private static String repository(JSONObject json, String id) {
    String value = Json.string(json, "repository");
    if (value == null || !REPOSITORY.matcher(value).matches()) {
      throw new InvalidException(
          "editions.json: " + id + " has no good repository");
    }
    return value;
  }

  /**
   * Shared check for every file-name field: 1 to 96 letters, digits, underscores, dots or hyphens,
   * else InvalidException naming the edition and key.
   */
  private static String fileName(JSONObject json, String key, String id) {
    String value = Json.string(json, key);
    if (value == null || !FILE_NAME.matcher(value).matches()) {
      throw new InvalidException(
          "editions.json: " + id + " has no good file name for " + key);
    }
    return value;
  }
}
