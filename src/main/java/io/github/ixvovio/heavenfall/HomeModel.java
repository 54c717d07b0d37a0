/*
 * Turns a snapshot of the app's situation (storage access, the three game files, the installed
 * build, update checks and device conditions) into what the home screen shows: one main action
 * with its button, state text and blockers, plus setup checks, notes and menu availability.
 * compute fills the checks, notes and menu on every call, then walks a fixed ladder: running job,
 * setup problems, hand install, changed mod code, half-done job, no install, update, variant
 * change, library build, play. It returns at the first rung that applies. Blockers come from heavy
 * and stops, which read the Tuning and BuildNeeds given at construction; wherever blockers are
 * gathered, any blocker disables the button.
 */
package io.github.ixvovio.heavenfall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class HomeModel {

    /**
     * Supplies the download space floor and the battery minimum that stops enforces.
     */
    private final Tuning tuning;
    /**
     * Never null, because the constructor swaps a null for BuildNeeds.NONE, so stops calls it
     * without checking.
     */
    private final BuildNeeds needs;

    public HomeModel(Tuning tuning, BuildNeeds needs) {
        this.tuning = tuning;
        this.needs = needs == null ? BuildNeeds.NONE : needs;
    }

    /**
     * Per-file verdict for the game, update and xx files. The lowercased name, minus any wrong_
     * prefix, becomes the tail of problem and advice text keys, so renaming a constant changes
     * which keys are looked up.
     */
    public enum Source { MISSING, ENCRYPTED, WRONG_REGION, WRONG_VERSION, MH4G, GOOD }

    /**
     * Only READY passes the folder check; NO_PERMISSION also fails the permission check.
     */
    public enum Storage { NO_PERMISSION, NO_FOLDER, READY }

    /**
     * Anything but GOOD means a build is still owed: compute then withholds play on the update and
     * options paths and ignores skipped offers.
     */
    public enum Library { NONE, UNKNOWN, OTHER_TOOLS, OTHER_MOD, GOOD }

    /**
     * With a game installed, anything but GOOD forces REINSTALL ahead of every offer.
     */
    public enum ModCode { GOOD, CHANGED, MISSING }

    /**
     * RUNNING cuts compute short to a working state; HALF_DONE offers RESUME with a discard
     * option.
     */
    public enum Job { NONE, RUNNING, HALF_DONE }

    /**
     * Mutable set of facts that callers fill before each compute call. A negative free space or
     * battery value means unknown and switches that stop off.
     */
    public static final class Input {
        public Storage storage = Storage.READY;
        public Source game = Source.MISSING;
        public Source update = Source.MISSING;
        /**
         * Optional. Only GOOD, together with a release that carries the xx set, can raise an xx
         * offer; any other verdict except MISSING becomes a note.
         */
        public Source xx = Source.MISSING;
        public Library library = Library.NONE;

        public ModCode modCode = ModCode.GOOD;
        /** Name of the other tools' library, shown to the user; may be empty. */
        public String libraryId = "";

        /**
         * Null when nothing is installed; that selects INSTALL and turns REINSTALL and REBUILD off
         * in the menu.
         */
        public Installed installed;
        public String appVersion = "";
        public BuildInfo latestAppBuild;
        /**
         * Null until known; a known value is compared against appVersion to offer an app update.
         */
        public String latestApp;
        /**
         * Null until known; a null here raises the network blocker and the offline or checking
         * state.
         */
        public String latestMod;
        public String latestModCodeSha256;
        /**
         * While latest versions are unknown, tells a check in progress apart from having no
         * network.
         */
        public boolean checking;
        /** Whether the chosen release carries the separate xx set. */
        public boolean releaseHasXxSet;

        public long appBytes = -1L;
        public long setBytes = -1L;
        public long setXxBytes = -1L;
        public long sharedBytes = -1L;
        /** Sizes per variant, consulted when the installed game is without xx. */
        public Map<String, Long> variantBytes;
        /** Sizes per variant, consulted when the installed game is with xx. */
        public Map<String, Long> variantXxBytes;
        /** The variant the user last chose; empty when they have not. */
        public String chosenVariant = "";

        public long freeBytes = -1L;

        /**
         * Together with objectCacheBytes, feeds needs.roomBytes to size the free space a build
         * needs.
         */
        public long builderWorkBytes;
        public long objectCacheBytes;
        public long memoryInAllMb = -1L;

        public int batteryPercent = -1;
        public boolean charging;
        public boolean gameOpen;

        public Job job = Job.NONE;
        public String lastBuildFailure = "";
        /**
         * Outranks every rung except a running job and setup problems.
         */
        public boolean installByHand;

        public boolean autoResumed;
        /** Whether the undo import entry is shown in the menu. */
        public boolean undoImport;
        public boolean cleanerTip;
        public List<Block> resumeHeld = Collections.emptyList();

        /**
         * The offer the user last skipped; when it covers the current offer, the offer becomes a
         * note.
         */
        public Skipped skipped;
    }

    public enum Action { NONE, SET_UP, REINSTALL, INSTALL, UPDATE, APPLY_OPTIONS, BUILD,
                          RESUME, PLAY, INSTALL_APP }

    /**
     * A reason paired with its advice, used both for blockers and for setup problems.
     */
    public static final class Block {
        public final Text reason;
        public final Text advice;
        Block(Text reason, Text advice) { this.reason = reason; this.advice = advice; }

        @Override
        public String toString() {
            return reason + " / " + advice;
        }
    }

    /**
     * One row of the setup list; only required rows with a non-OK status and a non-null problem
     * hold setup back.
     */
    public static final class Check {
        public final Text label;
        public final CheckStatus status;
        public final boolean required;
        /** The setup problem this surfaces, or null where there is none to state. */
        public final Block problem;

        Check(Text label, CheckStatus status, boolean required, Block problem) {
            this.label = label;
            this.status = status;
            this.required = required;
            this.problem = problem;
        }
    }

    public enum CheckStatus { OK, MISSING, PROBLEM }

    /**
     * Headings that the menu entries are grouped under, each with its label key.
     */
    public enum MoreGroup {
        SAVE("hf_more_group_save"),
        GAME("hf_more_group_game"),
        APP("hf_more_group_app");

        private final String labelKey;

        MoreGroup(String labelKey) {
            this.labelKey = labelKey;
        }

        public String labelKey() {
            return labelKey;
        }
    }

    /** Menu entries; the model decides shown, enabled, and why not. */
    public enum More {
        IMPORT_SAVE(MoreGroup.SAVE, "hf_more_import_save"),
        EXPORT_SAVE(MoreGroup.SAVE, "hf_more_export_save"),
        UNDO_IMPORT(MoreGroup.SAVE, "hf_more_undo_import"),
        SAVE_FOLDER(MoreGroup.SAVE, "hf_more_save_folder"),
        EVENT_QUESTS(MoreGroup.SAVE, "hf_more_event_quests"),
        GAME_FOLDER(MoreGroup.GAME, "hf_more_game_folder"),
        MH_XX(MoreGroup.GAME, "hf_more_mh_xx"),
        CHECK_UPDATES(MoreGroup.GAME, "hf_more_check_updates"),
        REINSTALL(MoreGroup.GAME, "hf_more_reinstall"),
        REBUILD(MoreGroup.GAME, "hf_more_rebuild"),
        LANGUAGE(MoreGroup.APP, "hf_more_language"),
        CONTROLLERS(MoreGroup.APP, "hf_more_controllers"),
        SHARE_LOG(MoreGroup.APP, "hf_more_share_log"),
        CREDITS(MoreGroup.APP, "hf_more_credits");

        private final MoreGroup group;
        private final String labelKey;

        More(MoreGroup group, String labelKey) {
            this.group = group;
            this.labelKey = labelKey;
        }

        public MoreGroup group() {
            return group;
        }

        public String labelKey() {
            return labelKey;
        }
    }

    /**
     * Built fresh on each compute call. Fields that an early return never reaches keep their
     * defaults: with a RUNNING job, action stays NONE and button stays null.
     */
    public static final class Output {
        public Action action = Action.NONE;
        public Text state;
        public Text button;
        public boolean enabled;
        /**
         * What stops the main action; the action is enabled only when this is empty.
         */
        public List<Block> blocks = Collections.emptyList();
        /** Setup problems; the first one's reason is also the state. */
        public List<Block> problems = Collections.emptyList();
        /** Each setup check and its status. */
        public List<Check> checks = Collections.emptyList();
        /** Notices shown alongside the state. */
        public List<Text> notes = Collections.emptyList();
        /**
         * Whether play is offered next to the main action.
         */
        public boolean canPlay;
        /** Set while a half-done job can be dropped. */
        public boolean canDiscard;
        /**
         * Display form of the version an UPDATE targets; left null on every other action.
         */
        public String targetVersion;
        /** Cost of the offered update or options change. */
        public UpdateCost cost;
        /**
         * True when the action runs a build, which makes stops add the build space, battery and
         * memory checks.
         */
        public boolean includesBuild;
        /** The versions an UPDATE offers, to record if it is skipped. Null where not offering. */
        public Skipped skipRecord;
        /** Entries that can be used now. */
        public Set<More> more = EnumSet.noneOf(More.class);
        /** Entries shown in the menu. */
        public Set<More> moreShown = EnumSet.noneOf(More.class);
        /** Why each shown entry that is not in {@link #more} is off. */
        public Map<More, Text> moreWhy = new EnumMap<>(More.class);
    }

    /**
     * Order matters: a half-done job whose mod code changed gets REINSTALL rather than RESUME,
     * because the mod code check comes first. An install with storage or file problems gets SET_UP
     * before anything else.
     */
    public Output compute(Input in) {
        Output out = new Output();
        out.checks = checks(in);
        out.notes = notes(in);
        more(in, out);

        // A running job hides every action; why() in the menu already turned off every entry that
        // depends on the game.
        if (in.job == Job.RUNNING) {
            out.state = new Text("hf_state_working");
            return out;
        }

        // Each problem comes from a required check that failed; permission and folder problems
        // hide the file problems.
        List<Block> problems = setupProblems(in, out.checks);
        if (!problems.isEmpty()) {
            out.action = Action.SET_UP;
            out.button = new Text("hf_btn_set_up");
            out.enabled = true;
            // The first problem's reason is the state; the full list goes with it.
            out.state = problems.get(0).reason;
            out.problems = problems;
            return out;
        }

        Installed inst = in.installed;

        // Only an open game blocks a hand install; play stays available when a usable install
        // exists.
        if (in.installByHand) {
            out.action = Action.INSTALL_APP;
            out.button = new Text("hf_btn_install_app");
            out.state = new Text("hf_state_install_app");
            List<Block> heavy = new ArrayList<>();
            addGameOpen(in, heavy);
            out.blocks = heavy;
            out.enabled = heavy.isEmpty();
            out.canPlay = inst != null && in.library == Library.GOOD;
            return out;
        }

        // Needs an install, so a missing install with changed mod code falls through to INSTALL.
        if (inst != null && in.modCode != ModCode.GOOD) {
            out.action = Action.REINSTALL;
            out.button = new Text("hf_btn_reinstall");
            out.state = new Text(
                    in.modCode == ModCode.MISSING ? "hf_state_mod_missing" : "hf_state_mod_changed"
            );
            out.includesBuild = true;
            List<Block> heavy = new ArrayList<>();
            // The network blocker goes first, so it leads the list ahead of game-open and space
            // blockers.
            addNetwork(in, heavy);
            heavy.addAll(heavy(in, true, true));
            out.blocks = heavy;
            out.enabled = heavy.isEmpty();
            return out;
        }

        // Resuming checks only for an open game: no network, space, battery or memory stops.
        if (in.job == Job.HALF_DONE) {
            out.action = Action.RESUME;
            out.button = new Text("hf_btn_resume");
            out.state = new Text("hf_state_half_done");
            out.includesBuild = true;
            List<Block> heavy = new ArrayList<>();
            addGameOpen(in, heavy);
            out.blocks = heavy;
            out.enabled = heavy.isEmpty();
            out.canPlay = inst != null && in.library == Library.GOOD;
            out.canDiscard = true;
            return out;
        }

        // A fresh install downloads and builds, so it gets the network blocker and every stop.
        if (inst == null) {
            out.action = Action.INSTALL;
            out.button = new Text("hf_btn_install");
            out.state = new Text("hf_state_not_installed");
            out.includesBuild = true;
            List<Block> heavy = new ArrayList<>();
            addNetwork(in, heavy);
            heavy.addAll(heavy(in, true, true));
            out.blocks = heavy;
            out.enabled = heavy.isEmpty();
            return out;
        }

        // Each offer needs its latest version known; a null latest counts as no offer.
        boolean modUpdate = in.latestMod != null
                && Version.updateTo(in.latestMod, inst.modVersion);
        boolean appUpdate = in.latestApp != null
                && Version.newer(in.latestApp, in.appVersion) == 1;
        // Only when the release carries the xx set and the installed game lacks it.
        boolean xxAvailable = in.latestMod != null
                && in.xx == Source.GOOD
                && !inst.withXx
                && in.releaseHasXxSet;
        // True when the library is anything but GOOD, meaning a build is owed; libraryUpdate and
        // canPlayNow are derived from this same value.
        boolean builtForLibrary = in.library != Library.GOOD;
        boolean libraryUpdate = builtForLibrary;
        boolean canPlayNow = !builtForLibrary;

        // An offer the user already skipped becomes a note instead of an update.
        if (!builtForLibrary && in.skipped != null
                && (modUpdate || appUpdate || xxAvailable)
                && in.skipped.covers(in.latestApp, in.latestMod, appUpdate, modUpdate, xxAvailable)) {
            // The note names the version the top offer would target: the latest mod for a mod
            // update, the installed mod version for an xx-only offer, otherwise the latest app.
            // All three flags are then cleared, so the ladder falls through to options, build or
            // play.
            String seen = displayVersion(modUpdate ? in.latestMod : (xxAvailable ? inst.modVersion
                    : in.latestApp));
            List<Text> quiet = new ArrayList<>(out.notes);
            quiet.add(new Text("hf_note_skipped", seen));
            out.notes = quiet;
            modUpdate = false;
            appUpdate = false;
            xxAvailable = false;
        }

        // An app-only update includes a build only when one is owed for the library anyway.
        if (modUpdate || appUpdate || xxAvailable) {
            out.action = Action.UPDATE;
            out.includesBuild = modUpdate || xxAvailable || libraryUpdate;

            // A mod version comes ahead of the xx set, which comes ahead of the app.
            if (modUpdate) {
                out.targetVersion = displayVersion(in.latestMod);
                out.state = new Text("hf_state_update_available", out.targetVersion);
            } else if (xxAvailable) {
                out.targetVersion = displayVersion(inst.modVersion);
                out.state = new Text("hf_state_xx_found");
            } else {
                out.targetVersion = displayVersion(in.latestApp);
                out.state = new Text("hf_state_app_update", out.targetVersion);
            }
            out.button = new Text("hf_btn_update_to", out.targetVersion);
            // The download space floor always applies here; battery and memory apply only when a
            // build is included.
            out.blocks = heavy(in, true, out.includesBuild);
            out.enabled = out.blocks.isEmpty();
            out.canPlay = canPlayNow;
            out.cost = UpdateCost.of(
                    in, inst, appUpdate, modUpdate, xxAvailable, libraryUpdate, tuning
            );
            // Only offers that the skip check above can match get a record. An xx offer records
            // the latest mod, so a later mod release is not treated as skipped.
            if (!builtForLibrary) {
                out.skipRecord = new Skipped(
                        appUpdate ? in.latestApp : null,
                        modUpdate || xxAvailable ? in.latestMod : null,
                        xxAvailable
                );
            }
            return out;
        }

        // Any mismatch leads to APPLY_OPTIONS, including an empty wanted value against a non-empty
        // installed variant.
        String wanted = wantedVariant(in);
        if (!wanted.equals(inst.variant)) {
            out.action = Action.APPLY_OPTIONS;
            out.button = new Text("hf_btn_apply_options");
            out.state = new Text("hf_state_apply_options");
            out.includesBuild = true;
            List<Block> heavy = new ArrayList<>();
            addNetwork(in, heavy);
            heavy.addAll(heavy(in, true, true));
            out.blocks = heavy;
            out.enabled = heavy.isEmpty();
            out.canPlay = canPlayNow;
            out.cost = UpdateCost.ofVariant(
                    in, inst, wanted, builtForLibrary, tuning
            );
            return out;
        }
        // A build owed with nothing else to do. It writes no download, so only the build's space
        // counts.
        if (builtForLibrary) {
            out.action = Action.BUILD;
            out.button = new Text("hf_btn_build");
            // OTHER_TOOLS with an empty libraryId takes the key without an id; OTHER_MOD is the
            // only value that falls through to the last key.
            out.state = in.library == Library.NONE
                    ? new Text("hf_state_build_needed")
                    : in.library == Library.UNKNOWN
                    ? new Text("hf_state_rebuild_unknown")
                    : (in.library == Library.OTHER_TOOLS && !in.libraryId.isEmpty())
                    ? new Text("hf_state_rebuild_other_tools", in.libraryId)
                    : in.library == Library.OTHER_TOOLS
                    ? new Text("hf_state_rebuild_other_tools_noid")
                    : new Text("hf_state_rebuild_other_mod");
            out.includesBuild = true;
            out.blocks = heavy(in, false, true);
            out.enabled = out.blocks.isEmpty();
            return out;
        }

        // Play is always enabled; the state only describes how current the versions are.
        out.action = Action.PLAY;
        out.button = new Text("hf_btn_play");
        out.enabled = true;
        out.canPlay = true;
        // Without both latest versions known, "up to date" is not claimed.
        boolean offline = in.latestMod == null || in.latestApp == null;
        // Checking with a version unknown shows checking, unknown without checking shows offline,
        // and only both versions known shows up to date.
        out.state =
                in.checking && offline
                ? new Text("hf_state_checking")
                        : offline ? new Text("hf_state_offline") : new Text("hf_state_up_to_date");
        return out;
    }

    /** The parsed version's rendering, or the text as given when it does not parse. */
    private static String displayVersion(String v) {
        Version parsed = Version.parse(v);
        return parsed != null ? parsed.toString() : v;
    }

    /** The chosen variant as it applies to the installed game; empty when none was chosen. */
    static String wantedVariant(Input in) {
        String wanted = in.chosenVariant == null ? "" : in.chosenVariant;
        if (wanted.isEmpty() || in.installed == null) {
            return wanted;
        }
        // The with-xx map is used when the installed game includes xx, otherwise the plain map.
        Map<String, Long> sizes = in.installed.withXx ? in.variantXxBytes : in.variantBytes;
        return sizes == null ? wanted : Variants.effective(wanted, sizes.containsKey(wanted));
    }

    /** The text key for a file's problem or advice; only the game file reports MH4G itself. */
    private static Text problemText(String prefix, String key, Source s) {
        // For example, prefix problem, key update and MH4G give hf_problem_update_version, while
        // key game and WRONG_REGION give hf_problem_game_region.
        Source shown = s == Source.MH4G && !"game".equals(key) ? Source.WRONG_VERSION : s;
        return new Text("hf_" + prefix + "_" + key + "_"
                + shown.name().toLowerCase(Locale.ROOT).replace("wrong_", ""));
    }

    private static Block sourceBlock(String key, Source s) {
        return new Block(problemText("problem", key, s), problemText("advice", key, s));
    }

    /**
     * GOOD yields OK with no problem, MISSING yields MISSING, and any other verdict yields
     * PROBLEM; both non-OK cases carry the file's problem block.
     */
    private static Check sourceCheck(String key, Source s, boolean required) {
        Text label = new Text("hf_check_" + key);
        if (s == Source.GOOD) {
            return new Check(label, CheckStatus.OK, required, null);
        }
        return new Check(label, s == Source.MISSING ? CheckStatus.MISSING
                : CheckStatus.PROBLEM, required, sourceBlock(key, s));
    }

    /**
     * The order here is fixed: permission, folder, game, update, xx. setupProblems relies on the
     * first two positions.
     */
    private List<Check> checks(Input in) {
        List<Check> checks = new ArrayList<>();
        Text folderLabel = new Text("hf_check_folder");
        Text permLabel = new Text("hf_check_permission");
        checks.add(in.storage == Storage.NO_PERMISSION
                ? new Check(permLabel, CheckStatus.MISSING, true,
                new Block(new Text("hf_problem_permission"), new Text("hf_advice_permission")))
                : new Check(permLabel, CheckStatus.OK, true, null));
        // Every state but READY marks the folder missing, but only NO_FOLDER carries a block. So
        // when permission is lacking, the folder row adds no second problem.
        checks.add(in.storage == Storage.READY
                ? new Check(folderLabel, CheckStatus.OK, true, null)
                : new Check(folderLabel, CheckStatus.MISSING, true,
                in.storage == Storage.NO_FOLDER
                ? new Block(new Text("hf_problem_folder"), new Text("hf_advice_folder")) : null));
        checks.add(sourceCheck("game", in.game, true));
        checks.add(sourceCheck("update", in.update, true));
        // Optional: setupProblems skips it, and a bad xx file surfaces only as a note.
        checks.add(sourceCheck("xx", in.xx, false));
        return checks;
    }

    /**
     * What holds Install back, in check order: permission and folder come before the
     * files. Optional checks never hold it back.
     */
    private static List<Block> setupProblems(Input in, List<Check> checks) {
        List<Block> out = new ArrayList<>();
        // With NO_PERMISSION and the game MISSING, the loop stops after index 1 and returns only
        // the permission problem. With storage READY, the game MISSING and the update ENCRYPTED,
        // it returns both file problems in that order.
        for (int i = 0; i < checks.size(); i++) {
            Check c = checks.get(i);
            if (c.required && c.status != CheckStatus.OK && c.problem != null) {
                out.add(c.problem);
            }
            // Permission or folder problems hide the file checks.
            if (i == 1 && !out.isEmpty()) {
                break;
            }
        }
        return out;
    }

    private static List<Text> notes(Input in) {
        List<Text> out = new ArrayList<>();
        // The optional xx file is noted when present but unusable.
        if (in.xx != Source.GOOD && in.xx != Source.MISSING) {
            // Uses the problem key rather than advice, since the file is optional and needs no
            // fix.
            out.add(problemText("problem", "xx", in.xx));
        }
        // A chosen variant the installed game cannot use.
        if (in.installed != null
                && in.chosenVariant != null
                && !in.chosenVariant.isEmpty()
                && wantedVariant(in).isEmpty()) {
            // Raised when the choice maps to nothing for the installed flavour.
            out.add(new Text("hf_note_variant_missing"));
        }
        return out;
    }

    private static void addGameOpen(Input in, List<Block> out) {
        if (in.gameOpen) {
            out.add(new Block(new Text("hf_fail_game_open"), new Text("hf_advice_close_game")));
        }
    }

    /** Blocks while the latest mod version is not known yet. */
    private static void addNetwork(Input in, List<Block> out) {
        // Only the latest mod version counts; an unknown app version never blocks.
        if (in.latestMod != null) {
            return;
        }
        if (in.checking) {
            out.add(new Block(new Text("hf_block_checking"), new Text("hf_advice_wait")));
        } else {
            out.add(new Block(new Text("hf_block_no_network"), new Text("hf_advice_connect")));
        }
    }

    /** An open game, then the stops of {@link #stops}. */
    private List<Block> heavy(Input in, boolean space, boolean withBuild) {
        List<Block> out = new ArrayList<>();
        // An open game is listed ahead of the space, battery and memory stops.
        addGameOpen(in, out);
        out.addAll(stops(in, space, withBuild));
        return out;
    }

    /** The stops for a build alone, without the download space. */
    public List<Block> buildStops(Input in) {
        // Matches the stops of the BUILD action without the open-game check.
        return stops(in, false, true);
    }

    /**
     * The space check runs for any caller; the battery and memory checks run only when withBuild
     * is set.
     */
    private List<Block> stops(Input in, boolean space, boolean withBuild) {
        List<Block> out = new ArrayList<>();

        // The larger of the download's and the build's space needs.
        long willWrite = space ? tuning.minFreeDownloadBytes()
                : 0L;
        // Takes the larger need, since the download and the build share the same free space.
        if (withBuild) {
            willWrite = Math.max(
                    willWrite,
                    needs.freeBytesNeeded(needs.roomBytes(
                            in.builderWorkBytes,
                            in.objectCacheBytes
                    ))
            );
        }
        // Skipped when free space is unknown or nothing will be written. With 1,500,000,000 bytes
        // needed and 1,000,000,000 free, the block reads 1431 and 954 megabytes.
        if (in.freeBytes >= 0L && willWrite > 0L && in.freeBytes < willWrite) {
            out.add(new Block(new Text(
                    "hf_block_space", megabytes(willWrite), megabytes(in.freeBytes)
            ), new Text("hf_advice_space")));
        }

        if (withBuild) {
            // Unknown battery or charging skips this; the level must be strictly below the minimum
            // to block.
            if (in.batteryPercent >= 0 && !in.charging
                    && in.batteryPercent < tuning.minBatteryPercent) {
                out.add(new Block(
                        new Text("hf_block_battery", String.valueOf(in.batteryPercent)),
                        new Text("hf_advice_battery")
                ));
            }
            // The message shows the reported memory beside the translation peak from BuildNeeds.
            if (needs.neverFits(in.memoryInAllMb)) {
                out.add(new Block(
                        new Text("hf_block_memory_never",
                                String.valueOf(in.memoryInAllMb),
                                String.valueOf(needs.translationPeakMb)),
                        new Text("hf_advice_memory_never")
                ));
            }
        }
        return out;
    }

    /** Bytes as whole megabytes, rounded up. */
    private static String megabytes(long bytes) {
        // Adding 2^20 minus 1 before the shift rounds up: 1 byte gives 1, 1048576 gives 1, 1048577
        // gives 2, and 0 gives 0.
        return String.valueOf((bytes + 1048575L) >> 20);
    }

    /** Fills the menu: which entries are shown, which work, and why the others do not. */
    private static void more(Input in, Output out) {
        // Every entry is shown except undo import, which appears only while undoImport is set.
        out.moreShown = EnumSet.allOf(More.class);
        if (!in.undoImport) {
            out.moreShown.remove(More.UNDO_IMPORT);
        }
        out.more = EnumSet.noneOf(More.class);
        out.moreWhy = new EnumMap<>(More.class);
        // Each shown entry lands in exactly one of more and moreWhy.
        for (More m : out.moreShown) {
            Text why = why(in, m);
            if (why == null) {
                out.more.add(m);
            } else {
                out.moreWhy.put(m, why);
            }
        }
    }

    /** Null where the entry works, otherwise the reason it is off. */
    private static Text why(Input in, More action) {
        // The first matching condition decides: always-on entries first, then a running job, then
        // per-entry rules. Only REINSTALL and REBUILD reach the ladder at the end.
        switch (action) {
            case LANGUAGE:
            case CONTROLLERS:
            case SHARE_LOG:
            case CREDITS:
            case EXPORT_SAVE:
                // These never depend on the game's state.
                return null;
        }
        // One reason turns off every remaining entry during a job, CHECK_UPDATES included.
        if (in.job == Job.RUNNING) {
            return new Text("hf_more_why_job");
        }
        switch (action) {
            case CHECK_UPDATES:
                return null;
            case UNDO_IMPORT:
                return in.gameOpen ? new Text("hf_more_why_game_open") : null;
            case IMPORT_SAVE:
            case SAVE_FOLDER:
            case EVENT_QUESTS:
                if (in.gameOpen) {
                    return new Text("hf_more_why_game_open");
                }
                return in.storage == Storage.NO_PERMISSION ? new Text("hf_more_why_storage") : null;
            case GAME_FOLDER:
            case MH_XX:
                return in.storage == Storage.NO_PERMISSION ? new Text("hf_more_why_storage") : null;
        }
        // Only REINSTALL and REBUILD get here. With no install and no permission, the
        // not-installed reason wins because it is tested first.
        if (in.installed == null) {
            return new Text("hf_more_why_not_installed");
        }
        if (in.storage == Storage.NO_PERMISSION) {
            return new Text("hf_more_why_storage");
        }
        // By this point permission is granted, so this catches a missing folder.
        if (in.storage != Storage.READY) {
            return new Text("hf_more_why_folder");
        }
        if (in.game != Source.GOOD || in.update != Source.GOOD) {
            return new Text("hf_more_why_dumps");
        }
        if (in.modCode != ModCode.GOOD) {
            return new Text("hf_more_why_home");
        }
        // Only reinstalling needs the latest mod version; rebuilding works offline.
        if (action == More.REINSTALL && in.latestMod == null) {
            return new Text("hf_more_why_offline");
        }
        return null;
    }
}
