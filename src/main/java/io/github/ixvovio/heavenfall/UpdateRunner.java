/*
 * Runs one update job: it records the request, fetches the latest release, builds a plan from that
 * release and the installed record, then walks the plan's steps (downloads, the app's install,
 * applying the set, building the library) and publishes progress to the listener along the way.
 * Each call to run gets its own Run object, which holds the plan, the current step index, the
 * installed record and the last published progress. Some steps replace the plan while it is being
 * walked (the install moved first, the build dropped or confirmed), and the index is adjusted so
 * the loop goes on at the right step. An UpdateException or RuntimeException ends as a FAILED or
 * CANCELLED progress instead of escaping. The static file helpers turn write errors into named
 * failures and delete files without throwing.
 */
package io.github.ixvovio.heavenfall;

import java.io.File;
import java.io.IOException;

/**
 * Runs an update job: fetches the latest release, turns it into a plan and
 * walks the plan's steps, publishing the progress to the listener.
 */
public final class UpdateRunner {
	/**
	 * Shortest gap between two unforced publishes, so a step that reports often sends at most one
	 * update per 200 ms.
	 */
	private static final long PUBLISH_EVERY_MS = 200;

	/** What the build step reads of the device. */
	public interface Conditions {
		/** Percent of the battery, -1 if unknown. */
		int batteryPercent();
		boolean charging();
	}

	/**
	 * With a battery level of -1, conditionsChecked never refuses a build.
	 */
	public static final Conditions UNKNOWN_CONDITIONS = new Conditions() {
		@Override public int batteryPercent() { return -1; }
		@Override public boolean charging() { return false; }
	};

	/** Receives the job's progress. */
	public interface Listener {
		void progress(JobProgress progress);
	}

	public interface Log {
		void line(String text);
	}

	/**
	 * The shorter constructors pass null on, and the full one swaps a null conditions, save backup
	 * or log for a no-op default, so Run can call them without checks; the other parts are kept as
	 * given.
	 */
	public static final class Parts {
		public final ReleaseClient client;
		public final Downloader downloader;
		public final AppInstaller appInstaller;
		public final ModApplier applier;
		public final LibraryBuilder builder;
		public final Editions editions;
		public final Tuning tuning;
		public final Conditions conditions;
		public final SaveBackup saveBackup;
		public final Log log;
		public Parts(ReleaseClient client, Downloader downloader, AppInstaller appInstaller,
				ModApplier applier, LibraryBuilder builder, Editions editions, Tuning tuning, Log log) {
			this(client, downloader, appInstaller, applier, builder, editions, tuning, log, null);
		}
		public Parts(ReleaseClient client, Downloader downloader, AppInstaller appInstaller,
				ModApplier applier, LibraryBuilder builder, Editions editions, Tuning tuning,
				Log log, Conditions conditions) {
			this(client, downloader, appInstaller, applier, builder, editions, tuning, log,
					conditions, null);
		}
		public Parts(ReleaseClient client, Downloader downloader, AppInstaller appInstaller,
				ModApplier applier, LibraryBuilder builder, Editions editions, Tuning tuning,
				Log log, Conditions conditions, SaveBackup saveBackup) {
			this.client = client;
			this.downloader = downloader;
			this.appInstaller = appInstaller;
			this.applier = applier;
			this.builder = builder;
			this.editions = editions;
			this.tuning = tuning;
			this.conditions = conditions != null ? conditions : UNKNOWN_CONDITIONS;
			this.saveBackup = saveBackup != null ? saveBackup : SaveBackup.NONE;
			this.log = log != null ? log : new Log() {
				@Override public void line(String text) {}
			};
		}
	}

	private final Parts parts;
	private final Listener listener;

	public UpdateRunner(Parts parts, Listener listener) {
		this.parts = parts;
		this.listener = listener;
	}

	/**
	 * An UpdateException or RuntimeException from the job ends in stopped, which publishes FAILED
	 * or CANCELLED. The return value is whichever progress was published last: DONE, RESTARTING or
	 * the stopped one.
	 */
	public JobProgress run(UpdateRequest request, Control control) {
		Run run = new Run(request, control);
		try {
			run.execute();
		} catch (UpdateException e) {
			run.stopped(e);
		} catch (RuntimeException e) {
			parts.log.line("update job: unexpected " + e);
			run.stopped(new UpdateException(UpdateFailure.UNEXPECTED, e.getClass().getSimpleName(), e));
		}
		return run.last;
	}

	private final class Run {
		final UpdateRequest request;
		final JobPaths paths;
		final Control control;
		JobProgress last = JobProgress.IDLE;
		/**
		 * -1 means nothing has been published yet; stopped raises it to 0.
		 */
		int lastPermille = -1;
		Text lastState;
		long lastTime;
		/**
		 * Kept as a field so that publishStep and stopped can name the step that is running.
		 */
		int index;
		UpdatePlan plan;
		// Whether the job goes on after the app's install.
		boolean moreAfterInstall;
		// The time the build says it still needs; -1 when it does not say.
		volatile long stepMsLeft = -1;
		// Whether the save was kept before the first changing step of this run.
		boolean savedUp;

		Run(UpdateRequest request, Control control) {
			this.request = request;
			this.paths = request.paths;
			this.control = control;
		}

		void execute() throws UpdateException {
			// Forced, so the listener learns at once that the job started, at the request's base
			// permille.
			publish(JobProgress.Phase.RUNNING, request.basePermille,
					new Text("hf_state_job_checking"), 0, null, 0, 0, true);
			parts.log.line("update job: " + request.editionId
					+ ", app " + request.appVersion + ", base " + request.basePermille);
			Editions.Edition edition = parts.editions.byId(request.editionId);
			if (edition == null) {
				throw new UpdateException(UpdateFailure.UNEXPECTED, "edition " + request.editionId);
			}
			// The job file is written before the fetch, and only done deletes it. The forget call
			// drops any install-button note left by an earlier run.
			writeText(paths.jobFile, request.toJson());
			ByHandInstall.forget(paths.places);

			UpdateCheck.Latest latest = UpdateCheck.fetch(parts.client, parts.editions, edition);
			// Checked after the fetch and before each step, so a stop request takes effect between
			// them.
			control.check();

			Installed current = UpdateCheck.readInstalled(paths.installedFile);
			// The installed field, declared with the build section, starts from this record;
			// applyStep and buildStep replace it later.
			installed = current;
			if (installed != null && !installed.edition.equals(edition.id)) {
				// The record is of another edition.
				installed = null;
			}
			LibraryBuilder.State builderState = parts.builder.state();
			// Without a record, only the library's presence counts. With one, the builder's id,
			// the wanted id and whether the builder's state matches the record count too.
			HomeModel.Library libraryState = installed == null
					? Installed.libraryStateWithoutRecord(builderState.present)
					: installed.libraryState(builderState.present, builderState.id,
							parts.builder.wantedId(), builderState.matches(installed));
			UpdatePlan.Input input = UpdateCheck.planInput(
					latest, parts.editions, request, installed, libraryState);
			plan = UpdatePlan.make(edition.id, input, parts.tuning);

			if (plan.status == UpdatePlan.Status.REFUSED) {
				// The fetch's own error is rethrown in preference to the plain refusal, so the
				// reason names what went wrong.
				if (plan.refusal == UpdatePlan.Refusal.NO_RELEASE && latest.mod.failure != null) {
					throw latest.mod.failure; // the fetch's own failure
				}
				throw new UpdateException(plan.refusal);
			}
			// Checked before the up-to-date return, so the leftover APK is cleared even when there
			// is nothing to do.
			if (!plan.has(UpdatePlan.StepKind.APP)) {
				// Without an app step, a left APK and its part file go.
				delete(new File(paths.downloads, parts.editions.app().apk));
				delete(Downloader.partOf(paths.downloads, parts.editions.app().apk));
			}
			if (plan.status == UpdatePlan.Status.UP_TO_DATE) {
				done();
				return;
			}
			// Null when the fetch failed; an APPLY step then refuses with UNEXPECTED.
			ReleaseRules.Release release = latest.mod.ok() ? latest.mod.release : null;

			index = 0;
			// Downloads are held across steps until APPLY uses them.
			File set = null;
			File variant = null;
			File shared = null;
			// The size is read again on each pass because a step may replace the plan.
			while (index < plan.steps().size()) {
				UpdatePlan.Step step = plan.steps().get(index);
				control.check();
				// The save is kept before the first step that changes what is installed.
				if (step.kind == UpdatePlan.StepKind.APPLY || step.kind == UpdatePlan.StepKind.APP_INSTALL) {
					saveKept();
				}
				Text label = new Text(step.kind.labelKey());
				switch (step.kind) {
					case APP:
						download(step, label, 0, 1);
						placeInstall();
						break;
					case APP_INSTALL:
						installApp(step);
						// The job ends here without done(), so the job file stays; installApp has
						// already published RESTARTING.
						return;
					case SET:
						set = download(step, label, 0, 1);
						break;
					case VARIANT:
						variant = download(step, label, 0, 1);
						break;
					case SHARED:
						shared = download(step, label, 0, 1);
						break;
					case APPLY:
						try {
							applyStep(edition, release, input, set, variant, shared, label);
						} catch (UpdateException e) {
							// Any other failure, or a plan without an install step, ends the job.
							if (!AppInstallRules.needsNewerApp(e) || !plan.has(UpdatePlan.StepKind.APP_INSTALL)) {
								throw e;
							}
							// The set needs a newer app: the app's install moves first.
							parts.log.line("update job: the set needs the new app, installing it first");
							plan = plan.withInstall(UpdatePlan.InstallAt.FIRST);
							moreAfterInstall = true;
							// One before the install, because the index++ below moves onto it. If
							// the new plan has the install at 0, index becomes -1 and then 0.
							index = plan.indexOf(UpdatePlan.StepKind.APP_INSTALL) - 1;
							break;
						}
						// Cleared only after a successful apply; applyStep has already deleted the
						// files.
						set = null;
						variant = null;
						shared = null;
						break;
					case BUILD:
						// Decided now, after the steps before it ran.
						if (step.conditional && !buildNeeded()) {
							// The build is left out when the earlier steps already gave a matching
							// library.
							plan = plan.withoutBuild();
							index--; // the step that followed takes its place
							break;
						}
						// Confirmed before the build runs, so the plan stops treating it as
						// optional.
						plan = plan.withBuildConfirmed();
						buildStep(label);
						break;
					default:
						throw new UpdateException(UpdateFailure.UNEXPECTED, String.valueOf(step.kind));
				}
				index++;
			}
			done();
		}

		// --- The save is kept before the first changing step ---

		void saveKept() throws UpdateException {
			// The backup is made at most once per run, even when both APPLY and APP_INSTALL come.
			if (savedUp) {
				return;
			}
			// A resume file still present from an earlier run's app install skips the backup, but
			// savedUp is set all the same.
			if (!paths.resumeFile.exists()) {
				parts.saveBackup.beforeUpdate(
						installed != null ? installed.modVersion : "none", request.appVersion);
				parts.log.line("update job: the save kept before the update");
			}
			savedUp = true;
		}

		// --- App ---

		void placeInstall() {
			File apk = new File(paths.downloads, parts.editions.app().apk);
			String newLibrary = parts.appInstaller.libraryId(apk);
			// The placement is decided from the library id this app wants and the one the
			// downloaded APK names.
			UpdatePlan.InstallAt at = AppInstallRules.placement(parts.builder.wantedId(), newLibrary);
			parts.log.line("update job: the app's install goes " + at
					+ " (library of the new app '" + newLibrary
					+ "', of this one '" + parts.builder.wantedId() + "')");
			plan = plan.withInstall(at);
			// True unless the install comes last with nothing after it; this picks the "then" or
			// "last" text shown while waiting to leave.
			moreAfterInstall = at != UpdatePlan.InstallAt.LAST || plan.stepsAfterInstall();
		}

		void installApp(UpdatePlan.Step step) throws UpdateException {
			File apk = new File(paths.downloads, parts.editions.app().apk);
			// The plan's resume note, when there is one, is written before the install starts and
			// deleted again if it fails.
			Resume resume = plan.resumeNote();
			if (resume != null) {
				writeText(paths.resumeFile, resume.toJson());
			}
			final Text leave = new Text(moreAfterInstall
					? "hf_state_job_leave_app_then" : "hf_state_job_leave_app_last");
			try {
				parts.appInstaller.install(apk, control, new AppInstaller.Waiting() {
					@Override
					public void needsConfirmation() {
						publishStep(0, new Text("hf_state_job_confirm_install"));
					}

					@Override
					public void waitingToLeave() {
						publishStep(0, leave);
					}

					@Override
					public void installing() {
						publishStep(0.5, new Text("hf_state_job_installing_app"));
					}
				});
			} catch (UpdateException e) {
				delete(paths.resumeFile);
				// A self-refused install with a note leaves the APK and the note for the player's
				// button; the failure is still thrown.
				if (e.failure == UpdateFailure.SELF_REFUSED && resume != null) {
					keepForTheButton(resume);
				}
				throw e;
			}
			// Forced, with the permille held where it was and the step shown as done.
			publish(JobProgress.Phase.RESTARTING, lastPermille,
					new Text("hf_state_job_restarting"), 0, step.kind, index + 1, plan.stepCount(), true);
		}

		// Leaves the app's install to the player's button, with the APK and the note kept.
		void keepForTheButton(Resume resume) {
			// A failure to keep the note is only logged, and the caller still throws the install's
			// failure.
			try {
				ByHandInstall.remember(paths.places, resume);
				parts.log.line("update job: the install of the app is left to the player's button"
						+ " (APK kept, note kept)");
			} catch (IOException e) {
				parts.log.line("update job: the note for the install button could not be kept: " + e);
			}
		}

		// --- Downloads ---

		File download(UpdatePlan.Step step, final Text label, final double start, final double span)
				throws UpdateException {
			// The downloader's 0..1 fraction maps to start + span × value; with start 0 and span 1
			// it passes through unchanged.
			return parts.downloader.download(step.asset, paths.downloads, new Fraction() {
				@Override
				public void fraction(double value) {
					publishStep(start + span * value, label);
				}
			}, control);
		}

		// --- Apply ---

		void applyStep(Editions.Edition edition, ReleaseRules.Release release,
				UpdatePlan.Input input, File set, File variant, File shared, final Text label)
				throws UpdateException {
			// Both the downloaded set and the release are needed to apply and to build the record.
			if (set == null || release == null) {
				throw new UpdateException(UpdateFailure.UNEXPECTED, "apply without a set");
			}
			ModApplier.Applied applied;
			try {
				applied = parts.applier.apply(paths, set, variant, shared, plan.withXx, control, new Fraction() {
					@Override
					public void fraction(double value) {
						publishStep(value, label);
					}
				});
				if (applied == null) {
					throw new UpdateException(UpdateFailure.APPLY_FAILED, "no result");
				}
			} catch (UpdateException e) {
				// The staging tree is cleared on either kind of failure before the error leaves.
				deleteTree(paths.staging);
				throw e;
			} catch (RuntimeException e) {
				// Any other failure clears the staging tree and becomes a named one.
				deleteTree(paths.staging);
				throw new UpdateException(UpdateFailure.APPLY_FAILED, e.getClass().getSimpleName(), e);
			}
			// The record's set key is built from "usa" and the XX flag, and its checksum comes
			// from that release asset.
			String setKey = edition.setName("usa", plan.withXx);
			ReleaseRules.Asset asset = release.asset(setKey);
			// An existing record is updated; otherwise a fresh one is made for this edition.
			installed = installed != null
					? installed.applied(release.tag, setKey, asset.sha256, plan.withXx, applied.codeSha256, applied.modCodeSha256, plan.variant)
					: Installed.fresh(edition.id, release.tag, setKey, asset.sha256, plan.withXx, applied.codeSha256, applied.modCodeSha256, plan.variant);
			// The record is written before the downloads are deleted.
			writeText(paths.installedFile, installed.toJson());
			parts.log.line("update job: applied " + release.tag
					+ (plan.withXx ? " with MH XX" : "") + (!plan.variant.isEmpty() ? ", variant " + plan.variant : ""));
			deleteTree(paths.staging);
			delete(set);
			if (variant != null) {
				delete(variant);
			}
			if (shared != null) {
				delete(shared);
			}
		}

		// --- Build ---

		Installed installed;

		/**
		 * With no record, a build is always needed.
		 */
		boolean buildNeeded() {
			return installed == null
					|| UpdatePlan.buildStillNeeded(installed, parts.builder.state(), parts.builder.wantedId());
		}

		void buildStep(final Text label) throws UpdateException {
			Installed current = installed;
			if (current == null) {
				throw new UpdateException(UpdateFailure.BUILD_FAILED, "nothing installed");
			}
			// The mod code must still match the record, and its hash at build time is stored with
			// the library.
			String codeAtBuild = modCodeChecked(paths.modDir, current);
			// On battery the build refuses below the tuning's minimum charge.
			conditionsChecked(parts.conditions, parts.tuning);
			LibraryBuilder.Built built = parts.builder.build(paths, control, new Fraction() {
				@Override
				public void fraction(double value) {
					publishStep(value, label);
				}

				@Override
				public void msLeft(long ms) {
					// Volatile, so the estimate written by the builder's callback is visible to
					// publishStep.
					stepMsLeft = ms;
				}
			});
			// Reset so that later steps' estimates do not use a stale value.
			stepMsLeft = -1;
			if (built == null) {
				throw new UpdateException(UpdateFailure.BUILD_FAILED, "no library");
			}
			installed = current.withLibrary(built.toolsId, codeAtBuild, built.file, built.objectsKey, built.fullBuildSeconds);
			writeText(paths.installedFile, installed.toJson());
			parts.log.line("update job: library built by " + built.toolsId);
		}

		// --- Done, stopped ---

		void done() {
			// Clears every trace of the job (resume file, job file, button note), then publishes
			// DONE at 1000, forced.
			delete(paths.resumeFile);
			delete(paths.jobFile);
			ByHandInstall.forget(paths.places);
			publish(JobProgress.Phase.DONE, 1000, new Text("hf_state_job_done"), 0, null, 0, 0, true);
		}

		void stopped(UpdateException e) {
			parts.log.line("update job: stopped, " + e.getMessage());
			boolean cancelled = e.cancelled();
			// The step at the index when it is in range, otherwise no kind.
			UpdatePlan.StepKind kind = plan != null && index < plan.steps().size()
					? plan.steps().get(index).kind : null;
			JobProgress.Phase phase = cancelled ? JobProgress.Phase.CANCELLED : JobProgress.Phase.FAILED;
			// The permille stays where the job stopped.
			Text state = new Text(cancelled ? "hf_state_job_cancelled" : "hf_state_job_failed");
			// Built and sent directly, skipping the time limit, with the reason and advice taken
			// from the failure.
			last = new JobProgress(phase, Math.max(lastPermille, 0), state, 0,
					kind, plan != null ? index + 1 : 0, plan != null ? plan.stepCount() : 0,
					e.reason, e.advice);
			listener.progress(last);
		}

		// --- Progress ---

		long downloadMs(long bytes) {
			// Bytes to milliseconds at the tuning's rate: 1,048,576 bytes at 512 KiB/s gives
			// 1,048,576 × 1000 / 524,288 = 2000 ms.
			return bytes * 1000 / (parts.tuning.downloadKibPerSecond * 1024L);
		}

		void publishStep(double done, Text label) {
			// Permille never goes back: if lastPermille is 400 and the plan gives 390, 400 is
			// sent.
			int permille = Math.max(plan.permille(index, done), lastPermille);
			// A new state is published at once, past the time limit.
			boolean changed = !label.equals(lastState);
			// Nothing goes out when both the label and the permille are unchanged; a new label or
			// a finished step forces the publish.
			if (changed || permille != lastPermille) {
				publish(JobProgress.Phase.RUNNING, permille, label,
						plan.remainingMs(index, done, stepMsLeft),
						plan.steps().get(index).kind, index + 1, plan.stepCount(), changed || done >= 1);
			}
		}

		void publish(JobProgress.Phase phase, int permille, Text state, long remainingMs,
				UpdatePlan.StepKind kind, int stepIndex, int stepCount, boolean force) {
			long now = System.currentTimeMillis();
			// A dropped publish does not update lastPermille or lastState, so the next publishStep
			// call tries again.
			if (!force && now - lastTime < PUBLISH_EVERY_MS) {
				return;
			}
			lastTime = now;
			lastPermille = permille;
			lastState = state;
			last = new JobProgress(phase, permille, state, remainingMs,
					kind, stepIndex, stepCount, null, null);
			listener.progress(last);
		}
	}

	/**
	 * The mod code's hash, checked against the one the record names; a
	 * missing or changed code refuses.
	 */
	static String modCodeChecked(File modDir, Installed current) throws UpdateException {
		String code;
		try {
			// A read error and a changed hash both count as a changed mod.
			code = ModCode.digest(modDir);
		} catch (IOException e) {
			throw new UpdateException(UpdateFailure.MOD_CHANGED, e.getClass().getSimpleName(), e);
		}
		if (code == null || !code.equals(current.modCodeSha256)) {
			throw new UpdateException(UpdateFailure.MOD_CHANGED,
					code == null ? "no mod code" : "mod code changed");
		}
		return code;
	}

	// A build on battery needs the tuning's minimum charge; an unknown level does not refuse.
	static void conditionsChecked(Conditions conditions, Tuning tuning) throws UpdateException {
		int percent = conditions.batteryPercent();
		// With a minimum of 30, 25% not charging refuses; charging, or an unknown level of -1,
		// passes.
		if (percent >= 0 && !conditions.charging() && percent < tuning.minBatteryPercent) {
			throw new UpdateException(UpdateFailure.BUILD_BATTERY, "battery " + percent);
		}
	}

	// --- File steps that fail as named failures ---

	static void writeText(File file, String text) throws UpdateException {
		try {
			// An IOException becomes CANNOT_WRITE, named after the file.
			Records.write(file, text);
		} catch (IOException e) {
			throw new UpdateException(UpdateFailure.CANNOT_WRITE, file.getName(), e);
		}
	}

	static void delete(File file) {
		// A missing file is skipped; one that cannot be deleted is marked for deletion at exit.
		// This method never throws.
		if (file.exists() && !file.delete()) {
			file.deleteOnExit();
		}
	}

	static void deleteTree(File dir) {
		// listFiles is null for a plain file, so that file is deleted directly; children go first
		// so each directory is empty when it is deleted.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		delete(dir);
	}
}
