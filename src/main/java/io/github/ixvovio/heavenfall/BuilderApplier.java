/*
 * Adapts ModBuilder to ModApplier. It turns job files into ModBuilder inputs through the supplied
 * function and runs the build with a swap of the mod directory through staging and an OLD sibling.
 * It relays progress and cancellation, and converts a ModBuilder failure into an UpdateException.
 */
package io.github.ixvovio.heavenfall;

import java.io.File;
import java.util.function.Function;

/** The ModApplier wrapping ModBuilder. */
public final class BuilderApplier implements ModApplier {

    private final ModBuilder.Backend backend;
    private final Function<File, ModBuilder.Input> inputs;

    public BuilderApplier(ModBuilder.Backend backend, Function<File, ModBuilder.Input> inputs) {
        this.backend = backend;
        this.inputs = inputs;
    }

    /**
     * Same as the variant form, with no variant.
     */
    @Override public Applied apply(JobPaths paths, File set, File shared, boolean withXx,
                          Control control, Fraction p) throws UpdateException {
        return apply(paths, set, null, shared, withXx, control, p);
    }

    @Override
    public Applied apply(JobPaths paths, File set, File variant, File shared,
                         boolean withXx, Control control, Fraction p) throws UpdateException {
        ModSwap swap = new ModSwap(paths.modDir, paths.staging,
            new File(paths.modDir.getParentFile(), LauncherMod.OLD));
        // The xx dump is passed only when requested and present; a null variant or shared file
        // stays null.
        ModBuilder.Request request = new ModBuilder.Request(inputs.apply(set),
            variant == null ? null : inputs.apply(variant),
            inputs.apply(paths.gameDump), inputs.apply(paths.updateDump),
            withXx && paths.xxDump != null ? inputs.apply(paths.xxDump) : null,
            shared == null ? null : inputs.apply(shared), swap, true);
        try {
            ModBuilder.Made made = ModBuilder.apply(backend, request,
                (done, total) -> p.fraction(total <= 0 ? 0 : Math.min(1, done / (double) total)),
                control::isCancelled);
            return new Applied(made.codeSha256, made.modCodeSha256);
        } catch (ModBuilder.Failed f) {
            throw exception(f.error, f);
        }
    }

    /** One ApplyError, once: which UpdateFailure it is, and the exception carrying its reason text. */
    static UpdateException exception(ApplyError e, Throwable cause) {
        // Cancellation and a too-old app keep their own outcomes; anything else becomes
        // APPLY_FAILED, carrying the error's reason, advice, log line and cause.
        switch (e.failure) {
            case CANCELLED:
                return new UpdateException(UpdateFailure.CANCELLED, "apply");
            case NEEDS_NEWER_APP:
                return new UpdateException(UpdatePlan.Refusal.NEEDS_NEWER_APP);
            default:
                return new UpdateException(UpdateFailure.APPLY_FAILED, e.reason(), e.advice(), e.logLine(), cause);
        }
    }
}
