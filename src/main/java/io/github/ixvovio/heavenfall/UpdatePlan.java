package io.github.ixvovio.heavenfall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The ordered steps of one update run, with progress and time-left answers over them. The with and
 * without methods never change a plan; they return a new one or this one.
 */
public final class UpdatePlan {
  public enum Status {
    /** Nothing to do. */
    UP_TO_DATE,
    /** There is something to do; [steps] says what, in order. */
    STEPS,
    /** The plan was refused. [refusal] says why. */
    REFUSED
  }

  /** Why a plan was refused. */
  public enum Refusal {
    BAD_TAG("hf_refusal_bad_tag"),
    NO_RELEASE("hf_refusal_no_release"),
    NO_SET("hf_refusal_no_set"),
    NO_SHARED("hf_refusal_no_shared"),
    NEEDS_NEWER_APP("hf_refusal_needs_newer_app");

    private final String reasonKey;

    Refusal(String reasonKey) {
      this.reasonKey = reasonKey;
    }

    /** The sentence saying why the plan was refused. */
    public String reasonKey() {
      return reasonKey;
    }

    /** Update the app or try later: only NEEDS_NEWER_APP advises an app update. */
    public String adviceKey() {
      return this == NEEDS_NEWER_APP ? "hf_advice_update_app" : "hf_advice_try_later";
    }
  }

  /** What the platform layer decides for itself and hands over. */
  public static final class Input {
    public String latestApp;
    public String appVersion = "";
    public ReleaseRules.Asset appAsset;
    public String latestMod;
    public ReleaseRules.Asset setAsset;
    public boolean setNamesShared;
    public ReleaseRules.Asset sharedAsset;
    /** The requested variant, "" for none. */
    public String variant = "";
    public ReleaseRules.Asset variantAsset;
    /** The set cannot be read by the current app: the app must be updated first. */
    public boolean setNeedsNewerApp;
    public boolean xx;
    /** The fingerprint of the installed set, null when there is none. */
    public Installed installed;
    /** The library state read by the caller. */
    public HomeModel.Library library = HomeModel.Library.GOOD;
    /** Fetch the set even when it is current. */
    public boolean forceMod;
    public boolean forceBuild;
    /** The bar's floor carried across a restart. */
    public int basePermille;
  }

  /** What a step leaves behind. */
  public enum Leftover {
    NOTHING,
    PARTIAL_DOWNLOAD,
    STAGING_DISCARDED,
    BUILD_CACHE
  }

  public static final class Step {
    public final StepKind kind;
    public final ReleaseRules.Asset asset;
    /** The estimated duration, never below 1 ms. */
    public final long weightMs;
    public final boolean afterRestart;
    /** A step that may turn out unneeded: it weighs on the bar but not on the time left or the step count. */
    public final boolean conditional;
    public final Leftover leftover;

    Step(StepKind kind, ReleaseRules.Asset asset, long estMs,
         boolean afterRestart, boolean conditional, Leftover leftover) {
      this.kind = kind;
      this.asset = asset;
      // The 1 ms floor keeps every weight positive, so permille never divides by a zero total
      // while a step exists, even for an empty asset or a zero tuning value.
      this.weightMs = Math.max(1L, estMs);
      this.afterRestart = afterRestart;
      this.conditional = conditional;
      this.leftover = leftover;
    }

    Step withoutRestart() {
      return afterRestart(false);
    }

    Step afterRestart(boolean afterRestart) {
      return new Step(kind, asset, weightMs, afterRestart, conditional, leftover);
    }

    /** The step will run: it is no longer conditional. */
    Step confirmed() {
      return new Step(kind, asset, weightMs, afterRestart, false, leftover);
    }

    /**
     * Conditional steps are left out of the step count and the time left, but still weigh on the
     * bar.
     */
    boolean counts() { return !conditional; }
  }

  public enum StepKind {
    APP("hf_step_app"),
    APP_INSTALL("hf_step_app_install"),
    SET("hf_step_set"),
    VARIANT("hf_step_variant"),
    SHARED("hf_step_shared"),
    APPLY("hf_step_apply"),
    BUILD("hf_step_build");

    private final String labelKey;

    StepKind(String labelKey) {
      this.labelKey = labelKey;
    }

    public String labelKey() {
      return labelKey;
    }
  }

  public enum InstallAt {
    FIRST,
    AFTER_MOD,
    LAST
  }

  public final Status status;
  public final Refusal refusal;
  private final List<Step> steps;
  private final String editionId;
  /** The versions this run moves to, null for the phases the plan does not contain. */
  private final String appTarget;
  public final String modTarget;
  public final String variant;
  public final boolean withXx;
  /** The bar's floor the plan started from. */
  public final int basePermille;

  private UpdatePlan(Status status, Refusal refusal, List<Step> steps, String editionId,
                     String appTarget, String modTarget, boolean withXx, String variant,
                     int basePermille) {
    this.status = status;
    this.refusal = refusal;
    this.steps = Collections.unmodifiableList(steps);
    this.editionId = editionId;
    this.appTarget = appTarget;
    this.modTarget = modTarget;
    this.variant = variant;
    this.withXx = withXx;
    this.basePermille = basePermille;
  }

  private static UpdatePlan refused(Refusal refusal) {
    return new UpdatePlan(Status.REFUSED, refusal, new ArrayList<>(), null, null, null, false, "", 0);
  }

  public static UpdatePlan make(String editionId, Input in, Tuning tuning) {
    // A malformed tag refuses the plan before anything else is judged, even when nothing would be
    // fetched.
    if ((in.latestApp != null && !Version.isValid(in.latestApp))
        || (in.latestMod != null && !Version.isValid(in.latestMod))) {
      return refused(Refusal.BAD_TAG);
    }

    // Only a strictly newer tag that also has an asset to fetch updates the app.
    boolean updateApp = in.latestApp != null && in.appAsset != null
        && Version.newer(in.latestApp, in.appVersion) == 1;
    String variant = Variants.effective(in.variant, in.variantAsset != null);
    /* The set is fetched when forced, missing, outdated, or installed for another mode or variant. */
    boolean modNeeded = in.forceMod || in.installed == null
        || (in.latestMod != null && Version.updateTo(in.latestMod, in.installed.modVersion))
        || in.installed.withXx != in.xx
        || !in.installed.variant.equals(variant);
    boolean buildNeeded = in.forceBuild || in.library != HomeModel.Library.GOOD;

    // These refusals apply only when the set is needed. Their order decides which reason is given
    // when several hold.
    if (modNeeded && in.latestMod == null) return refused(Refusal.NO_RELEASE);
    if (modNeeded && in.setAsset == null) return refused(Refusal.NO_SET);
    if (modNeeded && in.setNamesShared && in.sharedAsset == null) {
      return refused(Refusal.NO_SHARED);
    }
    // An app update in the same run lifts this refusal, since the set steps then run after the
    // restart.
    if (modNeeded && in.setNeedsNewerApp && !updateApp) return refused(Refusal.NEEDS_NEWER_APP);

    List<Step> steps = new ArrayList<>();
    // When the app is updated, every later step is marked to run after the restart.
    if (updateApp) {
      steps.add(new Step(StepKind.APP, in.appAsset,
          downloadMs(in.appAsset.size, tuning), false, false, Leftover.PARTIAL_DOWNLOAD));
      steps.add(new Step(StepKind.APP_INSTALL, null,
          tuning.appInstallSeconds * 1000L, false, false, Leftover.NOTHING));
    }
    if (modNeeded) {
      steps.add(new Step(StepKind.SET, in.setAsset,
          downloadMs(in.setAsset.size, tuning), updateApp, false, Leftover.PARTIAL_DOWNLOAD));
      // Apply time is estimated from the bytes of every fetched part. Example: 3 MiB in all at
      // 1024 KiB/s gives 3000 ms.
      long applyBytes = in.setAsset.size;
      if (!variant.isEmpty()) {
        steps.add(new Step(StepKind.VARIANT, in.variantAsset,
            downloadMs(in.variantAsset.size, tuning), updateApp, false, Leftover.PARTIAL_DOWNLOAD));
        applyBytes += in.variantAsset.size;
      }
      if (in.setNamesShared) {
        steps.add(new Step(StepKind.SHARED, in.sharedAsset,
            downloadMs(in.sharedAsset.size, tuning), updateApp, false, Leftover.PARTIAL_DOWNLOAD));
        applyBytes += in.sharedAsset.size;
      }
      steps.add(new Step(StepKind.APPLY, null,
          applyBytes * 1000L / (tuning.applyKibPerSecond * 1024L), updateApp, false,
          Leftover.STAGING_DISCARDED));
    }
    // A set change always brings a build. The build counts fully only when the library needs one
    // or no set is installed yet.
    if (modNeeded || buildNeeded) {
      /* A build that only follows a set change is conditional while an installed set exists. */
      steps.add(new Step(StepKind.BUILD, null, tuning.buildSeconds * 1000L, updateApp,
          !buildNeeded && in.installed != null, Leftover.BUILD_CACHE));
    }
    // With no steps the targets are null and the mode and variant reset. Only the floor is
    // carried.
    if (steps.isEmpty()) {
      return new UpdatePlan(Status.UP_TO_DATE, null, steps, editionId, null, null, false, "",
          in.basePermille);
    }
    // Targets are null for phases not in the plan. resumeNote leaves no note when the app target
    // is null.
    return new UpdatePlan(Status.STEPS, null, steps, editionId,
        updateApp ? in.latestApp : null, modNeeded ? in.latestMod : null, in.xx,
        modNeeded ? variant : "", in.basePermille);
  }

  private static long downloadMs(long bytes, Tuning tuning) {
    // Example: 2 MiB (2,097,152 bytes) at 512 KiB/s gives 2,097,152 × 1000 / 524,288 = 4000 ms.
    // Integer division rounds down, and the Step floor lifts 0 to 1.
    return bytes * 1000L / (tuning.downloadKibPerSecond * 1024L);
  }

  public List<Step> steps() {
    return steps;
  }

  public boolean has(StepKind kind) {
    for (Step step : steps) {
      if (step.kind == kind) return true;
    }
    return false;
  }

  public List<Step> stepsBeforeRestart() {
    List<Step> out = new ArrayList<>();
    for (Step s : steps) {
      if (!s.afterRestart) out.add(s);
    }
    return out;
  }

  public List<Step> stepsAfterRestart() {
    List<Step> out = new ArrayList<>();
    for (Step s : steps) {
      if (s.afterRestart) out.add(s);
    }
    return out;
  }

  /** The note an install run leaves for the process after the restart, null without an app install. */
  public Resume resumeNote() {
    int install = indexOf(StepKind.APP_INSTALL);
    if (appTarget == null || install < 0) return null;
    /* The bar's position at the install step, capped at 999. */
    int base = Math.min(999, permille(install, 0.0));
    // The floor is the bar at the start of the install, so the process after the restart continues
    // the bar from there. The 999 cap keeps it within the range UpdateRequest accepts.
    return new Resume(editionId, appTarget, modTarget, withXx, base);
  }

  public int indexOf(StepKind kind) {
    for (int i = 0; i < steps.size(); i++) {
      if (steps.get(i).kind == kind) return i;
    }
    return -1;
  }

  /** Whether any step follows the app install. */
  public boolean stepsAfterInstall() {
    int install = indexOf(StepKind.APP_INSTALL);
    // True only when the install is not the last step.
    return install >= 0 && install < steps.size() - 1;
  }

  public UpdatePlan withInstall(InstallAt at) {
    int installIndex = indexOf(StepKind.APP_INSTALL);
    // A plan without an install step is returned unchanged.
    if (installIndex < 0) return this;
    Step install = steps.get(installIndex);
    /* App downloads stay first; the install goes before the remaining steps (which then run
     * after the restart) or after them. AFTER_MOD drops the build. */
    List<Step> appSteps = new ArrayList<>();
    List<Step> rest = new ArrayList<>();
    for (Step step : steps) {
      if (step.kind == StepKind.APP) appSteps.add(step);
      else if (step.kind == StepKind.BUILD && at == InstallAt.AFTER_MOD) continue;
      else if (step.kind != StepKind.APP_INSTALL) rest.add(step);
    }
    List<Step> ordered = new ArrayList<>(appSteps);
    // FIRST hands every remaining step to the process after the restart. LAST and AFTER_MOD run
    // them here before the install, so nothing is left for after the restart.
    if (at == InstallAt.FIRST) {
      ordered.add(install);
      for (Step s : rest) ordered.add(s.afterRestart(true));
    } else {
      for (Step s : rest) ordered.add(s.afterRestart(false));
      ordered.add(install);
    }
    return new UpdatePlan(status, refusal, ordered, editionId, appTarget, modTarget, withXx,
        variant, basePermille);
  }

  /**
   * The plan left after the restart: the app steps are gone, the rest run in this process,
   * and the bar starts from the resume's floor.
   */
  public UpdatePlan afterRestart(Resume resume) {
    List<Step> rest = new ArrayList<>();
    for (Step s : steps) {
      if (s.kind == StepKind.APP || s.kind == StepKind.APP_INSTALL) continue;
      rest.add(s.withoutRestart());
    }
    // The app target is dropped, so this plan yields no further resume note. An empty remainder is
    // up to date.
    return new UpdatePlan(rest.isEmpty() ? Status.UP_TO_DATE : Status.STEPS, null, rest,
        editionId, null, modTarget, withXx, variant, resume.basePermille);
  }

  /** The plan without its build step. */
  public UpdatePlan withoutBuild() {
    List<Step> steps = new ArrayList<>();
    for (Step step : this.steps) {
      if (step.kind != StepKind.BUILD) steps.add(step);
    }
    // Removing the only step makes the plan up to date; otherwise the status is kept.
    return new UpdatePlan(steps.isEmpty() ? Status.UP_TO_DATE : status, refusal, steps,
        editionId, appTarget, modTarget, withXx, variant, basePermille);
  }

  /** Marks the build step as one that will run. */
  public UpdatePlan withBuildConfirmed() {
    List<Step> steps = new ArrayList<>(this.steps.size());
    for (Step s : this.steps) steps.add(s.kind == StepKind.BUILD ? s.confirmed() : s);
    return new UpdatePlan(status, refusal, steps, editionId, appTarget, modTarget, withXx,
        variant, basePermille);
  }

  /** Whether the library still needs a build, judged against its current state. */
  public static boolean buildStillNeeded(Installed recorded, LibraryBuilder.State now, String xxPath) {
    // recorded must not be null; it is dereferenced here.
    return recorded.libraryState(now.present, now.id, xxPath, now.matches(recorded))
        != HomeModel.Library.GOOD;
  }

  public long totalMs() {
    long total = 0;
    for (Step step : steps) {
      // Conditional steps are left out of the time, though permille still weighs them.
      if (step.counts()) total += step.weightMs;
    }
    return total;
  }

  /** The number of unconditional steps. */
  public int stepCount() {
    int n = 0;
    for (Step step : steps) {
      if (step.counts()) n++;
    }
    return n;
  }

  /**
   * The bar position in permille: completed steps count their whole weight, the running one
   * counts [stepFraction] of its own, clamped first, and nothing reaches 1000 before the last
   * step is behind it.
   */
  public int permille(int step, double stepFraction) {
    // Past the last step the bar is full; no other path returns 1000.
    if (step >= steps.size()) return 1000;
    double fraction = Math.max(0.0, Math.min(1.0, stepFraction));
    long total = 0;
    long done = 0;
    for (int i = 0; i < steps.size(); i++) {
      Step s = steps.get(i);
      total += s.weightMs;
      if (i < step) done += s.weightMs;
    }
    double position = (done + stepAt(step).weightMs * fraction) / (double) total;
    /* Never below the carried floor. */
    // Example: floor 200 and position 0.5 give 200 + floor(800 × 0.5) = 600. The result always
    // stays within the floor and 999.
    int out = basePermille + (int) Math.floor((1000 - basePermille) * position);
    return Math.min(999, Math.max(basePermille, out));
  }

  private Step stepAt(int index) {
    return steps.get(index);
  }

  public long remainingMs(int step, double stepFraction) {
    return remainingMs(step, stepFraction, -1);
  }

  /**
   * The time left: the running step's unfinished share, or [running] when that is known, plus
   * the weights of every later unconditional step.
   */
  public long remainingMs(int step, double stepFraction, long running) {
    if (step >= steps.size()) return 0;
    double fraction = Math.max(0.0, Math.min(1.0, stepFraction));
    Step current = steps.get(step);
    // A conditional running step adds no time. A known running estimate replaces the
    // fraction-based share; a negative one means unknown.
    long rest = !current.counts() ? 0
        : running >= 0 ? running : Math.round(current.weightMs * (1 - fraction));
    for (int i = step + 1; i < steps.size(); i++) {
      if (!steps.get(i).counts()) continue;
      rest += steps.get(i).weightMs;
    }
    return rest;
  }

  public static HomeModel.Job jobLeft(Resume resume, String editionId, boolean appUpdate,
      boolean modUpdate) {
    // && binds tighter than ||. A resume counts only when its verdict is GO for this edition,
    // while either pending update counts on its own.
    return resume != null && resume.verdict(editionId) == Resume.Verdict.GO
        || appUpdate || modUpdate
        ? HomeModel.Job.HALF_DONE : HomeModel.Job.NONE;
  }
}
