package io.github.ixvovio.heavenfall.app;

import io.github.ixvovio.heavenfall.ModBuilder;

/** The implementation behind the randomizer: the native engine wrapped in the JNI contract. */
public final class HeavenfallNative implements ModBuilder.Backend {

    @Override
    public String identify(int vault) {
        return nativeIdentify(vault);
    }

    @Override
    public String setInfo(int vault) {
        return nativeSetInfo(vault);
    }

    @Override
    public String apply(int vault, int variantId, int editionKind, int seed, int flags,
                        byte[] gameDinf, boolean touchFile, ModBuilder.ProgressSink progress) {
        return nativeApply(vault, variantId, editionKind, seed, flags, gameDinf, touchFile, progress);
    }

    @Override
    public String applyVariant(int vault, int variantId, int patcherVariant, int editionKind, int seed,
                               int flags, byte[] gameDinf, boolean touchFile,
                               ModBuilder.ProgressSink progress) {
        return nativeApplyVariant(vault, variantId, patcherVariant, editionKind, seed, flags,
                gameDinf, touchFile, progress);
    }

    /**
     * The native side must export these under JNI names built from this package, class and method
     * names; renaming any of them breaks the link, which fails only on the first call.
     */
    private static native String nativeIdentify(int vault);
    private static native String nativeSetInfo(int vault);
    private static native String nativeApply(int vault, int variantId, int editionKind, int seed,
                                             int flags, byte[] gameDinf, boolean touchFile,
                                             ModBuilder.ProgressSink progress);
    private static native String nativeApplyVariant(int vault, int variantId, int patcherVariant,
                                                    int editionKind, int seed, int flags,
                                                    byte[] gameDinf, boolean touchFile,
                                                    ModBuilder.ProgressSink progress);

    static {
        // Loads libheavenfall.so when this class is first initialised; if it cannot be loaded,
        // initialisation fails and the class cannot be used.
        System.loadLibrary("heavenfall");
    }
}
