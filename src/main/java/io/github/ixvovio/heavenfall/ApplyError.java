/*
 * Turns the numeric outcome of an apply run into a Failure that carries the text keys shown as
 * reason and advice. The outcome is a negative code, the stage that produced it and an errno. The
 * same code means different things at different stages, so failureOf chooses the Failure from
 * both, with INTERNAL as the fallback. Instances come only from the static factories and expose
 * reason and advice as Text, plus a one-line form for logs.
 */
package io.github.ixvovio.heavenfall;

public final class ApplyError {
    /**
     * Success code. It shares the value 0 with STAGE_SET, but codes and stages are kept in
     * separate fields.
     */
    public static final int OK = 0;

    /**
     * A stage names which input was being handled when a code was produced, and it selects among
     * the stage-dependent Failure meanings.
     */
    public static final int STAGE_SET = 0;
    public static final int STAGE_GAME = 1;
    public static final int STAGE_UPDATE = 2;
    public static final int STAGE_XX = 3;
    public static final int STAGE_SHARED = 4;
    public static final int STAGE_WRITE = 5;

    /**
     * Each Failure pairs a reason key with an advice key. Several share the same advice, and
     * XX_DIFFERENT reuses both keys of XX_NOT_XX, so the two show identical text.
     */
    public enum Failure {
        CANCELLED("hf_apply_cancelled", "hf_advice_apply_cancelled"),
        NEEDS_NEWER_APP("hf_refusal_needs_newer_app", "hf_advice_update_app"),

        SET_DAMAGED("hf_apply_set_damaged", "hf_advice_apply_download_again"),
        SET_NOT_FOR_APP("hf_apply_set_not_for_app", "hf_advice_apply_download_again"),

        GAME_ENCRYPTED("hf_problem_game_encrypted", "hf_advice_game_encrypted"),
        GAME_REGION("hf_problem_game_region", "hf_advice_game_region"),
        GAME_NOT_MH4U("hf_problem_game_version", "hf_advice_game_version"),
        GAME_DAMAGED("hf_apply_game_damaged", "hf_advice_apply_dump_again"),
        GAME_DIFFERENT("hf_apply_game_different", "hf_advice_apply_clean_copies"),

        UPDATE_MISSING("hf_problem_update_missing", "hf_advice_update_missing"),
        UPDATE_ENCRYPTED("hf_problem_update_encrypted", "hf_advice_update_encrypted"),
        UPDATE_NOT_UPDATE("hf_problem_update_version", "hf_advice_update_version"),
        UPDATE_OTHER("hf_apply_update_other", "hf_advice_apply_update_other"),

        XX_NEEDED("hf_apply_xx_needed", "hf_advice_apply_xx_needed"),
        XX_ENCRYPTED("hf_problem_xx_encrypted", "hf_advice_xx_encrypted"),
        XX_NOT_XX("hf_problem_xx_version", "hf_advice_xx_version"),
        XX_DAMAGED("hf_apply_xx_damaged", "hf_advice_apply_dump_again"),
        XX_DIFFERENT("hf_problem_xx_version", "hf_advice_xx_version"),

        SHARED_BAD("hf_apply_shared_bad", "hf_advice_apply_download_again"),
        OUTPUT_DIFFERS("hf_apply_output_differs", "hf_advice_apply_clean_copies"),

        READ_FAILED("hf_apply_read_failed", "hf_advice_apply_read_failed"),
        WRITE_FAILED("hf_apply_write_failed", "hf_advice_apply_write_failed"),
        NO_SPACE("hf_apply_no_space", "hf_advice_space"),
        NO_MEMORY("hf_apply_no_memory", "hf_advice_memory"),
        SWAP_FAILED("hf_apply_swap_failed", "hf_advice_apply_swap_failed"),
        INTERNAL("hf_apply_internal", "hf_advice_apply_internal");

        public final String reasonKey;
        public final String adviceKey;

        Failure(String reasonKey, String adviceKey) {
            this.reasonKey = reasonKey;
            this.adviceKey = adviceKey;
        }
    }

    /**
     * The codes from -1 to -16 partly depend on the stage. Each code from -100 down maps to one
     * Failure at every stage.
     */
    public static final int ARG = -1;
    public static final int MEM = -2;
    public static final int IO = -3;
    public static final int PATH = -4;
    public static final int SIZE = -5;
    public static final int FORMAT = -6;
    public static final int CANCEL = -7;
    public static final int ENCRYPTED = -8;
    public static final int GAME = -9;
    public static final int NOPATCH = -10;
    public static final int HASH = -11;
    public static final int DAMAGED = -12;
    public static final int NO_UPDATE = -13;
    public static final int NOT_UPDATE = -14;
    public static final int OTHER_UPDATE = -15;
    public static final int BASE = -16;
    public static final int NEWER = -100;
    public static final int NOT_ANDROID = -101;
    public static final int INCOMPLETE = -102;
    public static final int NO_XX = -103;
    public static final int NO_SHARED = -104;
    public static final int READ = -105;
    public static final int WRITE = -106;
    public static final int SPACE = -107;

    /**
     * The failure is derived once at construction, while code, stage and errno are kept as given
     * for logLine.
     */
    public final Failure failure;
    public final int code;
    public final int stage;
    public final int errno;

    private ApplyError(Failure failure, int code, int stage, int errno) {
        this.failure = failure;
        this.code = code;
        this.stage = stage;
        this.errno = errno;
    }

    /**
     * For failures that do not come from a coded result: code is OK and stage is STAGE_WRITE, so
     * logLine shows code 0 even though this is an error.
     */
    public static ApplyError of(Failure cause) {
        return new ApplyError(cause, OK, STAGE_WRITE, 0);
    }

    /**
     * The stage is stored for logging but does not change the Failure, which is always
     * READ_FAILED.
     */
    public static ApplyError unreadable(int stage) {
        return new ApplyError(Failure.READ_FAILED, READ, stage, 0);
    }

    public static ApplyError of(int code, int stage, int errno) {
        return new ApplyError(failureOf(code, stage), code, stage, errno);
    }

    /**
     * A stage-dependent code returns INTERNAL for any stage it does not list. Example: HASH at
     * STAGE_UPDATE gives UPDATE_OTHER, but ENCRYPTED at STAGE_SET gives INTERNAL.
     */
    private static Failure failureOf(int code, int stage) {
        switch (code) {
            case CANCEL:
                return Failure.CANCELLED;
            case NEWER:
                return Failure.NEEDS_NEWER_APP;
            case NOT_ANDROID:
                return Failure.SET_NOT_FOR_APP;
            case INCOMPLETE:
                return Failure.SET_DAMAGED;
            case NO_XX:
                return Failure.XX_NEEDED;
            case NO_SHARED:
                return Failure.SHARED_BAD;
            case READ:
                return Failure.READ_FAILED;
            case WRITE:
                return Failure.WRITE_FAILED;
            case SPACE:
                return Failure.NO_SPACE;

            case ENCRYPTED:
                switch (stage) {
                    case STAGE_GAME:
                        return Failure.GAME_ENCRYPTED;
                    case STAGE_UPDATE:
                        return Failure.UPDATE_ENCRYPTED;
                    case STAGE_XX:
                        return Failure.XX_ENCRYPTED;
                }
                return Failure.INTERNAL;

            case GAME:
                switch (stage) {
                    case STAGE_GAME:
                        return Failure.GAME_REGION;
                    case STAGE_XX:
                        return Failure.XX_NOT_XX;
                }
                return Failure.INTERNAL;

            // FORMAT has a meaning at every stage except STAGE_WRITE.
            case FORMAT:
                switch (stage) {
                    case STAGE_SET:
                        return Failure.SET_DAMAGED;
                    case STAGE_GAME:
                        return Failure.GAME_NOT_MH4U;
                    case STAGE_XX:
                        return Failure.XX_NOT_XX;
                    case STAGE_UPDATE:
                        return Failure.UPDATE_NOT_UPDATE;
                    case STAGE_SHARED:
                        return Failure.SHARED_BAD;
                }
                return Failure.INTERNAL;

            case PATH:
            case SIZE:
                return Failure.SET_DAMAGED;

            // HASH at STAGE_SET is not listed, so it falls through to INTERNAL.
            case HASH:
                switch (stage) {
                    case STAGE_GAME:
                        return Failure.GAME_DIFFERENT;
                    case STAGE_UPDATE:
                        return Failure.UPDATE_OTHER;
                    case STAGE_XX:
                        return Failure.XX_DIFFERENT;
                    case STAGE_SHARED:
                        return Failure.SHARED_BAD;
                    case STAGE_WRITE:
                        return Failure.OUTPUT_DIFFERS;
                }
                return Failure.INTERNAL;

            case DAMAGED:
                switch (stage) {
                    case STAGE_GAME:
                        return Failure.GAME_DAMAGED;
                    case STAGE_XX:
                        return Failure.XX_DAMAGED;
                }
                return Failure.INTERNAL;

            case NO_UPDATE:
                return Failure.UPDATE_MISSING;

            case NOT_UPDATE:
                return Failure.UPDATE_NOT_UPDATE;

            case OTHER_UPDATE:
                return Failure.UPDATE_OTHER;
            case BASE:
                return Failure.SET_DAMAGED;

            // IO is reported as a read failure at every stage. Output problems come in as WRITE or
            // SPACE.
            case IO:
                return Failure.READ_FAILED;

            case MEM:
                return Failure.NO_MEMORY;

            // Unlisted codes become INTERNAL, including ARG, NOPATCH, 0 and positive values.
            default:
                return Failure.INTERNAL;
        }
    }

    /**
     * Only INTERNAL adds the raw code as a text argument. For example, code -10 yields key
     * hf_apply_internal with the argument "-10".
     */
    public Text reason() {
        if (failure == Failure.INTERNAL) {
            return new Text(failure.reasonKey, Integer.toString(code));
        }
        return new Text(failure.reasonKey);
    }

    public Text advice() {
        return new Text(failure.adviceKey);
    }

    public boolean cancelled() {
        return failure == Failure.CANCELLED;
    }

    public String logLine() {
        // Example: DAMAGED at STAGE_GAME with errno 5 logs "GAME_DAMAGED (code -12, stage 1, errno
        // 5)"; an errno of 0 is left out.
        return failure + " (code " + code + ", stage " + stage
            + (errno != 0 ? ", errno " + errno : "") + ")";
    }

    @Override
    public String toString() {
        return logLine();
    }
}
