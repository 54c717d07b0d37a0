/*
 * Builds the setup assistant screen from the home model's checks. Checks whose label key is one of
 * five known keys become Steps in their original order, and all other checks are dropped. The
 * screen points at the first required step that is not OK. When no such step remains, the screen
 * is done and may instead point at an unresolved XX step. Each step gets a button action and help
 * texts chosen from its kind and status.
 */
package io.github.ixvovio.heavenfall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AssistantPresenter {
    public enum Kind { PERMISSION, FOLDER, GAME, UPDATE, XX }
    public enum Do { NONE, GIVE_ACCESS, CHOOSE_FOLDER }

    /**
     * One row of the assistant. Its help list is empty whenever the check status is OK.
     */
    public static final class Step {
        public final Kind kind;
        public final Text label;
        public final HomeModel.CheckStatus status;
        public final boolean required;
        public final HomeModel.Block problem;
        public final List<Text> help;
        public final Text actionLabel;
        public final Do action;

        Step(Kind kind, Text label, HomeModel.CheckStatus status, boolean required, HomeModel.Block problem,
                List<Text> help, Text actionLabel, Do action) {
            this.kind = kind;
            this.label = label;
            this.status = status;
            this.required = required;
            this.problem = problem;
            this.help = Collections.unmodifiableList(help);
            this.actionLabel = actionLabel;
            this.action = action;
        }
    }

    /**
     * The title and the leave button depend only on done, while the check-again label is fixed.
     */
    public static final class Screen {
        public final List<Step> steps;
        public final Step current;
        public final boolean done;
        public final Text title;
        public final Text checkAgainLabel;
        public final Text leaveLabel;

        Screen(List<Step> steps, Step current, boolean done) {
            this.steps = Collections.unmodifiableList(steps);
            this.current = current;
            this.done = done;
            this.title = new Text(done ? "hf_assistant_done" : "hf_assistant_title");
            this.checkAgainLabel = new Text("hf_btn_check_again");
            this.leaveLabel = new Text(done ? "hf_btn_finish" : "hf_btn_later");
        }
    }

    private AssistantPresenter() {}

    public static Screen present(HomeModel.Output output) {
        List<Step> steps = new ArrayList<>();
        for (HomeModel.Check check : output.checks) {
            Kind kind = kindOf(check.label);
            // Checks with an unknown label key are skipped, so a required check outside the five
            // kinds never keeps the screen from being done.
            if (kind == null) continue;
            steps.add(step(kind, check));
        }

        Step current = null;
        // Steps keep the order of the checks, so the earliest failing required step becomes
        // current.
        for (Step step : steps) {
            if (step.required && step.status != HomeModel.CheckStatus.OK) {
                current = step;
                break;
            }
        }
        boolean done = current == null;

        // Once every required step is fine, point at an optional XX step that still needs attention.
        if (done) {
            // There is no break, so when several XX steps are not OK the last one wins; if none is
            // found, current stays null.
            for (Step step : steps) {
                if (step.kind == Kind.XX && step.status != HomeModel.CheckStatus.OK) current = step;
            }
        }
        return new Screen(steps, current, done);
    }

    private static Kind kindOf(Text label) {
        // A switch on a String throws NullPointerException for a null key, so every check label
        // needs a non-null key.
        switch (label.key) {
            case "hf_check_permission": return Kind.PERMISSION;
            case "hf_check_folder": return Kind.FOLDER;
            case "hf_check_game": return Kind.GAME;
            case "hf_check_update": return Kind.UPDATE;
            case "hf_check_xx": return Kind.XX;
            default: return null;
        }
    }

    /**
     * PERMISSION and FOLDER each get their own button, while GAME, UPDATE and XX share the
     * other-folder button with CHOOSE_FOLDER. Example: an UPDATE check with status MISSING gets
     * hf_help_update, hf_help_where and hf_help_decrypt; any other non-OK status leaves out
     * hf_help_where.
     */
    private static Step step(Kind kind, HomeModel.Check check) {
        boolean ok = check.status == HomeModel.CheckStatus.OK;
        List<Text> help = new ArrayList<>();
        Text actionLabel;
        Do action;
        switch (kind) {
            case PERMISSION:
                actionLabel = new Text("hf_btn_give_access");
                action = Do.GIVE_ACCESS;
                if (!ok) help.add(new Text("hf_help_permission"));
                break;
            case FOLDER:
                actionLabel = new Text("hf_btn_choose_folder");
                action = Do.CHOOSE_FOLDER;
                if (!ok) help.add(new Text("hf_help_folder"));
                break;
            default:
                actionLabel = new Text("hf_btn_other_folder");
                action = Do.CHOOSE_FOLDER;
                if (!ok) {
                    help.add(new Text(kind == Kind.GAME ? "hf_help_game"
                        : kind == Kind.UPDATE ? "hf_help_update" : "hf_help_xx"));
                    if (check.status == HomeModel.CheckStatus.MISSING) help.add(new Text("hf_help_where"));
                    help.add(new Text("hf_help_decrypt"));
                }
                break;
        }
        return new Step(kind, check.label, check.status, check.required, check.problem,
            help, actionLabel, action);
    }
}
