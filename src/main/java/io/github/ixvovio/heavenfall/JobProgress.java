package io.github.ixvovio.heavenfall;

/** Where an update job stands, as the runner publishes it to the screen and the notification. */
public final class JobProgress {
    public enum Phase { IDLE, RUNNING, RESTARTING, DONE, FAILED, CANCELLED }

    /** No job has run. */
    public static final JobProgress IDLE =
            new JobProgress(Phase.IDLE, 0, new Text("hf_state_job_idle"), 0, null, 0, 0, null, null);

    public final Phase phase;
    /** 0 to 1000. */
    public final int permille;
    public final Text state;
    public final long msLeft;
    /** The running step's kind; null before a plan exists. */
    public final UpdatePlan.StepKind step;
    /** 1-based; 0 with no plan. */
    public final int stepNumber;
    public final int stepCount;
    /** Set only when the job failed or was cancelled. */
    public final Text failureReason;
    public final Text failureAdvice;

    public JobProgress(Phase phase, int permille, Text state, long msLeft,
                       UpdatePlan.StepKind step, int stepNumber, int stepCount,
                       Text failureReason, Text failureAdvice) {
        this.phase = phase;
        this.permille = permille;
        this.state = state;
        this.msLeft = msLeft;
        this.step = step;
        this.stepNumber = stepNumber;
        this.stepCount = stepCount;
        this.failureReason = failureReason;
        this.failureAdvice = failureAdvice;
    }
}
