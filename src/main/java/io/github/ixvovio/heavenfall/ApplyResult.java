/*
 * Parses the key/value result text of an apply run into typed fields. A nonzero rc becomes an
 * ApplyError, and error() returns null on success.
 */
package io.github.ixvovio.heavenfall;

public final class ApplyResult {
    public final int rc;
    public final int stage;
    public final int errno;
    public final int sourceKind;
    public final String path;
    public final int files;
    public final long bytes;
    public final String codeSha256;

    private ApplyResult(KeyValues r) {
        rc = r.integer("rc");
        stage = r.integer("stage");
        errno = r.integer("errno");
        sourceKind = r.integer("source");
        path = r.string("path");
        files = r.integer("files");
        bytes = r.longValue("bytes");
        codeSha256 = r.hash("code_sha256");
    }

    public static ApplyResult parse(String result) {
        return new ApplyResult(KeyValues.parse(result));
    }

    public boolean ok() {
        return rc == ApplyError.OK;
    }

    public ApplyError error() {
        // rc, stage and errno go to ApplyError.of, which derives the Failure from rc and stage
        // together.
        return ok() ? null : ApplyError.of(rc, stage, errno);
    }
}
