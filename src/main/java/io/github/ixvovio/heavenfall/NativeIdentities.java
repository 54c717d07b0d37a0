package io.github.ixvovio.heavenfall;

import java.util.function.IntSupplier;

/**
 * Converting a Native identity into the one dumps are judged by.
 */
public final class NativeIdentities {

    private NativeIdentities() {
    }

    /**
     * The dump a Native identity names, in the dumps' terms.
     *
     * Returns Identity.NOT_A_DUMP both when Native has no answer and when Native answered rc 0 for a kind
     * that is not carried here.
     *
     * updateRevision gives the update's revision number; it is only asked for an update.
     */
    public static DumpIdentifier.Identity toScreens(Identity ni, IntSupplier updateRevision) {
        // Any non-zero rc counts as no answer.
        if (ni == null || ni.rc != 0) return DumpIdentifier.Identity.NOT_A_DUMP;
        DumpIdentifier.Identity.Kind kind;
        switch (ni.kind) {
            case GAME: kind = DumpIdentifier.Identity.Kind.GAME; break;
            case UPDATE: kind = DumpIdentifier.Identity.Kind.UPDATE; break;
            case XX: kind = DumpIdentifier.Identity.Kind.XX; break;
            default:
                // A kind we do not carry is not a dump.
                return DumpIdentifier.Identity.NOT_A_DUMP;
        }
        // The region match is exact and case-sensitive. Anything else, including null, is OTHER.
        DumpIdentifier.Identity.Region region = "usa".equals(ni.region) ? DumpIdentifier.Identity.Region.USA
                : "eur".equals(ni.region) ? DumpIdentifier.Identity.Region.EUR
                : "jpn".equals(ni.region) ? DumpIdentifier.Identity.Region.JPN
                : DumpIdentifier.Identity.Region.OTHER;
        boolean update = kind == DumpIdentifier.Identity.Kind.UPDATE;
        // The supplier is called only for an update. Other kinds get -1 and an empty revision
        // string.
        int revision = update ? updateRevision.getAsInt() : -1;
        return new DumpIdentifier.Identity(kind, region, ni.encrypted, revision, update ? ni.revision : "");
    }
}
