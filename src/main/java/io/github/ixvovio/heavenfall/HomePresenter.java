package io.github.ixvovio.heavenfall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Turns the Home model's output and the current job progress into what the Home screen shows.
 *
 * <p>Every click routes through {@link Button#press()}, so a disabled button never yields a
 * command.
 */
public final class HomePresenter {

    /**
     * Holds no state; all presenting goes through the static methods.
     */
    private HomePresenter() {}

    /**
     * What a button press asks for.
     */
    public enum Command {
        NONE,
        OPEN_ASSISTANT,
        ASK_ALLOW_INSTALLS,
        START_JOB,
        RESUME_JOB,
        PLAY,
        OPEN_MORE,
        CANCEL_JOB,
        OPEN_OPTIONS,
        DISCARD_JOB,
        SKIP_UPDATE,
        SHARE_LOG,
        INSTALL_BY_HAND
    }

    /**
     * A labelled button and the command it stands for.
     */
    public static final class Button {
        public final Text label;
        public final boolean enabled;
        private final Command command;

        Button(Text label, boolean enabled, Command command) {
            this.label = label;
            this.enabled = enabled;
            this.command = command;
        }

        /**
         * The one path from a press to an action. A disabled button does nothing.
         */
        public Command press() {
            // A disabled button always yields NONE, so callers can act on the result without
            // checking enabled themselves.
            return enabled ? command : Command.NONE;
        }
    }

    /**
     * The progress of a running job.
     */
    public static final class Bar {
        public final int permille;
        public final Text step;
        public final Text counter;
        public final Text timeLeft;

        Bar(int permille, Text step, Text counter, Text timeLeft) {
            this.permille = permille;
            this.step = step;
            this.counter = counter;
            this.timeLeft = timeLeft;
        }
    }

    /**
     * What the Home screen shows.
     */
    public static final class Screen {
        public final Text state;
        public final List<HomeModel.Block> blocks;
        public final List<Text> notes;
        /** The last failure with its advice, if there is one to show. */
        public final HomeModel.Block failure;
        public final Bar bar;
        public final Button main;
        public final Button play;
        public final Button more;
        public final Button cancel;
        /** Offered only when the unfinished job can be discarded. */
        public final Button discard;
        public final Button options;
        public final Text versions;
        /** A tip shown while a job is building. */
        public final Text tip;
        /** Shown only while a job runs. */
        public final Text hint;
        public final boolean keepScreenOn;
        /** The cost lines of an update or an options change. */
        public List<Text> cost = Collections.emptyList();
        /** Skip update, or {@code null} when there is no update to skip. */
        public Button skip;
        /** The reasons listed with an update's cost. */
        public List<Text> skipReasons = Collections.emptyList();
        /** Share log, offered beside a failure; {@code null} otherwise. */
        public Button shareLog;

        /**
         * Parameter order differs from field order: discard comes before more here, so check call
         * sites when adding arguments.
         */
        Screen(Text state, List<HomeModel.Block> blocks, List<Text> notes,
                HomeModel.Block failure, Bar bar, Button main, Button play,
                Button discard, Button more, Button cancel, Text versions, Text tip, Button options) {
            this.tip = tip;
            this.discard = discard;
            this.options = options;
            this.versions = versions;
            // The hint and keepScreenOn both follow the bar, so only a progress screen carries
            // them.
            this.hint = bar != null ? ScreenTexts.JOB_HINT : null;
            this.state = state;
            // These wrap the given lists rather than copy them, so later changes to those lists
            // show through.
            this.blocks = Collections.unmodifiableList(blocks);
            this.notes = Collections.unmodifiableList(notes);
            this.failure = failure;
            this.bar = bar;
            this.main = main;
            this.play = play;
            this.more = more;
            this.cancel = cancel;
            this.keepScreenOn = bar != null;
        }
    }

    /** Whether a newer app version than the running one is known. */
    public static boolean appNewer(HomeModel.Input inputs) {
        // Only a result of exactly 1 counts as newer; with no known latest version the answer is
        // false without comparing.
        return inputs.latestApp != null && Version.newer(inputs.latestApp, inputs.appVersion) == 1;
    }

    /** Whether installs are not allowed yet while a newer app is waiting. */
    public static boolean asksToAllowInstalls(HomeModel.Input inputs, boolean installsAllowed) {
        return !installsAllowed && appNewer(inputs);
    }

    /**
     * Whether the action starts a job. Only then is a past failure shown.
     */
    static boolean startsJob(HomeModel.Action action) {
        // PLAY, SET_UP and any other action return false, so those screens never show a past
        // failure.
        switch (action) {
            case INSTALL:
            case REINSTALL:
            case UPDATE:
            case APPLY_OPTIONS:
            case RESUME:
            case INSTALL_APP:
            case BUILD:
                return true;
            default:
                return false;
        }
    }

    /**
     * The home screen for this moment. While no main button is offered, a job is running and the
     * progress screen is shown instead.
     */
    public static Screen present(HomeModel.Output output, HomeModel.Input inputs,
            JobProgress running, boolean installsAllowed, boolean stopRequested) {
        // The more button is always enabled and appears on both the home and the progress screen.
        Button more = new Button(new Text("hf_btn_more"), true, Command.OPEN_MORE);
        Text versions = ScreenTexts.versions(inputs.appVersion, inputs.installed);
        if (output.button == null) {
            // running() reads the progress without a null check, so progress must be given
            // whenever no main button is offered.
            return running(output, inputs, running, more, stopRequested, versions);
        }
        List<HomeModel.Block> blocks = new ArrayList<>();
        // INSTALL_APP asks for the install permission whenever installs are off; other actions ask
        // only when a newer app is also known.
        boolean prompt = output.action == HomeModel.Action.INSTALL_APP
                ? !installsAllowed : asksToAllowInstalls(inputs, installsAllowed);
        boolean leavesABuild = startsJob(output.action);
        HomeModel.Block log = leavesABuild ? failure(running, inputs) : null;
        Command command = commandFor(output.action, prompt);
        if (output.action == HomeModel.Action.SET_UP) {
            // Setup shows only the first problem and none of the model's own blocks.
            if (!output.problems.isEmpty()) blocks.add(output.problems.get(0));
        } else {
            blocks.addAll(output.blocks);
            if (output.action == HomeModel.Action.RESUME) {
                // Held resume blocks follow the model's blocks, never precede them.
                blocks.addAll(inputs.resumeHeld);
            }
        }
        Button main = new Button(output.button, output.enabled, command);
        // When the main button already plays, a second Play button is left out.
        boolean offerPlay = output.canPlay && output.action != HomeModel.Action.PLAY;
        Button play = offerPlay ? new Button(new Text("hf_btn_play"), true, Command.PLAY) : null;
        Button discard = output.canDiscard
                ? new Button(new Text("hf_btn_discard"), true, Command.DISCARD_JOB) : null;
        Button options = new Button(new Text("hf_btn_options"), true, Command.OPEN_OPTIONS);
        Screen shown = new Screen(output.state, blocks, output.notes, log, null,
                main, play, discard, more, null, versions, null, options);
        if (log != null) {
            shown.shareLog = new Button(new Text("hf_more_share_log"), true, Command.SHARE_LOG);
        }
        // An update shows its cost lines and reasons, and a skip button only when there is a skip
        // record; an options change shows cost lines only.
        if (output.action == HomeModel.Action.UPDATE && output.cost != null) {
            shown.cost = output.cost.lines();
            shown.skipReasons = output.cost.reasons();
            if (output.skipRecord != null) {
                shown.skip = new Button(new Text("hf_btn_skip_update"), true, Command.SKIP_UPDATE);
            }
        }
        if (output.action == HomeModel.Action.APPLY_OPTIONS && output.cost != null) {
            shown.cost = output.cost.lines();
        }
        return shown;
    }

    private static Screen running(HomeModel.Output output, HomeModel.Input inputs, JobProgress running,
            Button more, boolean stopRequested, Text versions) {
        Text counter = null;
        // With no known step count the counter stays null rather than showing "0 of 0".
        if (running.stepCount > 0) {
            counter = new Text("hf_bar_step",
                    String.valueOf(running.stepNumber), String.valueOf(running.stepCount));
        }
        Bar bar = new Bar(running.permille, running.state, counter, TimeLeft.of(running.msLeft));
        // While a stop is pending, the button is disabled, so a second press yields NONE instead
        // of another CANCEL_JOB.
        Button stop = stopRequested
                ? new Button(new Text("hf_btn_stopping"), false, Command.NONE)
                : new Button(new Text("hf_btn_cancel"), true, Command.CANCEL_JOB);
        List<Text> notes = new ArrayList<>();
        // The auto-resume note always comes before the model's notes.
        if (inputs.autoResumed) {
            notes.add(ScreenTexts.JOB_RESUMED);
        }
        notes.addAll(output.notes);
        // The lock tip appears only during the BUILD step and only when cleanerTip is set.
        Text tip = inputs.cleanerTip && running.step == UpdatePlan.StepKind.BUILD
                ? ScreenTexts.JOB_TIP_LOCK
                : null;
        // The progress screen has no blocks, failure, main, play, discard or options button.
        return new Screen(output.state, Collections.emptyList(), notes, null, bar, null,
                null, null, more, stop, versions, tip, null);
    }

    private static HomeModel.Block failure(JobProgress running, HomeModel.Input inputs) {
        // A failed or cancelled job in progress takes precedence over the stored build failure
        // record.
        if (running != null
                && (running.phase == JobProgress.Phase.FAILED
                || running.phase == JobProgress.Phase.CANCELLED)) {
            // Without a reason, the job's current state text stands in; without advice, the resume
            // advice is used.
            Text reason = running.failureReason != null ? running.failureReason : running.state;
            Text advice = running.failureAdvice != null
                    ? running.failureAdvice : new Text("hf_advice_resume");
            return new HomeModel.Block(reason, advice);
        }
        // In any other phase, the stored record is used, with the resume advice.
        Text record = BuildFailures.lastRecord(inputs.lastBuildFailure);
        return record == null ? null : new HomeModel.Block(record, new Text("hf_advice_resume"));
    }

    /**
     * The command of the main button. Actions that install something first ask for the install
     * permission when {@code prompt} is set.
     */
    private static Command commandFor(HomeModel.Action action, boolean prompt) {
        // Only INSTALL, REINSTALL, UPDATE, RESUME and INSTALL_APP depend on prompt; APPLY_OPTIONS
        // and BUILD always start the job.
        switch (action) {
            case SET_UP:
                return Command.OPEN_ASSISTANT;
            case INSTALL:
            case REINSTALL:
            case UPDATE:
                return prompt ? Command.ASK_ALLOW_INSTALLS : Command.START_JOB;
            case APPLY_OPTIONS:
                return Command.START_JOB;
            case RESUME:
                return prompt ? Command.ASK_ALLOW_INSTALLS : Command.RESUME_JOB;
            case BUILD:
                return Command.START_JOB;
            case PLAY:
                return Command.PLAY;
            case INSTALL_APP:
                return prompt ? Command.ASK_ALLOW_INSTALLS : Command.INSTALL_BY_HAND;
            default:
                return Command.NONE;
        }
    }
}
