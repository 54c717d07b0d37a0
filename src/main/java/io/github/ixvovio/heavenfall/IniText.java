package io.github.ixvovio.heavenfall;

/**
 * Reads and edits {@code mh4u-app.ini}.
 *
 * <p>This edits lines, never the document, so every comment, blank line, and key it does not
 * touch survives the round trip verbatim.
 */
public final class IniText {

    private IniText() {}

    public static final String FILE = "mh4u-app.ini";

    /** Last value for {@code key} under {@code [section]}, or {@code null}. */
    public static String get(String text, String section, String key) {
        // Keys before any section header belong to the section named "".
        String current = "";
        String found = null;
        for (String line : lines(text)) {
            String trimmed = line.trim();
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                current = trimmed.substring(1, trimmed.length() - 1).trim();
                continue;
            }
            int equals = trimmed.indexOf('=');
            // Comment lines and lines without a key before '=' are skipped; later matches
            // overwrite earlier ones, so the last one wins.
            if (equals <= 0 || trimmed.startsWith(";") || trimmed.startsWith("#")) continue;
            // Section and key names match ignoring case.
            if (!current.equalsIgnoreCase(section)) continue;
            if (trimmed.substring(0, equals).trim().equalsIgnoreCase(key)) {
                found = trimmed.substring(equals + 1).trim();
            }
        }
        return found;
    }

    /**
     * Sets {@code key} under {@code [section]}: the last existing line for the key is replaced.
     * Otherwise the line is added after the section's last non-blank line, or a new section is
     * appended at the end.
     */
    public static String set(String text, String section, String key, String value) {
        String[] lines = lines(text);
        String wanted = key + " = " + value;
        String current = "";
        int replace = -1;
        int sectionLine = -1;
        int sectionEnd = -1;
        for (int i = 0; i < lines.length; i++) {
            String trimmed = lines[i].trim();
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                current = trimmed.substring(1, trimmed.length() - 1).trim();
                // With a repeated section, the last header of that name is kept.
                if (current.equalsIgnoreCase(section)) sectionLine = i;
                continue;
            }
            if (!current.equalsIgnoreCase(section)) continue;
            // Comment lines count here too, so a new key lands after a trailing comment but before
            // trailing blank lines.
            if (!trimmed.isEmpty()) sectionEnd = i;
            int equals = trimmed.indexOf('=');
            if (equals <= 0 || trimmed.startsWith(";") || trimmed.startsWith("#")) continue;
            if (trimmed.substring(0, equals).trim().equalsIgnoreCase(key)) replace = i;
        }
        StringBuilder out = new StringBuilder();
        if (replace >= 0) {
            for (int i = 0; i < lines.length; i++) {
                out.append(i == replace ? wanted : lines[i]).append('\n');
            }
            return out.toString();
        }
        if (sectionLine >= 0) {
            // For example, in "[a]\nx=1\n\n[b]", setting y under a inserts "y = 2" after "x=1" and
            // before the blank line.
            int insert = Math.max(sectionLine, sectionEnd);
            for (int i = 0; i < lines.length; i++) {
                out.append(lines[i]).append('\n');
                if (i == insert) out.append(wanted).append('\n');
            }
            return out.toString();
        }
        for (String line : lines) out.append(line).append('\n');
        // A blank line separates the new section from existing text; empty text gets none.
        if (out.length() > 0) out.append('\n');
        return out.append('[').append(section).append("]\n").append(wanted).append('\n').toString();
    }

    /** {@code locale} when it is {@code en} or {@code es}, otherwise blank. */
    public static String launcherLanguage(String locale) {
        return "en".equals(locale) || "es".equals(locale) ? locale : "";
    }

    /**
     * {@code language} when it is {@code en} or {@code es}, otherwise {@code auto}.
     */
    public static String panelLanguage(String language) {
        return "en".equals(language) || "es".equals(language) ? language : "auto";
    }

    private static String[] lines(String text) {
        if (text == null || text.isEmpty()) return new String[0];
        // Only one trailing newline is dropped, so it does not count as an empty last line; split
        // with -1 keeps every other empty line, and every output line ends with '\n'.
        String body = text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
        return body.split("\n", -1);
    }
}
