/*
 * Holds the identity fields of one package and builds them from key/value text read by KeyValues.
 */
package io.github.ixvovio.heavenfall;

/**
 * What a package is: its kind, region, encryption, title id and revision.
 */
public final class Identity {

    public enum Kind { NONE, OTHER, GAME, UPDATE, XX }

    public final int rc;
    public final Kind kind;
    public final String region;
    public final boolean encrypted;
    /** The title id, normalized. */
    public final String titleId;
    public final String revision;

    Identity(int rc, Kind kind, String region, boolean encrypted, String titleId, String revision) {
        this.rc = rc;
        this.kind = kind;
        this.region = region;
        this.encrypted = encrypted;
        this.titleId = titleId;
        this.revision = revision;
    }

    /**
     * An identity with an all-zero title id; a {@code null} revision becomes empty.
     */
    public static Identity of(Kind kind, String region, boolean encrypted, String revision) {
        return new Identity(0, kind, region, encrypted, "0000000000000000",
                revision == null ? "" : revision);
    }

    /** Reads an identity from key/value text. */
    public static Identity parse(String text) {
        KeyValues m = KeyValues.parse(text);
        // The kind word must exactly match one of five lowercase words; anything else throws
        // instead of falling back to a default kind.
        Kind kind = switch (m.string("kind")) {
            case "none" -> Kind.NONE;
            case "other" -> Kind.OTHER;
            case "game" -> Kind.GAME;
            case "update" -> Kind.UPDATE;
            case "xx" -> Kind.XX;
            default -> throw new IllegalArgumentException("unknown kind " + m.string("kind"));
        };
        // The title id goes through TitleIds.normalize and the revision is read with hash, so
        // those helpers decide what form is accepted.
        return new Identity(
                m.integer("rc"), kind,
                m.string("region"), m.flag("encrypted"),
                TitleIds.normalize(m.string("title")), m.hash("revision"));
    }

    @Override
    public String toString() {
        // For example, an encrypted GAME in region EUR prints "GAME EUR encrypted", followed by
        // the first eight characters of the revision when it is not empty.
        return kind + " " + region + (encrypted ? " encrypted" : "")
                + (revision.isEmpty() ? "" : " " + revision.substring(0, 8));
    }
}
