/*
 * Lists every kind of update failure, each tied to one reason key and one advice key that
 * UpdateException turns into display Text. Several kinds share an advice key, for example
 * hf_advice_resume. reason accepts arguments for the text, while advice never takes any.
 */
package io.github.ixvovio.heavenfall;

public enum UpdateFailure {
    NETWORK("hf_fail_network", "hf_advice_resume"),
    /**
     * The only kind whose reason text receives the detail in UpdateException.
     */
    SERVER("hf_fail_server", "hf_advice_try_later"),
    UNTRUSTED_ADDRESS("hf_fail_untrusted_address", "hf_advice_try_later"),
    BAD_SIZE("hf_fail_bad_size", "hf_advice_download_again"),
    BAD_DIGEST("hf_fail_bad_digest", "hf_advice_download_again"),
    NO_SPACE("hf_fail_no_space", "hf_advice_space"),
    CANNOT_WRITE("hf_fail_cannot_write", "hf_advice_space"),
    /**
     * The kind UpdateException.cancelled() tests for.
     */
    CANCELLED("hf_fail_cancelled", "hf_advice_resume"),
    INTERRUPTED("hf_fail_interrupted", "hf_advice_resume"),
    UNEXPECTED("hf_fail_unexpected", "hf_advice_resume"),
    GAME_OPEN("hf_fail_game_open", "hf_advice_close_game"),
    SELF_UNREADABLE("hf_fail_self_unreadable", "hf_advice_download_again"),
    SELF_OTHER_APP("hf_fail_self_other_app", "hf_advice_download_again"),
    SELF_NOT_NEWER("hf_fail_self_not_newer", "hf_advice_try_later"),
    SELF_OTHER_SIGNER("hf_fail_self_other_signer", "hf_advice_other_signer"),
    SELF_ABORTED("hf_fail_self_aborted", "hf_advice_resume"),
    SELF_REFUSED("hf_fail_self_refused", "hf_advice_install_by_hand"),
    SELF_CONFLICT("hf_fail_self_conflict", "hf_advice_other_signer"),
    SELF_INCOMPATIBLE("hf_fail_self_incompatible", "hf_advice_try_later"),
    SELF_INVALID("hf_fail_self_invalid", "hf_advice_download_again"),
    SELF_STORAGE("hf_fail_self_storage", "hf_advice_space"),
    SELF_NO_ANSWER("hf_fail_self_no_answer", "hf_advice_resume"),
    SELF_NOT_LEFT("hf_fail_self_not_left", "hf_advice_leave_the_app"),
    SELF_FAILED("hf_fail_self_failed", "hf_advice_resume"),
    /**
     * Thrown by UpdateBackups.beforeUpdate when making the backup fails.
     */
    BACKUP_FAILED("hf_fail_backup_failed", "hf_advice_backup_failed"),
    APPLY_FAILED("hf_fail_apply_failed", "hf_advice_resume"),
    BUILD_SPACE("hf_fail_build_space", "hf_advice_space"),
    BUILD_MEMORY("hf_fail_build_memory", "hf_advice_memory"),
    BUILD_MEMORY_NEVER("hf_fail_build_memory_never", "hf_advice_memory_never"),
    BUILD_COMPILE_MEMORY("hf_fail_build_compile_memory", "hf_advice_compile_memory"),
    BUILD_BATTERY("hf_fail_build_battery", "hf_advice_battery"),
    MOD_CHANGED("hf_fail_mod_changed", "hf_advice_reinstall"),
    BUILD_TOOLS("hf_fail_build_tools", "hf_advice_resume"),
    BUILD_GAME_FILES("hf_fail_build_game_files", "hf_advice_game_files"),
    BUILD_COMPILE("hf_fail_build_compile", "hf_advice_share_log"),
    BUILD_INSTALL("hf_fail_build_install", "hf_advice_space"),
    BUILD_FAILED("hf_fail_build_failed", "hf_advice_resume");

    private final String reasonKey;
    private final String adviceKey;

    UpdateFailure(String reasonKey, String adviceKey) {
        this.reasonKey = reasonKey;
        this.adviceKey = adviceKey;
    }

    public String reasonKey() { return reasonKey; }
    public String adviceKey() { return adviceKey; }

    /**
     * The arguments go into the Text with the key; UpdateException passes the server detail here
     * for SERVER.
     */
    public Text reason(String... args) { return new Text(reasonKey, args); }

    public Text advice() { return new Text(adviceKey); }
}
