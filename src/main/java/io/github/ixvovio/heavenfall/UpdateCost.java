/*
 * Estimates what an update costs the user: bytes to download, whether the app is replaced, and how
 * much rebuilding is needed. of handles app and mod updates and ofVariant a variant switch; both
 * take sizes from a HomeModel.Input card, prefer the installed full-build time over the tuning
 * default, and round it up to whole minutes. lines gives text keys describing the cost, and
 * reasons gives the keys explaining why heavy() is true.
 */
package io.github.ixvovio.heavenfall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class UpdateCost {

    /**
     * NONE needs no rebuild, PART a partial one, MAYBE_PART cannot tell yet, and ALL a full
     * rebuild shown with minutes.
     */
    public enum Build {
        NONE,
        PART,
        MAYBE_PART,
        ALL
    }

    public final long downloadBytes;
    public final boolean replacesApp;
    public final Build build;
    public final long minutes;
    private final long bigMb;

    public final boolean bigDownload;

    private UpdateCost(long downloadBytes, boolean replacesApp, Build build, long minutes, long bigMb) {
        this.downloadBytes = downloadBytes;
        this.replacesApp = replacesApp;
        this.build = build;
        this.minutes = minutes;
        this.bigMb = bigMb;
        // bigMb is in MiB and the test is strict: bigMb 200 flags only downloads above 209,715,200
        // bytes.
        this.bigDownload = downloadBytes > bigMb * (1L << 20);
    }

    public boolean heavy() {
        return build == Build.ALL || bigDownload;
    }

    public List<Text> lines() {
        List<Text> out = new ArrayList<>();
        // The download line is left out when nothing is downloaded.
        if (downloadBytes > 0) out.add(new Text("hf_cost_download", megabytes(downloadBytes)));
        switch (build) {
            case NONE:
                out.add(new Text("hf_cost_build_none"));
                break;
            case PART:
                out.add(new Text("hf_cost_build_part"));
                break;
            case MAYBE_PART:
                out.add(new Text("hf_cost_build_maybe"));
                break;
            case ALL:
            // Any other value is shown like a full build.
            default:
                out.add(new Text("hf_cost_build_all", String.valueOf(minutes)));
                break;
        }
        if (replacesApp) out.add(new Text("hf_cost_app"));
        return Collections.unmodifiableList(out);
    }

    public List<Text> reasons() {
        List<Text> out = new ArrayList<>();
        // Both lists are empty exactly when heavy() is false.
        if (build == Build.ALL) out.add(new Text("hf_skip_reason_all", String.valueOf(minutes)));
        if (bigDownload) out.add(new Text("hf_skip_reason_big", megabytes(downloadBytes)));
        return Collections.unmodifiableList(out);
    }

    private static String megabytes(long bytes) {
        // Rounds up to whole MiB: 1 byte gives 1, 1,048,576 gives 1, 1,048,577 gives 2.
        return String.valueOf((bytes + (1L << 20) - 1) >> 20);
    }

    static UpdateCost of(
            HomeModel.Input card, Installed installed, boolean appChanged, boolean modChanged,
            boolean lifeChanged, boolean killSwitch, Tuning tuning) {
        // A life change aims at the xx set even if the installed copy has none.
        boolean targetXx = installed.withXx || lifeChanged;
        // The app size counts only when the app changes and its size is known; -1 adds nothing.
        long download = appChanged && card.appBytes > 0 ? card.appBytes : 0;
        if (modChanged || lifeChanged) {
            long set = targetXx ? card.setXxBytes : card.setBytes;
            if (set > 0) download += set;
            if (card.sharedBytes > 0) download += card.sharedBytes;
        }
        Build build = buildOf(card, installed, appChanged, modChanged || lifeChanged, killSwitch);
        long buildSeconds = installed.fullBuildSeconds > 0 ? installed.fullBuildSeconds : tuning.buildSeconds;
        // Rounds up with a floor of one: 61 seconds gives 2 minutes, 0 seconds gives 1.
        long minutes = Math.max(1, (buildSeconds + 59) / 60);
        return new UpdateCost(download, appChanged, build, minutes, tuning.bigDownloadMb);
    }

    static UpdateCost ofVariant(HomeModel.Input card, Installed installed, String variant,
                                boolean killSwitch, Tuning tuning) {
        // Installed set size plus the variant's pack plus the shared file; unknown sizes add
        // nothing.
        long download = installed.withXx ? card.setXxBytes : card.setBytes;
        if (download <= 0) download = 0;
        Map<String, Long> own = installed.withXx ? card.variantXxBytes : card.variantBytes;
        Long pack = variant.isEmpty() || own == null ? null : own.get(variant);
        if (pack != null && pack > 0) download += pack;
        if (card.sharedBytes > 0) download += card.sharedBytes;
        // Without the kill switch a variant change is always PART; with it, a full build is needed
        // only when no object cache is reported.
        Build build = killSwitch && card.objectCacheBytes <= 0 ? Build.ALL : Build.PART;
        long buildSeconds = installed.fullBuildSeconds > 0 ? installed.fullBuildSeconds : tuning.buildSeconds;
        long minutes = Math.max(1, (buildSeconds + 59) / 60);
        return new UpdateCost(download, false, build, minutes, tuning.bigDownloadMb);
    }

    private static Build buildOf(HomeModel.Input card, Installed installed, boolean appChanged,
                                 boolean modTouched, boolean killSwitch) {
        BuildInfo targetAppBuild = appChanged ? card.latestAppBuild : null;
        // The old library is gone when the new app's objects key differs from the installed key;
        // an empty installed key never counts as gone.
        boolean libraryGone = targetAppBuild != null
                && !installed.libraryKey.isEmpty()
                && !targetAppBuild.objectsKey.equals(installed.libraryKey);
        // The kill switch decides alone, before any app or mod check.
        if (killSwitch) {
            return libraryGone || card.objectCacheBytes <= 0 ? Build.ALL : Build.PART;
        }
        if (appChanged) {
            // A new app with unknown build info is assumed to need a partial rebuild.
            if (targetAppBuild == null) return Build.PART;
            // A different library id needs a full build only if the library is gone; the same id
            // falls through to the mod checks.
            if (!targetAppBuild.libraryId.equals(installed.libraryId)) return libraryGone ? Build.ALL : Build.PART;
        }
        if (!modTouched) return Build.NONE;
        // Without the new mod code hash the need is unknown; an equal hash means no rebuild.
        if (card.latestModCodeSha256 == null) return Build.MAYBE_PART;
        return card.latestModCodeSha256.equals(installed.modCodeSha256) ? Build.NONE : Build.PART;
    }
}
