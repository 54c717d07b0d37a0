/*
 * Carries a failed update step as a failure kind with display texts for the reason and the advice;
 * refusals from ReleaseRules or UpdatePlan leave the kind null and take their keys from the
 * refusal. The message is the kind or refusal name, plus ": detail" when detail is non-empty.
 */
package io.github.ixvovio.heavenfall;

public final class UpdateException extends Exception {
    private static final long serialVersionUID = 1L;
    public final UpdateFailure failure;
    public final String detail;
    /**
     * Transient, so these texts are not serialized and read back as null after deserialization.
     */
    public final transient Text reason;
    public final transient Text advice;

    public UpdateException(UpdateFailure failure, String detail) {
        this(failure, detail, null);
    }

    public UpdateException(UpdateFailure failure, String detail, Throwable cause) {
        // BACKUP_FAILED with detail "disk full" gives "BACKUP_FAILED: disk full"; a null detail is
        // stored as "".
        super(failure + (detail == null || detail.isEmpty() ? "" : ": " + detail), cause);
        this.failure = failure;
        this.detail = detail == null ? "" : detail;
        // Only SERVER passes the detail into its reason text.
        this.reason = failure == UpdateFailure.SERVER ? failure.reason(this.detail) : failure.reason();
        this.advice = failure.advice();
    }

    public UpdateException(UpdateFailure failure, Text reason, Text advice, String detail, Throwable cause) {
        super(failure + (detail == null || detail.isEmpty() ? "" : ": " + detail), cause);
        this.failure = failure;
        this.detail = detail == null ? "" : detail;
        this.reason = reason;
        this.advice = advice;
    }

    public UpdateException(ReleaseRules.Refusal refusal, String detail) {
        super(refusal + (detail == null || detail.isEmpty() ? "" : ": " + detail));
        // The kind stays null, so cancelled() is false for refusals.
        this.failure = null;
        this.detail = detail == null ? "" : detail;
        this.reason = new Text(refusal.reasonKey());
        this.advice = new Text(refusal.adviceKey());
    }

    public UpdateException(UpdatePlan.Refusal refusal) {
        super(String.valueOf(refusal));
        this.failure = null;
        this.detail = "";
        this.reason = new Text(refusal.reasonKey());
        this.advice = new Text(refusal.adviceKey());
    }

    public boolean cancelled() { return failure == UpdateFailure.CANCELLED; }
}
