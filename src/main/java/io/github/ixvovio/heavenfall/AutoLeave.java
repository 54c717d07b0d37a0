/*
 * Detects whether a running job is waiting for the player to leave the app, and whether to leave
 * automatically now.
 */
package io.github.ixvovio.heavenfall;

public final class AutoLeave {
    private AutoLeave() {}

    public static boolean waitsToLeave(JobProgress step) {
        return step != null && step.phase == JobProgress.Phase.RUNNING && step.state != null
            && ("hf_state_job_leave_app_last".equals(step.state.key)
                || "hf_state_job_leave_app_then".equals(step.state.key));
    }

    public static boolean now(JobProgress step, boolean wanted, boolean already) {
        // A null step, or any phase other than RUNNING, gives false whatever wanted is.
        return wanted && !already && waitsToLeave(step);
    }
}
