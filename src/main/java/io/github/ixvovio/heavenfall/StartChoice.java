package io.github.ixvovio.heavenfall;

/** The choices an install run starts with. */
public final class StartChoice {
    public final boolean xx;
    public final boolean forceMod;
    public final boolean forceBuild;

    private StartChoice(boolean xx, boolean forceMod, boolean forceBuild) {
        this.xx = xx;
        this.forceMod = forceMod;
        this.forceBuild = forceBuild;
    }

    public static StartChoice forAction(HomeModel.Action action, HomeModel.Input input) {
        // Build and apply-options never change XX; they keep whatever the install already has.
        if (action == HomeModel.Action.BUILD || action == HomeModel.Action.APPLY_OPTIONS) {
            return new StartChoice(keepsXx(input), false, false);
        }
        if (action == HomeModel.Action.REINSTALL) {
            return reinstall(input);
        }
        // XX when its source is good, or kept from an install with XX while the mod stays the same
        boolean xx = input.xx == HomeModel.Source.GOOD
            || input.installed != null
            && input.installed.withXx
            && !modChanges(input);
        return new StartChoice(xx, false, false);
    }

    /**
     * A reinstall forces the mod and takes XX only when the XX source is good.
     */
    public static StartChoice reinstall(HomeModel.Input input) {
        // Forces the mod but not the build, and does not keep an earlier XX choice.
        return new StartChoice(input.xx == HomeModel.Source.GOOD, true, false);
    }

    /**
     * A forced rebuild that keeps the currently installed XX choice.
     */
    public static StartChoice rebuild(HomeModel.Input input) {
        return new StartChoice(keepsXx(input), false, true);
    }

    private static boolean keepsXx(HomeModel.Input input) {
        return input.installed != null && input.installed.withXx;
    }

    private static boolean modChanges(HomeModel.Input input) {
        // Having no install counts as a change. An unknown latest mod (null) counts as no change.
        return input.installed == null
            || input.latestMod != null && Version.updateTo(
                input.latestMod, input.installed.modVersion);
    }
}
