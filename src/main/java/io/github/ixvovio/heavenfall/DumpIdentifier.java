/*
 * Identifier contract turning a file into an Identity of kind, region, encryption, title version
 * and optional exefs hash, which DumpScan grades per slot.
 */
package io.github.ixvovio.heavenfall;

import java.io.File;

public interface DumpIdentifier {
  Identity identify(File dump);

  public final class Identity {
    public enum Kind { NOT_A_DUMP, GAME, UPDATE, XX }
    public enum Region { USA, EUR, JPN, OTHER }

    /**
     * Fallback for non-dumps: titleVersion -1, region OTHER, no exefs hash.
     */
    public static final Identity NOT_A_DUMP =
        new Identity(Kind.NOT_A_DUMP, Region.OTHER, false, -1);

    public final Kind kind;
    public final Region region;
    public final boolean encrypted;
    public final int titleVersion;
    public final String exefsSha256;

    public Identity(Kind kind, Region region, boolean encrypted,
        int titleVersion) {
      this(kind, region, encrypted, titleVersion, "");
    }

    public Identity(Kind kind, Region region, boolean encrypted,
        int titleVersion, String exefsSha256) {
      this.kind = kind;
      this.region = region;
      this.encrypted = encrypted;
      this.titleVersion = titleVersion;
      // A null hash becomes an empty string, so this field is never null.
      this.exefsSha256 = exefsSha256 == null ? "" : exefsSha256;
    }
  }
}
