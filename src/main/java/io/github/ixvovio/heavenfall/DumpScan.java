/*
 * Picks one file per slot (GAME, UPDATE, XX) from a directory. Each file whose name ends in a dump
 * extension is identified, graded by sourceOf for the slot matching its kind, and kept if its
 * grade ranks better than that slot's current best. Ranking prefers GOOD, then ENCRYPTED,
 * WRONG_VERSION, WRONG_REGION and MH4G; a slot with no match stays MISSING with a null file.
 */
package io.github.ixvovio.heavenfall;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

public final class DumpScan {
  public static final int UPDATE_TITLE_VERSION = 1072;
  public static final String UPDATE_EXEFS_SHA256 =
      "12441523058b231b6dcd7d79945966f8f11df068319bf8b836ce31163d32cb06";

  private static final String[] EXTENSIONS = {".3ds", ".cci", ".cxi", ".cia"};

  /**
   * Grades an identity for one slot; another kind, or null, gives MISSING. For GAME, EUR is
   * WRONG_REGION, JPN is MH4G, OTHER is WRONG_VERSION, and USA is GOOD unless encrypted.
   */
  static HomeModel.Source sourceOf(DumpIdentifier.Identity identity,
      DumpIdentifier.Identity.Kind slot) {
    if (identity == null || identity.kind != slot) {
      return HomeModel.Source.MISSING;
    }
    switch (slot) {
      case GAME:
        if (identity.region == DumpIdentifier.Identity.Region.EUR) {
          return HomeModel.Source.WRONG_REGION;
        }
        if (identity.region == DumpIdentifier.Identity.Region.JPN) {
          return HomeModel.Source.MH4G;
        }
        if (identity.region != DumpIdentifier.Identity.Region.USA) {
          return HomeModel.Source.WRONG_VERSION;
        }
        return identity.encrypted ? HomeModel.Source.ENCRYPTED
            : HomeModel.Source.GOOD;
      case UPDATE:
        if (identity.region != DumpIdentifier.Identity.Region.USA) {
          return HomeModel.Source.WRONG_REGION;
        }
        if (identity.encrypted) {
          return HomeModel.Source.ENCRYPTED;
        }
        // A matching exefs hash decides GOOD before the title version is consulted; case is
        // ignored.
        if (UPDATE_EXEFS_SHA256.equalsIgnoreCase(identity.exefsSha256)) {
          return HomeModel.Source.GOOD;
        }
        // A negative version is accepted as GOOD, as is exactly UPDATE_TITLE_VERSION; e.g. -1 or
        // 1072 is GOOD, 1071 is WRONG_VERSION.
        return identity.titleVersion < 0
            || identity.titleVersion == UPDATE_TITLE_VERSION
            ? HomeModel.Source.GOOD : HomeModel.Source.WRONG_VERSION;
      case XX:
        return identity.encrypted ? HomeModel.Source.ENCRYPTED
            : HomeModel.Source.GOOD;
      default:
        return HomeModel.Source.MISSING;
    }
  }

  /**
   * Lower is better; MISSING and any unlisted value rank 5, so any graded file beats an empty
   * slot.
   */
  private static int rank(HomeModel.Source source) {
    switch (source) {
      case GOOD: return 0;
      case ENCRYPTED: return 1;
      case WRONG_VERSION: return 2;
      case WRONG_REGION: return 3;
      case MH4G: return 4;
      default: return 5;
    }
  }

  public static final class Found {
    public static final Found NONE =
        new Found(HomeModel.Source.MISSING, null,
            HomeModel.Source.MISSING, null,
            HomeModel.Source.MISSING, null);

    public final HomeModel.Source game;
    public final File gameFile;
    public final HomeModel.Source update;
    public final File updateFile;
    public final HomeModel.Source xx;
    public final File xxFile;

    public Found(HomeModel.Source game, File gameFile,
        HomeModel.Source update, File updateFile,
        HomeModel.Source xx, File xxFile) {
      this.game = game;
      this.gameFile = gameFile;
      this.update = update;
      this.updateFile = updateFile;
      this.xx = xx;
      this.xxFile = xxFile;
    }
  }

  private DumpScan() {
  }

  public static Found scan(File dir, DumpIdentifier identifier) {
    // listFiles returns null when dir is not a directory or cannot be listed, which yields NONE.
    File[] entries = dir == null
        ? null : dir.listFiles(File::isFile);
    if (entries == null) {
      return Found.NONE;
    }
    // Name order makes the tie-break in the loop below repeatable across listings.
    Arrays.sort(entries, (a, b) -> a.getName().compareTo(b.getName()));

    HomeModel.Source[] best = {
        HomeModel.Source.MISSING,
        HomeModel.Source.MISSING,
        HomeModel.Source.MISSING
    };
    File[] files = new File[3];
    DumpIdentifier.Identity.Kind[] kinds = {
        DumpIdentifier.Identity.Kind.GAME,
        DumpIdentifier.Identity.Kind.UPDATE,
        DumpIdentifier.Identity.Kind.XX
    };
    // Keeps, per slot, the best-ranked file; ties go to the first by name.
    for (File entry : entries) {
      if (!DumpScan.hasDumpExtension(entry.getName())) {
        continue;
      }
      DumpIdentifier.Identity identity = identifier.identify(entry);
      // Only the slot matching identity.kind can grade non-MISSING, so each file fills at most one
      // slot.
      for (int i = 0; i < 3; i++) {
        HomeModel.Source voted = sourceOf(identity, kinds[i]);
        if (voted != HomeModel.Source.MISSING
            && rank(voted) < rank(best[i])) {
          best[i] = voted;
          files[i] = entry;
        }
      }
    }
    return new Found(best[0], files[0], best[1], files[1], best[2], files[2]);
  }

  static boolean hasDumpExtension(String name) {
    // Root-locale lower-casing makes the match case-insensitive, e.g. SAVE.CIA matches .cia.
    String lower = name.toLowerCase(Locale.ROOT);
    for (String extension : EXTENSIONS) {
      if (lower.endsWith(extension)) {
        return true;
      }
    }
    return false;
  }
}
