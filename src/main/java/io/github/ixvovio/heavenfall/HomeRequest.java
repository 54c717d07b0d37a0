package io.github.ixvovio.heavenfall;

/**
 * A request for the Home screen, stored as one word and the time it was written.
 *
 * <p>A request older than the allowed age, or from the future, is ignored.
 */
public final class HomeRequest {

    public static final String FILE = "home_request.txt";

    /** What is asked for. */
    public enum Kind {
        REBUILD("rebuild"),
        FOLDER("folder");

        final String word;

        Kind(String word) {
            this.word = word;
        }
    }

    private HomeRequest() {}

    public static String write(Kind kind, long now) {
        // For example, write(REBUILD, 1000) gives "rebuild 1000".
        return kind.word + " " + now;
    }

    /**
     * What the file asks for, or {@code null} when it asks nothing: no file, a malformed line, a
     * word we do not know, a time after {@code now}, or one older than {@code maxMs}.
     */
    public static Kind read(String file, long now, long maxMs) {
        if (file == null) return null;
        // Exactly one space must separate the word and the time; a doubled space gives three
        // fields and the line is ignored.
        String[] fields = file.trim().split(" ");
        if (fields.length != 2) return null;
        try {
            long at = Long.parseLong(fields[1]);
            // For example, "rebuild 1000" read at now 1500 with maxMs 600 gives REBUILD, and at
            // now 1700 gives null.
            if (at > now || now - at > maxMs) return null;
        } catch (NumberFormatException e) {
            return null;
        }
        // The time is checked before the word, and words match case-sensitively.
        for (Kind kind : Kind.values()) {
            if (kind.word.equals(fields[0])) return kind;
        }
        return null;
    }
}
