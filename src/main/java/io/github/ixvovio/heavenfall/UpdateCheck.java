/*
 * Asks a ReleaseClient for the latest app release, the latest mod release for the installed
 * edition and the app's build info, and holds the answers in Latest. fill copies tags and asset
 * sizes from Latest onto a HomeModel.Input card for display, and planInput combines Latest with
 * the user's UpdateRequest into UpdatePlan.Input. Sizes use -1 for unknown, and every set name is
 * looked up for REGION.
 */
package io.github.ixvovio.heavenfall;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class UpdateCheck {

    /**
     * Region passed to every Edition.setName lookup.
     */
    public static final String REGION = "usa";

    private UpdateCheck() {}

    public static Latest fetch(ReleaseClient client, Editions editions, Editions.Edition installedEdition) {
        // The app answer is fetched first because buildInfo takes it as input.
        ReleaseClient.Answer app = client.latestApp(editions.app());
        return new Latest(installedEdition, app, client.latestEdition(installedEdition), client.buildInfo(app));
    }

    public static final class Latest {
        public final Editions.Edition edition;
        public final ReleaseClient.Answer app;
        public final ReleaseClient.Answer mod;
        public final BuildInfo appBuild;

        Latest(Editions.Edition edition, ReleaseClient.Answer app, ReleaseClient.Answer mod, BuildInfo appBuild) {
            this.edition = edition;
            this.app = app;
            this.mod = mod;
            this.appBuild = appBuild;
        }

        /**
         * Null when the app answer is not ok or its release has no asset named by app.apk.
         */
        public ReleaseRules.Asset apk(Editions.App app) { return this.app.ok() ? this.app.release.asset(app.apk) : null; }

        /**
         * True only when the edition has an xx set name for REGION and the mod release carries
         * that asset.
         */
        public boolean modHasXxSet() {
            return mod.ok()
                    && edition.setName(REGION, true) != null
                    && mod.release.has(edition.setName(REGION, true));
        }
    }

    public static void fill(Latest latest, Editions editions, HomeModel.Input card) {
        // The app tag is shown only when the APK asset exists, not merely when the answer is ok.
        card.latestApp = latest.apk(editions.app()) != null ? latest.app.release.tag : null;
        card.latestMod = latest.mod.ok() ? latest.mod.release.tag : null;
        card.releaseHasXxSet = latest.modHasXxSet();
        ReleaseRules.Asset appAsset = latest.apk(editions.app());
        card.latestAppBuild = appAsset != null ? latest.appBuild : null;
        card.appBytes = appAsset != null ? appAsset.size : -1;
        // Sizes and maps are reset first, so values from an earlier fill don't survive when the
        // mod answer is not ok.
        card.sharedBytes = -1;
        card.setXxBytes = card.setBytes = -1;
        card.variantXxBytes = null;
        card.variantBytes = null;
        if (latest.mod.ok()) {
            Map<String, Long> plainVariants = new HashMap<>();
            Map<String, Long> xxVariants = new HashMap<>();
            // Only sizes above zero are kept, so a variant with no asset is absent from the maps;
            // when the mod is ok the maps are empty rather than null.
            for (String variant : Variants.others()) {
                long plain = sizeOf(latest.mod.release, latest.edition.setName(REGION, false, variant));
                long xx = sizeOf(latest.mod.release, latest.edition.setName(REGION, true, variant));
                if (plain > 0) plainVariants.put(variant, plain);
                if (xx > 0) xxVariants.put(variant, xx);
            }
            card.variantBytes = plainVariants;
            card.variantXxBytes = xxVariants;
            Editions.Edition e = latest.edition;
            card.setBytes = sizeOf(latest.mod.release, e.setName(REGION, false));
            card.setXxBytes = sizeOf(latest.mod.release, e.setName(REGION, true));
            card.sharedBytes = sizeOf(latest.mod.release, e.sharedFile);
        }
    }

    /**
     * Gives -1 both when the edition has no such name and when the release lacks the asset.
     */
    private static long sizeOf(ReleaseRules.Release release, String assetName) {
        ReleaseRules.Asset asset = assetName == null ? null : release.asset(assetName);
        return asset == null ? -1 : asset.size;
    }

    public static UpdatePlan.Input planInput(
            Latest latest, Editions editions, UpdateRequest request,
            Installed installed, HomeModel.Library library) {
        UpdatePlan.Input in = new UpdatePlan.Input();
        in.appVersion = request.appVersion;
        ReleaseRules.Asset app = latest.apk(editions.app());
        // latestApp and appAsset keep their defaults when there is no APK asset.
        if (app != null) {
            in.latestApp = latest.app.release.tag;
            in.appAsset = app;
        }
        in.installed = installed;
        in.library = library;
        in.forceMod = request.forceMod;
        in.forceBuild = request.forceBuild;
        in.basePermille = request.basePermille;
        if (latest.mod.ok()) {
            ReleaseRules.Release release = latest.mod.release;
            Editions.Edition edition = latest.edition;
            in.latestMod = release.tag;
            // xx is used only if requested and the release has an xx set; otherwise the plain set
            // is chosen.
            in.xx = request.xx && latest.modHasXxSet();
            String setName = edition.setName(REGION, in.xx);
            in.setAsset = setName == null ? null : release.asset(setName);
            in.variant = request.variant;
            // An empty variant means no variant, so no variant asset is looked up.
            String variantMod = request.variant.isEmpty() ? null : edition.setName(REGION, in.xx, request.variant);
            in.variantAsset = variantMod == null ? null : release.asset(variantMod);
            in.setNamesShared = edition.sharedFile != null;
            in.sharedAsset = edition.sharedFile == null ? null : release.asset(edition.sharedFile);
        } else {
            // With no mod answer, the installed xx choice is kept, falling back to the request
            // when nothing is installed.
            in.xx = installed != null ? installed.withXx : request.xx;
        }
        return in;
    }

    public static Installed readInstalled(File log) {
        // Reads the log text and hands it to Installed.tryParse.
        return Installed.tryParse(readText(log));
    }

    static String readText(File f) {
        return Records.read(f);
    }
}
