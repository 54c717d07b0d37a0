package io.github.ixvovio.heavenfall.app;

import io.github.ixvovio.heavenfall.ModBuilder;

/** The implementation behind the randomizer: the native engine wrapped in the JNI contract. */
public final class HeavenfallNative implements ModBuilder.Backend {

    @Override
    public String identify(int fd) {
        return nativeIdentify(fd);
    }

    @Override
    public String setInfo(int fd) {
        return nativeSetInfo(fd);
    }

    @Override
    public String apply(int set, int game, int update, int xx, int shared,
                        byte[] out, boolean verify, ModBuilder.ProgressSink progress) {
        return nativeApply(set, game, update, xx, shared, out, verify, progress);
    }

    @Override
    public String applyVariant(int set, int variant, int game, int update, int xx,
                               int shared, byte[] out, boolean verify,
                               ModBuilder.ProgressSink progress) {
        return nativeApplyVariant(set, variant, game, update, xx, shared,
                out, verify, progress);
    }

    /**
     * The native side must export these under JNI names built from this package, class and method
     * names; renaming any of them breaks the link, which fails only on the first call.
     */
    private static native String nativeIdentify(int fd);
    private static native String nativeSetInfo(int fd);
    private static native String nativeApply(int set, int game, int update, int xx,
                                             int shared, byte[] out, boolean verify,
                                             ModBuilder.ProgressSink progress);
    private static native String nativeApplyVariant(int set, int variant, int game,
                                                    int update, int xx, int shared,
                                                    byte[] out, boolean verify,
                                                    ModBuilder.ProgressSink progress);

    static {
        // Loads libheavenfall.so when this class is first initialised; if it cannot be loaded,
        // initialisation fails and the class cannot be used.
        System.loadLibrary("heavenfall");
    }
}
