package io.github.ixvovio.heavenfall;

import java.io.File;

/**
 * The building of a set's library: what puts a library in place when there is a set and no
 * library yet.
 */
public interface LibraryBuilder {

    /** What a build produced. */
    final class Built {

        /** The id of the tools it used. */
        public final String toolsId;

        /** The file it installed. */
        public final LibraryFile file;

        /** The key of the built objects; empty when there is none. */
        public final String objectsKey;

        /** What a full build takes, in seconds; zero when unknown. */
        public final long fullBuildSeconds;

        public Built(final String toolsId, final LibraryFile file) {
            // No objects key, and build time unknown (zero).
            this(toolsId, file, "", 0);
        }

        public Built(final String toolsId, final LibraryFile file, final String objectsKey, final long fullBuildSeconds) {
            // A blank tools id is refused the same way as a missing one. The id is stored trimmed.
            if (toolsId == null || toolsId.trim().isEmpty() || file == null) {
                throw new IllegalArgumentException("a build gives its tools' id and its file");
            }
            this.toolsId = toolsId.trim();
            this.file = file;
            // A null key becomes empty, and a negative time becomes zero.
            this.objectsKey = objectsKey == null ? "" : objectsKey.trim();
            this.fullBuildSeconds = Math.max(0L, fullBuildSeconds);
        }
    }

    /** The state of the set's tools. */
    final class State {

        /** Whether the tools are present. */
        public final boolean present;

        /** The id of those tools, when known - empty when it is not. */
        public final String id;

        /** The tools' file. */
        public final File file;

        public State(final boolean present, final String id, final File file) {
            this.present = present;
            // A null id becomes empty, so callers never see null here.
            this.id = id == null ? "" : id;
            this.file = file;
        }

        /** Whether the tools' file is the library the install recorded. */
        public boolean matches(Installed installed) {
            // Gives false when there are no tools, no file, no install or no recorded library.
            // Otherwise LibraryFile decides, first by size and date, then by bytes.
            return present && file != null && installed != null
                    && installed.libraryFile != null && installed.libraryFile.matches(file);
        }
    }

    /** Whether there are tools, and what they are. */
    State state();

    /** Builds the library for an extracted set. */
    Built build(JobPaths paths, Control control, Fraction progress) throws UpdateException;

    /** The id of the tools a build should end with. */
    String wantedId();
}
