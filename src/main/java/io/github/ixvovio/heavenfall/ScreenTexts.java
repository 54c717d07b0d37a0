/*
 * Gathers the fixed text keys the screens use as shared Text constants, built once when the class
 * is loaded. It also holds one factory for the front-screen version line, which needs values
 * filled in.
 */
package io.github.ixvovio.heavenfall;

/**
 * Text keys the screens reference statically.
 */
public final class ScreenTexts {
    private ScreenTexts() {
    }

    /**
     * Each constant is a single shared instance, so screens that reference the same key get the
     * same object.
     */
    public static final Text MORE_TITLE = new Text("hf_more_title");
    public static final Text BACK = new Text("hf_btn_back");
    public static final Text CONTINUE = new Text("hf_btn_continue");
    public static final Text CANCEL = new Text("hf_btn_cancel");

    public static final Text JOB_HINT = new Text("hf_job_hint");
    public static final Text JOB_TIP_LOCK = new Text("hf_job_tip_lock");
    public static final Text JOB_RESUMED = new Text("hf_job_resumed");

    public static final Text BATTERY_TITLE = new Text("hf_battery_title");
    public static final Text BATTERY_TEXT = new Text("hf_battery_text");
    public static final Text ALLOW_BATTERY = new Text("hf_btn_allow_battery");

    public static final Text ALLOW_TITLE = new Text("hf_allow_installs_title");
    public static final Text ALLOW_TEXT = new Text("hf_allow_installs_text");
    public static final Text ALLOW = new Text("hf_btn_allow");
    public static final Text NOT_NOW = new Text("hf_btn_not_now");

    public static final Text NOTIFY_TITLE = new Text("hf_notify_title");
    public static final Text NOTIFY_TEXT = new Text("hf_notify_text");
    public static final Text ALLOW_NOTIFICATIONS = new Text("hf_btn_allow_notifications");

    public static final Text DISCARD_TITLE = new Text("hf_discard_title");
    public static final Text DISCARD_TEXT = new Text("hf_discard_text");
    public static final Text DISCARD = new Text("hf_btn_discard");
    public static final Text DISCARD_FAILED = new Text("hf_toast_discard_failed");

    public static final Text FOLDER_TITLE = new Text("hf_folder_title");
    public static final Text FOLDER_HERE = new Text("hf_folder_here");
    public static final Text FOLDER_LOOK = new Text("hf_folder_look");
    public static final Text FOLDER_FAILED = new Text("hf_toast_folder_failed");

    /** The app and mod versions on the front screen; "-" where one is unknown. */
    public static Text versions(String app, Installed installed) {
        // app must not be null, because isEmpty is called on it. An empty app version and a
        // missing Installed both show as a dash, while installed.modVersion is passed through as
        // it stands.
        return new Text("hf_home_versions",
                app.isEmpty() ? "-" : app, installed != null ? installed.modVersion : "-");
    }

    public static final Text LANGUAGE_TITLE = new Text("hf_lang_title");

    public static final Text PAD_TITLE = new Text("hf_pad_title");
    public static final Text PAD_TEXT = new Text("hf_pad_text");
    /** Shown when there is no pad. */
    public static final Text PAD_NONE = new Text("hf_pad_none");
    public static final Text BLUETOOTH = new Text("hf_btn_bluetooth");
    public static final Text CLOSE = new Text("hf_btn_close");

    public static final Text ASSISTANT_DONE_TEXT = new Text("hf_assistant_done_text");
}
