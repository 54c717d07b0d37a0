/*
 * Grades one parsed Identity for each of three source slots (game, update and xx) into a
 * HomeModel.Source verdict. Each method tests for null first, then kind, then returns the first
 * mismatch. Only an identity that passes every test gets GOOD.
 */
package io.github.ixvovio.heavenfall;

/**
 * Quick checks of source file identities: kind, encryption, region and revision.
 */
public final class SourceCheck {
    private SourceCheck() {
    }

    public static HomeModel.Source game(Identity identity, String accepted) {
        if (identity == null) {
            return HomeModel.Source.MISSING;
        }
        if (identity.kind != Identity.Kind.GAME) {
            return HomeModel.Source.WRONG_VERSION;
        }
        // A "jpn" game returns MH4G before the encryption and region checks, so an encrypted "jpn"
        // game still gives MH4G.
        if ("jpn".equals(identity.region)) {
            return HomeModel.Source.MH4G;
        }
        if (identity.encrypted) {
            return HomeModel.Source.ENCRYPTED;
        }
        return identity.region.equals(accepted) ? HomeModel.Source.GOOD : HomeModel.Source.WRONG_REGION;
    }

    public static HomeModel.Source update(Identity identity, String region, String accepted) {
        if (identity == null) {
            return HomeModel.Source.MISSING;
        }
        if (identity.kind != Identity.Kind.UPDATE) {
            return HomeModel.Source.WRONG_VERSION;
        }
        if (identity.encrypted) {
            return HomeModel.Source.ENCRYPTED;
        }
        // Unlike game, the region here must equal the caller's region, and the accepted value is
        // compared with the revision instead.
        if (!identity.region.equals(region)) {
            return HomeModel.Source.WRONG_REGION;
        }
        // When accepted is empty, the revision is not checked; otherwise it must match ignoring
        // case, so accepted "V1" passes revision "v1".
        if (!accepted.isEmpty() && !accepted.equalsIgnoreCase(identity.revision)) {
            return HomeModel.Source.WRONG_VERSION;
        }
        return HomeModel.Source.GOOD;
    }

    public static HomeModel.Source xx(Identity identity, String accepted) {
        if (identity == null) {
            return HomeModel.Source.MISSING;
        }
        if (identity.kind != Identity.Kind.XX) {
            return HomeModel.Source.WRONG_VERSION;
        }
        if (identity.encrypted) {
            return HomeModel.Source.ENCRYPTED;
        }
        if (!accepted.isEmpty() && !accepted.equalsIgnoreCase(identity.revision)) {
            return HomeModel.Source.WRONG_VERSION;
        }
        return HomeModel.Source.GOOD;
    }
}
