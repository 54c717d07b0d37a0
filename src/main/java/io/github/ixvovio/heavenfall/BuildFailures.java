/*
 * Maps a failed build stage, and for the memory and compile stages the error text as well, onto an
 * UpdateFailure category. The exception method reuses that choice and then parses megabyte figures
 * from the error into the reason text. When no figures are found, it falls back to a plain
 * exception whose log line is the stage, a colon and the trimmed error.
 */
package io.github.ixvovio.heavenfall;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BuildFailures {

    private BuildFailures() {
    }

    public static UpdateFailure forStage(String stage) {
        // With an empty error, the memory and compile stages always land on their general
        // categories.
        return forError(stage, "");
    }

    public static UpdateFailure forError(String stage, String error) {
        if (stage == null) return UpdateFailure.BUILD_FAILED;
        // Trimmed so that leading spaces cannot defeat the startsWith check below; a null error
        // counts as empty.
        String e = error == null ? "" : error.trim();
        switch (stage) {
            case "space":
                return UpdateFailure.BUILD_SPACE;
            case "memory":
                return NEVER.matcher(e).find()
                    ? UpdateFailure.BUILD_MEMORY_NEVER : UpdateFailure.BUILD_MEMORY;
            case "tools":
            case "download":
                return UpdateFailure.BUILD_TOOLS;
            case "extract":
            case "version":
            case "mods":
                return UpdateFailure.BUILD_GAME_FILES;
            case "compile":
                return e.startsWith(NEVER_COMPILING)
                    ? UpdateFailure.BUILD_COMPILE_MEMORY : UpdateFailure.BUILD_COMPILE;
            case "recompile":
            case "shaders":
            case "link":
                return UpdateFailure.BUILD_COMPILE;
            case "install":
            case "dest":
                return UpdateFailure.BUILD_INSTALL;
            default:
                return UpdateFailure.BUILD_FAILED;
        }
    }

    private static final Pattern LAST_RECORD =
        Pattern.compile("compile (\\d{1,3})");

    /** The {@code compile NNN} record when the whole error is one, as text; null otherwise. */
    public static Text lastRecord(String error) {
        Matcher m = LAST_RECORD.matcher(error == null ? "" : error.trim());
        // matches needs the whole trimmed text, so compile 42 yields a Text carrying 42, while
        // compile 1234 or build compile 42 yield null.
        return m.matches() ? new Text("hf_fail_last_build_compile", m.group(1)) : null;
    }

    private static final String NEVER_COMPILING =
        "the phone ran out of memory compiling";
    private static final Pattern SPACE = Pattern.compile("^(\\d+) MB more free space needed");
    private static final Pattern NEVER =
        Pattern.compile("needs about (\\d+) MB of memory and this device has (\\d+) MB in all");

    public static UpdateException exception(String stage, String error) {
        UpdateFailure failure = forError(stage, error);
        String e = error == null ? "" : error.trim();
        String log = stage + ": " + e;
        if (failure == UpdateFailure.BUILD_SPACE) {
            Matcher m = SPACE.matcher(e);
            if (m.find()) return new UpdateException(failure,
                new Text("hf_fail_build_space_mb", m.group(1)), failure.advice(), log, null);
        } else if (failure == UpdateFailure.BUILD_MEMORY_NEVER) {
            Matcher m = NEVER.matcher(e);
            if (m.find()) return new UpdateException(failure,
                new Text("hf_fail_build_memory_never_mb", m.group(2), m.group(1)),
                failure.advice(), log, null);
        }
        // This is also reached when a space error lacks its MB count, because the space stage is
        // chosen by name alone.
        return new UpdateException(failure, log);
    }
}
