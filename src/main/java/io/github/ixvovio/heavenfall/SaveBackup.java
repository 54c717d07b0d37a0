package io.github.ixvovio.heavenfall;

/**
 * Backs up the saves before the installed code is replaced. Any failure throws.
 */
public interface SaveBackup {
    /** Does nothing and succeeds; for callers that do not touch the saves. */
    SaveBackup NONE = (installed, incoming) -> {
    };

    /**
     * Backs up the saves before moving from the installed to the incoming version.
     *
     * @throws UpdateException when the backup cannot be made
     */
    void beforeUpdate(String installed, String incoming) throws UpdateException;
}
