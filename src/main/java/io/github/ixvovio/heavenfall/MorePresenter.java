package io.github.ixvovio.heavenfall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The data the More screen shows.
 *
 * Every entry is one of HomeModel.More.
 */
public final class MorePresenter {

    private MorePresenter() {
    }

    /** An entry and what answers it: a disabled row says why. */
    public static final class Row {
        public final HomeModel.More entry;
        public final Text label;
        public final boolean enabled;
        /** Why it is disabled; null when it is enabled. */
        public final Text unavailable;
        private final Command command;

        Row(HomeModel.More entry, boolean enabled, Text unavailable, Command command) {
            this.entry = entry;
            this.label = new Text(entry.labelKey());
            this.enabled = enabled;
            // An enabled row never carries a reason. A disabled row with no reason given falls
            // back to hf_more_why_job.
            this.unavailable = enabled ? null
                    : (unavailable != null ? unavailable : new Text("hf_more_why_job"));
            this.command = command;
        }

        /** What the shell has to do for this row. A disabled row does nothing. */
        public Command press() {
            // The command is kept even when disabled, so enabling a row needs no other change.
            return enabled ? command : Command.NONE;
        }
    }

    /** The entry a home request points to. */
    public static HomeModel.More entryFor(HomeRequest.Kind kind) {
        if (kind == null) return null;
        // A null kind gives null. Every kind other than REBUILD points to GAME_FOLDER.
        return kind == HomeRequest.Kind.REBUILD ? HomeModel.More.REBUILD : HomeModel.More.GAME_FOLDER;
    }

    public static final class Group {
        public final HomeModel.MoreGroup group;
        public final Text title;
        public final List<Row> rows;

        Group(HomeModel.MoreGroup group, List<Row> rows) {
            this.group = group;
            this.title = new Text(group.labelKey());
            // groups() hands in a fresh list every call, so no other holder can change the rows
            // behind this view.
            this.rows = Collections.unmodifiableList(rows);
        }
    }

    /** The page the XX line opens. */
    public static final class XxPage {
        public final Text what = new Text("hf_xx_what");
        public final Text where = new Text("hf_xx_where");
        /** What is true of the installed update+XX pair: a reason, or a line about the one that is there. */
        public final Text state;
        /** What to do next; null when there is nothing to do. */
        public final Text advice;

        XxPage(Text state, Text advice) {
            this.state = state;
            this.advice = advice;
        }
    }

    /** A tappable entry with no screen of its own carries what it does as a value, for the shell to carry out. */
    public static enum Command {
        NONE,
        IMPORT_SAVE,
        EXPORT_SAVE,
        CONFIRM_UNDO_IMPORT,
        SAVE_FOLDER,
        EVENT_QUESTS,
        CHOOSE_FOLDER,
        OPEN_XX,
        CHECK_UPDATES,
        CONFIRM_REINSTALL,
        CONFIRM_REBUILD,
        CHOOSE_LANGUAGE,
        OPEN_CONTROLLERS,
        SHARE_LOG,
        OPEN_CREDITS
    }

    /** The title of the confirmation a confirm command asks first. */
    public static Text confirmTitle(Command command) {
        // Only REINSTALL and UNDO_IMPORT have their own title. Every other command, including ones
        // that are not confirms, gets the rebuild title.
        return new Text(command == Command.CONFIRM_REINSTALL ? "hf_confirm_reinstall_title"
                : command == Command.CONFIRM_UNDO_IMPORT ? "hf_confirm_undo_import_title"
                : "hf_confirm_rebuild_title");
    }

    /**
     * The same split as confirmTitle, for the body text.
     */
    public static Text confirmText(Command command) {
        return new Text(command == Command.CONFIRM_REINSTALL ? "hf_confirm_reinstall_text"
                : command == Command.CONFIRM_UNDO_IMPORT ? "hf_confirm_undo_import_text"
                : "hf_confirm_rebuild_text");
    }

    /**
     * What the XX page shows: the XX check's problem when it is not OK, otherwise whether the XX is in use.
     */
    public static XxPage xxPage(HomeModel.Output out, HomeModel.Input in) {
        HomeModel.Check xx = null;
        // If several checks carry hf_check_xx, the last one wins. With none, the page falls to the
        // in-use state.
        for (HomeModel.Check c : out.checks)
            if (c.label.key.equals("hf_check_xx")) xx = c;
        if (xx != null && xx.status != HomeModel.CheckStatus.OK)
            return new XxPage(xx.problem.reason, xx.problem.advice);
        // No install record counts as not in use, so the page shows found plus the update advice.
        boolean inUse = in.installed != null && in.installed.withXx;
        return new XxPage(new Text(inUse ? "hf_xx_state_in_use" : "hf_xx_state_found"),
                inUse ? null : new Text("hf_xx_advice_update"));
    }

    /** The shown entries, by group; groups with no shown entry are left out. */
    public static List<Group> groups(HomeModel.Output out) {
        List<Group> groups = new ArrayList<>();
        // Groups come in MoreGroup declaration order, and rows in More declaration order within
        // each group.
        for (HomeModel.MoreGroup g : HomeModel.MoreGroup.values()) {
            List<Row> rows = new ArrayList<>();
            for (HomeModel.More m : HomeModel.More.values())
                if (m.group() == g && out.moreShown.contains(m))
                    rows.add(new Row(m, out.more.contains(m), out.moreWhy.get(m), commandOf(m)));
            if (!rows.isEmpty()) groups.add(new Group(g, rows));
        }
        return Collections.unmodifiableList(groups);
    }

    private static Command commandOf(HomeModel.More entry) {
        switch (entry) {
            case IMPORT_SAVE: return Command.IMPORT_SAVE;
            case EXPORT_SAVE: return Command.EXPORT_SAVE;
            case UNDO_IMPORT: return Command.CONFIRM_UNDO_IMPORT;
            case SAVE_FOLDER: return Command.SAVE_FOLDER;
            case EVENT_QUESTS: return Command.EVENT_QUESTS;
            case GAME_FOLDER: return Command.CHOOSE_FOLDER;
            case MH_XX: return Command.OPEN_XX;
            case CHECK_UPDATES: return Command.CHECK_UPDATES;
            case REINSTALL: return Command.CONFIRM_REINSTALL;
            case REBUILD: return Command.CONFIRM_REBUILD;
            case LANGUAGE: return Command.CHOOSE_LANGUAGE;
            case CONTROLLERS: return Command.OPEN_CONTROLLERS;
            case SHARE_LOG: return Command.SHARE_LOG;
            case CREDITS: return Command.OPEN_CREDITS;
            // An entry with no case here gets a row that does nothing when pressed. A new More
            // constant needs its own case.
            default: return Command.NONE;
        }
    }

    /**
     * The rows of groups(), flattened in the same order. Hidden entries are absent.
     */
    public static List<Row> rows(HomeModel.Output out) {
        List<Row> all = new ArrayList<>();
        for (Group g : groups(out)) all.addAll(g.rows);
        return Collections.unmodifiableList(all);
    }
}
