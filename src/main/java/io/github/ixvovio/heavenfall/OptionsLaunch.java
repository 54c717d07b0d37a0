package io.github.ixvovio.heavenfall;

/** The options-only launch path. */
public final class OptionsLaunch {

    /** The intent extras a controller entry carries to open the panel on a named page. */
    public static final String EXTRA_PAGE = "options_page";
    public static final String EXTRA_ROW = "options_row";

    public static final String ARGUMENT = "--options-only";

    /** The page argument: the option page and the row to land on, "page:row", the row empty for no item. */
    public static final String PAGE_ARGUMENT = "--options-page=";
    public static final String CONTROLLER_PAGE = "controls/pad";
    public static final String CONTROLLER_ROW = "pad.connect";

    private OptionsLaunch() {
    }

    /** The launch arguments for the options-only session. */
    public static String[] arguments() {
        return new String[]{ARGUMENT};
    }

    /** The launch arguments that open the panel on a page and land on a row. */
    public static String[] arguments(String page, String row) {
        // With no page, any row given is dropped as well.
        if (page == null || page.isEmpty()) return arguments();
        // For example, page "controls/pad" and row "pad.connect" give
        // "--options-page=controls/pad:pad.connect". A null row gives "controls/pad:".
        return new String[]{ARGUMENT, PAGE_ARGUMENT + page + ":" + (row == null ? "" : row)};
    }

    /** The page named on a launch command line, or "" when none is. */
    public static String pageOf(String[] args) {
        String value = pageValue(args);
        // The split is at the first colon, so a page cannot hold a colon while a row can: "a:b:c"
        // is page "a", row "b:c".
        int colon = value.indexOf(':');
        return colon >= 0 ? value.substring(0, colon) : value;
    }

    /** The row named on a launch command line, or "" when none is. */
    public static String rowOf(String[] args) {
        String value = pageValue(args);
        int colon = value.indexOf(':');
        // With no colon the whole value is the page and the row is "".
        return colon >= 0 ? value.substring(colon + 1) : "";
    }

    private static String pageValue(String[] args) {
        if (args == null) return "";
        // Only the first page argument counts.
        for (String argument : args)
            if (argument != null && argument.startsWith(PAGE_ARGUMENT))
                return argument.substring(PAGE_ARGUMENT.length());
        return "";
    }

    /** Whether a launch command line asks for the panel-only session. */
    public static boolean isOptionsOnly(String[] args) {
        if (args == null) return false;
        for (String argument : args)
            if (ARGUMENT.equals(argument)) return true;
        return false;
    }
}
