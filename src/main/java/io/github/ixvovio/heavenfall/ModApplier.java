package io.github.ixvovio.heavenfall;

import java.io.File;

/**
 * Assembles the files of the mod from a set and the extracted game.
 */
public interface ModApplier {

    /**
     * Both hashes are checked as SHA-256 and stored in lower case, so comparisons against them can
     * be case-exact.
     */
    final class Applied {

        /** The SHA-256 of the patched {@code code.bin}. */
        public final String codeSha256;

        /** The SHA-256 of the mod's code as a whole ({@link ModCode#digest}). */
        public final String modCodeSha256;

        public Applied(final String codeSha256, final String modCodeSha256) {
            if (!Json.isSha256(codeSha256)) {
                throw new IllegalArgumentException("not a SHA-256: " + codeSha256);
            }
            if (!Json.isSha256(modCodeSha256)) {
                throw new IllegalArgumentException("not a SHA-256: " + modCodeSha256);
            }
            this.codeSha256 = Json.lower(codeSha256);
            this.modCodeSha256 = Json.lower(modCodeSha256);
        }
    }

    /**
     * The plain apply: the set's own patches with no variant.
     */
    Applied apply(
            final JobPaths paths,
            final File set,
            final File shared,
            final boolean withXx,
            final Control control,
            final Fraction progress)
            throws UpdateException;

    /**
     * {@link #apply}, with a variant of the set: {@code variant} is the file of its patches,
     * or null when there is none. An applier without variant sets refuses a variant.
     */
    default Applied apply(
            final JobPaths paths,
            final File set,
            final File variant,
            final File shared,
            final boolean withXx,
            final Control control,
            final Fraction progress)
            throws UpdateException {
        // A null variant goes straight to the plain apply, so callers can always use this
        // overload.
        if (variant != null) {
            // Silently applying the plain set would mislead the player about a mod they chose.
            throw new UpdateException(UpdateFailure.UNEXPECTED, "this applier has no variant sets");
        }
        return apply(paths, set, shared, withXx, control, progress);
    }
}
