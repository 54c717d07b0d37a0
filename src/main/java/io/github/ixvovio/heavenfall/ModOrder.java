package io.github.ixvovio.heavenfall;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The {@code load_order.txt} of a mods folder: the mods in load order, one per line, with
 * {@code "# off: name"} for a mod that is off. The launcher only adds or turns off the line of
 * one mod and leaves the rest as it is.
 */
public final class ModOrder {

    public static final String FILE = "load_order.txt";

    /** The header written to a {@code load_order.txt} that starts empty. */
    static final String HEADER =
            "# Written by the app: the mods in load order, one per line; "
                    + "\"# off: name\" keeps one that is off.";

    private static final String OFF = "# off: ";

    private ModOrder() {}

    /**
     * The lines with the mod marked off. An existing off line is kept; a plain line naming the mod
     * is turned off only when {@code off} is true; a mod not named at all gets an off line, after
     * the header when the list was empty.
     */
    public static List<String> withOff(List<String> current, String modId, boolean off) {
        List<String> lines = new ArrayList<>(current);
        // The first line naming the mod decides. Later duplicates are left untouched.
        for (int i = 0; i < lines.size(); i++) {
            String entry = lines.get(i).trim();
            // An existing off line is kept even when off is false, so this never turns a mod back
            // on.
            if (entry.equals(OFF + modId)) return lines; // the line is already there
            if (!entry.equals(modId)) continue;
            // When off is false, a plain line naming the mod stays as it is.
            if (off) lines.set(i, OFF + modId);
            return lines;
        }
        if (lines.isEmpty()) lines.add(HEADER);
        // A mod that is not named gets an off line whatever the value of off. For example, an
        // empty list and "x" give the header followed by "# off: x".
        lines.add(OFF + modId);
        return lines;
    }

    /** {@link #withOff} on the folder's file, written only when it changes. */
    public static void keepOff(File root, String modId, boolean off) throws IOException {
        File file = new File(root, FILE);
        List<String> previous = file.isFile()
                ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)
                : Collections.emptyList();
        List<String> next = withOff(previous, modId, off);
        // An unchanged list is not written, so the file keeps its bytes.
        if (next.equals(previous)) return;
        // readAllLines drops the line ends, so a rewrite joins lines with "\n" and ends with one.
        Records.write(file, String.join("\n", next) + "\n");
    }
}
