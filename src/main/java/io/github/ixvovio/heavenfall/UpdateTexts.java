package io.github.ixvovio.heavenfall;

/**
 * The text keys of the update service's notifications.
 */
public final class UpdateTexts {
	// While a job runs.
	public static final String RUNNING_TITLE = "hf_note_running_title";
	/**
	 * Keys only; the texts they name are looked up elsewhere.
	 */
	public static final String CHANNEL = "hf_note_channel";
	public static final String CANCEL = "hf_note_cancel";

	// When a job ends.
	public static final String DONE_TITLE = "hf_note_done_title";
	public static final String DONE_TEXT = "hf_note_done_text";
	public static final String FAILED_TITLE = "hf_note_failed_title";
	public static final String CANCELLED_TITLE = "hf_note_cancelled_title";
	public static final String CANCELLED_TEXT = "hf_note_cancelled_text";
	public static final String END_CHANNEL = "hf_note_end_channel";

	// The offer to resume the app's install.
	public static final String RESUME_TITLE = "hf_note_resume_title";
	public static final String RESUME_TEXT = "hf_note_resume_text";

	// The install waits on the player's confirmation.
	public static final String CONFIRM_TITLE = "hf_note_confirm_title";
	public static final String CONFIRM_TEXT = "hf_note_confirm_text";

	/** The title and text keys of an ended job, or null while it has not ended. */
	public static String[] ended(JobProgress progress) {
		// A failed job has a title but no text key; its second entry is null.
		switch (progress.phase) {
			case DONE:
				return new String[] { DONE_TITLE, DONE_TEXT };
			case FAILED:
				return new String[] { FAILED_TITLE, null };
			case CANCELLED:
				return new String[] { CANCELLED_TITLE, CANCELLED_TEXT };
			default:
				return null;
		}
	}

	/**
	 * Holds constants and a lookup only.
	 */
	private UpdateTexts() {
	}
}
