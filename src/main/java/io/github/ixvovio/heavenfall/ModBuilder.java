package io.github.ixvovio.heavenfall;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The building of the mod: turning a set, the game and its update into the {@code Heavenfall}
 * folder through the native layer, and asking that layer about a source before building.
 *
 * It works in file descriptors, not in paths: the sources are opened at the edge, and the native
 * layer only reads the descriptors it is given.
 */
public final class ModBuilder {

    private ModBuilder() {}

    /** A source already open: its descriptor and the way to close it. */
    public interface Handle extends Closeable {
        int fd();
    }

    /** A source that can be opened. */
    public interface Input {
        Handle open() throws IOException;
    }

    /** The progress sink of the operation: it answers whether to cancel. */
    public interface ProgressSink {
        boolean update(long done, long total);
    }

    /** The native operations. */
    public interface Backend {
        /**
         * Sources are passed as descriptors, with -1 for an absent XX or shared source. The output
         * folder is passed as UTF-8 path bytes. The text returned is read by ApplyResult.parse.
         * Returning true from the sink asks for a cancel.
         */
        String apply(int set, int game, int update, int xx, int shared, byte[] out, boolean verify, ProgressSink progress);

        /** The same as {@link #apply}, with the descriptor of a variant's patches after the set's. */
        default String applyVariant(int set, int variant, int game, int update, int xx, int shared, byte[] out,
                boolean verify, ProgressSink progress) {
            // This exception is a RuntimeException, so apply below reports it as an INTERNAL
            // failure.
            throw new UnsupportedOperationException("no variant sets in this layer");
        }

        /** The identity of a source. */
        String identify(int fd);

        /** The information of a set. */
        String setInfo(int fd);
    }

    /** The identity of a source; an unreadable source gets an unknown identity. */
    public static Identity identify(Backend backend, Input input) {
        // The handle is closed whether identify returns or throws. Only an IOException from
        // opening or closing becomes the fallback.
        try (Handle handle = input.open()) {
            return Identity.parse(backend.identify(handle.fd()));
        } catch (IOException ex) {
            // The fallback for an unreadable source, with code -3.
            return new Identity(-3, Identity.Kind.NONE, "unknown", false, "0000000000000000", "");
        }
    }

    /** The information of a set; an unreadable set gets an empty answer with code -3. */
    public static SetInfo setInfo(Backend backend, Input input) {
        try (Handle handle = input.open()) {
            return SetInfo.parse(backend.setInfo(handle.fd()));
        } catch (IOException ex) {
            // The fallback goes through the same parser as a real answer, so it carries every key.
            // It has code -3, and every other field is zero or empty.
            return SetInfo.parse("rc=-3\nformat=0\nneeds_newer_app=0\nregion=unknown\nedition=\nversion=\nxx=0\nxx_title=0000000000000000\nxx_romfs_sha256=\nshared=0\nshared_size=0\nshared_sha256=\nupdate=0\nupdate_title=0000000000000000\nupdate_exefs_sha256=\ncheats=0\nfiles=0\n");
        }
    }

    /** The inputs of the operation. */
    public static final class Request {
        /** The variant's patches, or null when there is no variant. */
        public final Input variant;
        /** The set. */
        public final Input set;
        /** The game. */
        public final Input game;
        /** The XX source, or null when there is none. */
        public final Input xx;
        /** The shared source, or null when there is none. */
        public final Input shared;
        /** The game's update. */
        public final Input update;
        /** The swap that stages the new mod and puts it in place. */
        public final ModSwap swap;
        /** Whether the native layer verifies the sources. */
        public final boolean verifySources;

        /** A request without a variant. */
        public Request(Input set, Input game, Input update, Input xx, Input shared,
                       ModSwap swap, boolean verifySources) {
            // The variant is null, so apply takes the plain native call.
            this(set, null, game, update, xx, shared, swap, verifySources);
        }

        public Request(Input set, Input variant, Input game, Input update, Input xx, Input shared,
                       ModSwap swap, boolean verifySources) {
            // Only the XX source, the shared source and the variant may be null.
            if (set == null || game == null || update == null || swap == null) {
                throw new IllegalArgumentException("a request needs the set, the game, its update and the swap");
            }
            this.variant = variant;
            this.set = set;
            this.game = game;
            this.update = update;
            this.xx = xx;
            this.shared = shared;
            this.swap = swap;
            this.verifySources = verifySources;
        }
    }

    /**
     * The result of a build: the SHA-256 of the mod's {@code code.bin}, the digest of the mod's code
     * ({@link ModCode#digest}), and what the native layer wrote.
     */
    public static final class Made {
        public final String codeSha256;
        public final String modCodeSha256;
        public final int files;
        public final long bytes;

        Made(String codeSha256, String modCodeSha256, int files, long bytes) {
            this.codeSha256 = codeSha256;
            this.modCodeSha256 = modCodeSha256;
            this.files = files;
            this.bytes = bytes;
        }
    }

    /** A failed build, with its error. */
    public static final class Failed extends Exception {
        private static final long serialVersionUID = 1L;

        /**
         * Transient, so a serialized and restored Failed carries a null error.
         */
        public final transient ApplyError error;

        public Failed(ApplyError error, Throwable cause) {
            super(error.logLine(), cause);
            this.error = error;
        }
    }

    /** The progress of the operation. */
    public interface Progress {
        void update(long done, long total);
    }

    /**
     * Builds the mod into the swap's staging folder, checks it and swaps it in. A failure after the
     * staging began discards the staging; the sources are always closed.
     */
    public static Made apply(Backend backend, Request request, Progress progress,
                             BooleanSupplier cancel) throws Failed {
        // A null cancel means the build is never cancelled.
        BooleanSupplier isCancelled = cancel == null ? () -> false : cancel;

        List<Handle> open = new ArrayList<>();
        boolean staged = false;
        boolean committed = false;
        try {
            // Each handle is added to the list as soon as it opens, so a failure on a later source
            // still closes the earlier ones. The stage given to each source is the one
            // ApplyError.unreadable reports.
            int set = open(request.set, ApplyError.STAGE_SET, open);
            int base = open(request.game, ApplyError.STAGE_GAME, open);
            int update = open(request.update, ApplyError.STAGE_UPDATE, open);
            // The XX and shared sources are optional.
            int xx = request.xx == null ? -1 : open(request.xx, ApplyError.STAGE_XX, open);
            int shared = request.shared == null ? -1 : open(request.shared, ApplyError.STAGE_SHARED, open);
            // The variant reuses the set's stage, so an unreadable variant is reported like an
            // unreadable set.
            int variant = request.variant == null ? -1 : open(request.variant, ApplyError.STAGE_SET, open);

            File mod;
            try {
                // Staging begins only after every source has opened. A failure to open therefore
                // leaves nothing staged to discard.
                mod = request.swap.begin();
            } catch (IOException ex) {
                throw new Failed(ApplyError.of(ApplyError.Failure.WRITE_FAILED), ex);
            }
            // Set only once begin has returned, so a begin that throws does not trigger
            // discardStaging.
            staged = true;

            final ApplyResult result;
            try {
                // Called by the native layer. Each call forwards progress and re-reads the cancel
                // flag.
                ProgressSink sink = (done, total) -> {
                    if (progress != null) {
                        progress.update(done, total);
                    }
                    return isCancelled.getAsBoolean();
                };
                byte[] out = mod.getPath().getBytes(StandardCharsets.UTF_8);
                // The variant call is chosen only when a variant descriptor was opened.
                result = ApplyResult.parse(variant < 0
                        ? backend.apply(set, base, update, xx, shared, out, request.verifySources, sink)
                        : backend.applyVariant(set, variant, base, update, xx, shared, out,
                        request.verifySources, sink));
            } catch (RuntimeException ex) {
                // Covers the backend, the parser and the default applyVariant that refuses
                // variants.
                throw new Failed(ApplyError.of(ApplyError.Failure.INTERNAL), ex);
            }

            // The native layer's own error is carried unchanged.
            if (!result.ok()) throw new Failed(result.error(), null);

            if (isCancelled.getAsBoolean()) {
                // Cancelled after the native layer finished: the staging is not swapped in.
                throw new Failed(ApplyError.of(ApplyError.CANCEL, ApplyError.STAGE_WRITE, 0), null);
            }

            // The staging is checked before it is hashed and before it is committed, so a bad
            // output is never swapped in.
            checkStaged(mod, result);

            final String modCodeSha256;
            try {
                modCodeSha256 = ModCode.digest(mod);
            } catch (IOException ex) {
                throw new Failed(ApplyError.of(ApplyError.Failure.READ_FAILED), ex);
            }
            // A null digest means the staging has no exefs/code.bin, even though checkStaged found
            // one a moment earlier.
            if (modCodeSha256 == null) throw new Failed(ApplyError.of(ApplyError.Failure.OUTPUT_DIFFERS), null);

            try {
                request.swap.commit();
            } catch (IOException ex) {
                throw new Failed(ApplyError.of(ApplyError.Failure.SWAP_FAILED), ex);
            }
            // Set only after commit returns, so a commit that throws still has its staging
            // discarded.
            committed = true;

            return new Made(result.codeSha256, modCodeSha256, result.files, result.bytes);
        } finally {
            // Runs for every failure after begin, including runtime exceptions.
            if (staged && !committed) {
                request.swap.discardStaging();
            }
            // Every opened source is closed, even after a failure. A failed close is ignored, so
            // it cannot replace the result or the first error.
            for (Handle handle : open) {
                try {
                    handle.close();
                } catch (IOException ignored) {
                    // nothing depends on closing a source any more
                }
            }
        }
    }

    private static int open(Input input, int which, List<Handle> open) throws Failed {
        try {
            Handle handle = input.open();
            open.add(handle);
            return handle.fd();
        } catch (IOException ex) {
            throw new Failed(ApplyError.unreadable(which), ex);
        }
    }

    /**
     * Checks the staged mod: {@code exefs/code.bin} and a non-empty {@code exheader.bin} exist, and
     * the code's hash is the one the native layer reported.
     */
    private static void checkStaged(File staging, ApplyResult result) throws Failed {
        File code = new File(staging, "exefs/code.bin");
        File header = new File(staging, "exheader.bin");
        // An empty exheader.bin is refused, and so is an empty hash from the native layer.
        if (!code.isFile() || !header.isFile() || header.length() == 0
                || result.codeSha256.isEmpty()) {
            throw new Failed(ApplyError.of(ApplyError.Failure.OUTPUT_DIFFERS), null);
        }
        try {
            // An exact string comparison, so the native layer's hash must match InstalledStore's
            // form, including its case.
            if (!InstalledStore.sha256(code).equals(result.codeSha256)) {
                throw new Failed(ApplyError.of(ApplyError.Failure.OUTPUT_DIFFERS), null);
            }
        } catch (IOException ex) {
            throw new Failed(ApplyError.of(ApplyError.Failure.READ_FAILED), ex);
        }
    }
}
