package io.github.ixvovio.heavenfall.app;

import com.fenterix.port.HeavenfallScreens;

import io.github.ixvovio.heavenfall.DumpIdentifier;
import io.github.ixvovio.heavenfall.ModBuilder;
import io.github.ixvovio.heavenfall.NativeIdentities;

import java.io.File;

/**
 * Identifies a dump file with the native engine. The version comes from the
 * dump's header, or is -1 when the header does not parse.
 */
final class NativeDumpIdentifier implements DumpIdentifier {

    private final ModBuilder.Backend backend;

    NativeDumpIdentifier(ModBuilder.Backend backend) {
        this.backend = backend;
    }

    @Override
    public Identity identify(File save) {
        // The version is read from the dump only if toScreens asks for it. The identity comes from
        // the backend.
        return NativeIdentities.toScreens(
                ModBuilder.identify(backend, SourceFile.of(save)),
                () -> {
                    HeavenfallScreens.DumpFacts facts = HeavenfallScreens.readDump(save);
                    // An unreadable header gives -1, as the class comment states.
                    return facts == null ? -1 : facts.version;
                });
    }
}
