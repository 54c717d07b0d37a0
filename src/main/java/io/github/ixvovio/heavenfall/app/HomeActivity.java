package io.github.ixvovio.heavenfall.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenterix.port.HeavenfallBridge;
import com.fenterix.port.HeavenfallScreens;
import com.fenterix.port.R;

import io.github.ixvovio.heavenfall.AutoLeave;
import io.github.ixvovio.heavenfall.AutoPlay;
import io.github.ixvovio.heavenfall.AutoResume;
import io.github.ixvovio.heavenfall.CleanerTip;
import io.github.ixvovio.heavenfall.GameOpen;
import io.github.ixvovio.heavenfall.HomeModel;
import io.github.ixvovio.heavenfall.HomePresenter;
import io.github.ixvovio.heavenfall.HomeRequest;
import io.github.ixvovio.heavenfall.JobProgress;
import io.github.ixvovio.heavenfall.PadDevices;
import io.github.ixvovio.heavenfall.PhoneFacts;
import io.github.ixvovio.heavenfall.ScreenTexts;
import io.github.ixvovio.heavenfall.Skipped;
import io.github.ixvovio.heavenfall.StartChoice;
import io.github.ixvovio.heavenfall.Text;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

/**
 * The home screen: state and job progress on the left, the action buttons
 * on the right. What is shown comes from {@link HomePresenter}.
 */
public final class HomeActivity extends ScreenActivity implements UpdateService.Observer {

  /** The guided setup opens itself once per process, at most. */
  private static boolean assistantOffered;

  private final HomeModel.Input input = new HomeModel.Input();

  private PhoneFacts facts = new PhoneFacts();
  private HomeModel.Output output;
  private HomePresenter.Screen screen;

  private TextView title, versions, state, padLine, failureReason, failureAdvice, jobStep, jobTime, jobHint, jobTip;
  private LinearLayout blocks, notes, cost, jobBox;
  private BarView bar;
  private Button main, play, skip, discard, cancel, options, shareLog, more;
  private ConnectedPads.Watch padWatch;

  private String language;
  private boolean destroyed;
  private boolean resumed;
  private boolean checked;
  /** Facts have been read from the phone; until then nothing is computed. */
  private boolean loaded;
  /** Cancel was tapped and the job has not reported its end yet. */
  private boolean cancelling;
  /** This screen already resumed the job on its own once. */
  private boolean autoResumeTried;
  /** The running job was resumed on its own, not started by the user. */
  private static boolean resumedByItself;
  /** The cleaner tip was shown during the current job. */
  private boolean tipSeen;
  /** The launch asked to start the game once the screen is ready. */
  private boolean autoPlay;
  /** A delayed trip to the launcher home is pending. */
  private boolean leaving;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    language = LanguageSetting.get(this);
    // The flag is read and consumed here, once per launch intent.
    autoPlay = AutoPlay.consume(
        getFilesDir(), getIntent().getStringExtra(HeavenfallBridge.EXTRA_AUTO_PLAY),
        System.currentTimeMillis());
    // recreate() keeps the same intent, so without this removal a language change would start the
    // game a second time.
    getIntent().removeExtra(HeavenfallBridge.EXTRA_AUTO_PLAY);
    // Decided once per screen; onProgress can only switch it off afterwards.
    input.cleanerTip = CleanerTip.due(
        Config.tuning(this).keepAlive, KeepAliveState.tipShown(this),
        Build.MANUFACTURER, Build.BRAND);
    build();
    render();
  }

  private HomeModel model() {
    return new HomeModel(Config.tuning(this), Config.buildNeeds(this));
  }

  private void build() {
    LinearLayout root = column();
    int gap = dp(14);
    root.setPadding(gap * 2, gap, gap * 2, gap);

    LinearLayout head = new LinearLayout(this);
    head.setGravity(Gravity.CENTER_VERTICAL);
    title = title(Config.editions(this).first().name);
    title.setId(R.id.hf_title);
    head.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
    versions = text("", 12, HeavenfallScreens.CREAM, false);
    versions.setId(R.id.hf_versions);
    head.addView(versions);
    root.addView(head);

    LinearLayout body = new LinearLayout(this);
    body.setPadding(0, dp(8), 0, 0);

    LinearLayout left = column();
    state = text("", 17, HeavenfallScreens.CREAM, true);
    state.setId(R.id.hf_state); left.addView(state);
    padLine = text("", 13, HeavenfallScreens.GOLD, false);
    padLine.setId(R.id.hf_pad_line); left.addView(padLine, wide(MATCH_PARENT, 2));
    failureReason = text("", 15, HeavenfallScreens.ALERT, true);
    failureReason.setId(R.id.hf_failure_reason);
    failureAdvice = text("", 14, HeavenfallScreens.CREAM, false);
    failureAdvice.setId(R.id.hf_failure_advice);
    left.addView(failureReason, wide(MATCH_PARENT, 10)); left.addView(failureAdvice, wide(MATCH_PARENT, 2));
    shareLog = button("", false);
    // Taps before the first render, or on a button without a spec, become NONE, which tap()
    // ignores.
    shareLog.setOnClickListener(v -> tap(screen != null && screen.shareLog != null
        ? screen.shareLog.press() : HomePresenter.Command.NONE));
    LinearLayout.LayoutParams shareGap = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    shareGap.topMargin = dp(6);
    left.addView(shareLog, shareGap);

    blocks = column(); blocks.setId(R.id.hf_blocks); left.addView(blocks, wide(MATCH_PARENT, 8));
    notes = column(); notes.setId(R.id.hf_notes); left.addView(notes, wide(MATCH_PARENT, 8));
    cost = column(); cost.setId(R.id.hf_cost); left.addView(cost, wide(MATCH_PARENT, 8));

    jobBox = column();
    jobStep = text("", 15, HeavenfallScreens.GOLD, true); jobStep.setId(R.id.hf_job_step);
    jobBox.addView(jobStep);
    bar = new BarView(this); bar.setId(R.id.hf_bar); jobBox.addView(bar, wide(22, 8));
    jobTime = text("", 14, HeavenfallScreens.CREAM, false); jobTime.setId(R.id.hf_job_time);
    jobBox.addView(jobTime, wide(MATCH_PARENT, 6));
    jobHint = text("", 13, HeavenfallScreens.CREAM, false); jobHint.setId(R.id.hf_job_hint);
    jobBox.addView(jobHint, wide(MATCH_PARENT, 8));
    jobTip = text("", 13, HeavenfallScreens.GOLD, false); jobTip.setId(R.id.hf_job_tip);
    jobBox.addView(jobTip, wide(MATCH_PARENT, 6));
    left.addView(jobBox, wide(MATCH_PARENT, 12));

    ScrollView block = new ScrollView(this);
    block.addView(left);
    body.addView(block, weight(3f));

    LinearLayout right = column();
    right.setGravity(Gravity.CENTER_VERTICAL);
    right.setPadding(dp(18), 0, 0, 0);

    main = button("", true); main.setId(R.id.hf_main);
    main.setTextSize(18f);
    main.setOnClickListener(v -> tap(screen != null && screen.main != null
        ? screen.main.press() : HomePresenter.Command.NONE));
    main.setMinHeight(dp(64));
    right.addView(main, wide(MATCH_PARENT, 0));

    play = button("", false); play.setId(R.id.hf_play);
    play.setOnClickListener(v -> tap(screen != null && screen.play != null
        ? screen.play.press() : HomePresenter.Command.NONE));
    right.addView(play, wide(MATCH_PARENT, 8));

    skip = button("", false); skip.setId(R.id.hf_skip);
    skip.setOnClickListener(v -> tap(screen != null && screen.skip != null
        ? screen.skip.press() : HomePresenter.Command.NONE));
    right.addView(skip, wide(MATCH_PARENT, 8));

    discard = button("", false); discard.setId(R.id.hf_discard);
    discard.setOnClickListener(v -> tap(screen != null && screen.discard != null
        ? screen.discard.press() : HomePresenter.Command.NONE));
    right.addView(discard, wide(MATCH_PARENT, 8));

    cancel = button("", false); cancel.setId(R.id.hf_cancel);
    cancel.setOnClickListener(v -> tap(screen != null && screen.cancel != null
        ? screen.cancel.press() : HomePresenter.Command.NONE));
    right.addView(cancel, wide(MATCH_PARENT, 8));

    options = button("", false); options.setId(R.id.hf_options);
    options.setOnClickListener(v -> tap(screen != null && screen.options != null
        ? screen.options.press() : HomePresenter.Command.NONE));
    right.addView(options, wide(MATCH_PARENT, 8));

    more = button("", false); more.setId(R.id.hf_more);
    // More always opens its page and ignores the presenter's command; the presenter only sets its
    // label and state.
    more.setOnClickListener(v -> tap(HomePresenter.Command.OPEN_MORE));
    right.addView(more, wide(MATCH_PARENT, 8));

    body.addView(right, weight(2f));
    root.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

    showPage(root);
    main.requestFocus();
  }

  @Override protected void onStart() {
    super.onStart();
    UpdateService.observe(this);
    padWatch = new ConnectedPads.Watch(this, this::showPads);
    showPads();
  }

  @Override protected void onResume() {
    super.onResume();
    // Checked before anything else, so nothing is computed or opened in the old language.
    if (!language.equals(LanguageSetting.get(this))) {
      // The language setting changed while away; rebuild the screen in it.
      recreate();
      return;
    }
    resumed = true;
    Actions.backFromTheInstaller(facts.appVersion);
    refresh();
    openRequest();
    // The recheck request is taken on every resume. The check runs on the first resume or on
    // request. A true return recomputes at once; later results arrive through the callback.
    boolean recheck = UpdateChecker.takeRecheck();
    if (!checked || recheck) {
      checked = true;
      if (UpdateChecker.check(this, input, this::recompute, recheck)) recompute();
    }
  }

  @Override protected void onPause() {
    // Cleared before super.onPause, so work finishing during the pause no longer counts Home as in
    // front.
    resumed = false;
    super.onPause();
  }

  @Override protected void onStop() {
    if (padWatch != null) padWatch.stop();
    UpdateService.unobserve(this);
    super.onStop();
  }

  @Override protected void onDestroy() {
    destroyed = true;
    super.onDestroy();
  }

  /** Read the facts off the phone, then recompute the screen. */
  private void refresh() {
    PhoneReader.readAsync(this, read -> {
      // A read can finish after the screen is gone; its result is dropped.
      if (destroyed) return;
      facts = read;
      loaded = true;
      recompute();
    });
  }

  private void recompute() {
    // Until the first read, facts are only defaults and nothing is computed.
    if (!loaded) return;
    facts.applyTo(input);
    // A running service overrides whatever job state the phone facts gave.
    if (UpdateService.running()) input.job = HomeModel.Job.RUNNING;
    output = model().compute(input);
    // Set after compute, so it affects this render and the next compute, not the output just made.
    input.autoResumed = resumedByItself && UpdateService.running();
    // Must follow compute, since the decision reads output.action.
    AutoResume.Decision resume = autoResumeDecision();
    input.resumeHeld = resume.held;
    offerAssistant();
    if (resumed && UpdateService.running()) Actions.askNotifications(this);
    render();
    leaveForTheInstall();
    // Fires only while Home is in front; otherwise the request waits for a later recompute. It is
    // cleared before starting, so it fires at most once.
    if (autoPlay && resumed) {
      autoPlay = false;
      if (AutoPlay.start(true, output)) Actions.play(this, facts);
    }
    // Runs last because it may recompute itself. autoResumeTried is set first, so that nested
    // recompute cannot resume again.
    if (resume.go && resumed && !autoResumeTried) goOnByItself();
  }

  @Override public void onProgress(JobProgress p) {
    // Any end phase clears the cancel and auto-resume marks. The tip is stored as done only if it
    // was shown. A full re-read follows, because the installed state may have changed.
    if (p.phase == JobProgress.Phase.DONE || p.phase == JobProgress.Phase.FAILED
        || p.phase == JobProgress.Phase.CANCELLED) {
      cancelling = false;
      resumedByItself = false;
      if (tipSeen) KeepAliveState.tipDone(this);
      // A tip seen during this job is not offered again for the rest of this screen.
      input.cleanerTip = input.cleanerTip && !tipSeen;
      refresh();
      return;
    }
    recompute();
  }

  /**
   * When {@link AutoLeave} says so, goes to the launcher home after a short
   * wait, checking again before leaving.
   */
  private void leaveForTheInstall() {
    // Only one delayed leave is pending at a time.
    if (leaving) return;
    if (!AutoLeave.now(UpdateService.progress(), resumed, GameOpen.isOpen())) return;
    leaving = true;
    main.postDelayed(() -> {
      leaving = false;
      if (destroyed) return;
      // Asked again after the wait, because the user may have come back or the game may have
      // opened meanwhile.
      if (!AutoLeave.now(UpdateService.progress(), resumed, GameOpen.isOpen())) return;
      startActivity(new Intent(Intent.ACTION_MAIN)
          .addCategory(Intent.CATEGORY_HOME)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }, Config.tuning(this).appLeaveShowSeconds * 1000L);
  }

  /**
   * Whether the job should be resumed without a tap. Nothing is resumed
   * while a job runs or while installs still need to be allowed.
   */
  private AutoResume.Decision autoResumeDecision() {
    // When nothing may resume, decide still runs, but with neutral inputs, so the result always
    // comes from AutoResume.
    if (UpdateService.running() || HomePresenter.asksToAllowInstalls(input, SelfUpdate.canInstall(this))) {
      return AutoResume.decide(HomeModel.Action.NONE, false, AutoResume.Stop.NONE, 0, 0,
          Collections.emptyList());
    }
    return AutoResume.decide(output.action, input.gameOpen, facts.buildStop,
        KeepAliveState.autoResumes(this), Config.tuning(this).keepAlive.autoResumeMax,
        model().buildStops(input));
  }

  /**
   * Resume the job on the user's behalf, once per screen. A refused resume
   * re-reads the phone and shows the normal screen.
   */
  private void goOnByItself() {
    // Set before anything else, so a failed or re-entrant resume is never retried by this screen.
    autoResumeTried = true;
    // Counted and committed before the resume call, so a resume that never returns still counts
    // towards autoResumeMax.
    KeepAliveState.countAutoResume(this);
    if (UpdateService.resume(this)) {
      resumedByItself = true;
      recompute();
    } else {
      refresh();
    }
  }

  /**
   * A request left for Home to open a page under More. It is deleted once
   * read; a request that cannot be deleted is not followed.
   */
  private void openRequest() {
    File file = HeavenfallScreens.homeRequestFile(this);
    if (!file.isFile()) return;
    HomeRequest.Kind kind = HomeRequest.read(
        HeavenfallScreens.readText(file), System.currentTimeMillis(),
        Config.tuning(this).homeRequestFreshSeconds * 1000L);
    // Deleted before acting, so a request is followed at most once. If it cannot be deleted, it
    // would be read again on every resume, so it is ignored.
    if (!file.delete()) return;
    // A null kind covers requests that are stale or unreadable; the file is still gone.
    if (kind == null) return;
    startActivity(new Intent(this, MoreActivity.class)
        .putExtra("io.github.ixvovio.heavenfall.MORE_REQUEST", kind.name()));
  }

  /** Nothing installed yet: open the guided setup once, while Home is in front. */
  private void offerAssistant() {
    // assistantOffered is static, so the setup opens once per process even across recreated
    // screens.
    if (!resumed || assistantOffered || output == null) return;
    if (output.action != HomeModel.Action.SET_UP || input.installed != null) return;
    assistantOffered = true;
    startActivity(new Intent(this, AssistantActivity.class));
  }

  private void showPads() {
    Text line = PadDevices.homeLine(ConnectedPads.names());
    padLine.setText(line == null ? "" : str(line));
    padLine.setVisibility(line == null ? View.GONE : View.VISIBLE);
  }

  // ---- rendering ---------------------------------------------------------

  private void render() {
    // Without output there is no screen: only "checking" shows, and More stays visible but
    // disabled.
    screen = output == null ? null
        : HomePresenter.present(output, input, UpdateService.progress(), SelfUpdate.canInstall(this), cancelling);
    if (screen == null) {
      state.setText(str(new Text("hf_state_checking")));
      versions.setText("");
      failureReason.setVisibility(View.GONE);
      failureAdvice.setVisibility(View.GONE);
      blocks.removeAllViews(); notes.removeAllViews(); jobBox.setVisibility(View.GONE);
      for (Button b : new Button[] {main, play, discard, cancel, skip, options, shareLog}) b.setVisibility(View.GONE);
      cost.removeAllViews();
      more.setText(str(new Text("hf_btn_more")));
      more.setEnabled(false);
      return;
    }

    versions.setText(str(screen.versions));
    state.setText(str(screen.state));

    if (screen.failure != null) {
      failureReason.setText(str(screen.failure.reason));
      failureAdvice.setText(str(screen.failure.advice));
      failureReason.setVisibility(View.VISIBLE); failureAdvice.setVisibility(View.VISIBLE);
    } else {
      failureReason.setVisibility(View.GONE); failureAdvice.setVisibility(View.GONE);
    }

    blocks.removeAllViews();
    for (HomeModel.Block b : screen.blocks) {
      // A block whose reason equals the headline state shows only its advice, so the reason is not
      // shown twice.
      if (!b.reason.equals(screen.state)) {
        TextView reason = text(str(b.reason), 15, HeavenfallScreens.ALERT, true);
        blocks.addView(reason, wide(MATCH_PARENT, 4));
      }
      TextView advice = text(str(b.advice), 14, HeavenfallScreens.CREAM, false);
      blocks.addView(advice, wide(MATCH_PARENT, 2));
    }

    notes.removeAllViews();
    for (Text note : screen.notes) {
      notes.addView(text(str(note), 13, HeavenfallScreens.CREAM, false), wide(MATCH_PARENT, 2));
    }
    cost.removeAllViews();
    for (Text c : screen.cost) {
      cost.addView(text(str(c), 14, HeavenfallScreens.CREAM, false), wide(MATCH_PARENT, 2));
    }
    // Skip reasons are placed after the cost lines in the same column.
    for (Text why : screen.skipReasons) {
      TextView seen = text(str(why), 14, HeavenfallScreens.GOLD, true);
      cost.addView(seen, wide(MATCH_PARENT, 6));
    }

    if (screen.bar != null) {
      jobBox.setVisibility(View.VISIBLE);
      jobStep.setText(str(screen.bar.step));
      bar.setPermille(screen.bar.permille);
      StringBuilder line = new StringBuilder();
      if (screen.bar.counter != null) line.append(str(screen.bar.counter));
      if (screen.bar.timeLeft != null) {
        // The separator appears only between two parts; with no counter the time stands alone.
        line.append(line.length() > 0 ? "  \u00b7  " : "").append(str(screen.bar.timeLeft));
      }
      jobTime.setText(line);
      jobHint.setText(screen.hint == null ? "" : str(screen.hint));
      jobTip.setText(screen.tip == null ? "" : str(screen.tip));
      jobTip.setVisibility(screen.tip == null ? View.GONE : View.VISIBLE);
      // Sticky until the job ends; onProgress uses it to store the tip as done.
      tipSeen |= screen.tip != null;
    } else {
      jobBox.setVisibility(View.GONE);
    }

    show(main, screen.main);
    show(play, screen.play);
    show(skip, screen.skip);
    show(discard, screen.discard);
    show(cancel, screen.cancel);
    show(options, screen.options);
    show(shareLog, screen.shareLog);
    more.setVisibility(View.VISIBLE);
    apply(more, screen.more);

    // Set or cleared on every render, so the flag follows the presenter and never lingers.
    if (screen.keepScreenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Keeps pad focus on a usable button after visibilities change.
    focusFirstUsable(main, play, discard, cancel, more);
  }

  private void show(Button b, HomePresenter.Button spec) {
    if (spec == null) { b.setVisibility(View.GONE); return; }
    b.setVisibility(View.VISIBLE);
    apply(b, spec);
  }

  private void tap(HomePresenter.Command command) {
    switch (command) {
      case OPEN_ASSISTANT:
        startActivity(new Intent(this, AssistantActivity.class));
        break;
      case ASK_ALLOW_INSTALLS:
        Actions.askAllowInstalls(this);
        break;
      case START_JOB:
        if (output == null) break;
        // Chosen at tap time, so the job starts with the action that was shown, even if output
        // changes during the battery question.
        StartChoice choice = StartChoice.forAction(output.action, input);
        Actions.askBatteryThen(this, output.includesBuild, () -> {
          boolean started = Actions.start(this, facts, choice);
          if (started) recompute();
          return started;
        });
        break;
      case RESUME_JOB:
        Actions.askBatteryThen(this, true, () -> {
          // This local shadows the field of the same name; the field is not touched here.
          boolean resumed = UpdateService.resume(this);
          if (resumed) recompute(); else refresh();
          return resumed;
        });
        break;
      case DISCARD_JOB:
        Actions.askDiscard(this, () -> {
          // Discarding runs off the UI thread; the screen is re-read afterwards.
          Context app = getApplicationContext();
          new Thread(() -> {
            boolean discarded = UpdateService.discard(app);
            runOnUiThread(() -> {
              if (isFinishing() || isDestroyed()) return;
              if (!discarded) {
                Toast.makeText(this, str(ScreenTexts.DISCARD_FAILED), Toast.LENGTH_LONG).show();
              }
              refresh();
            });
          }, "heavenfall-discard").start();
        });
        break;
      case PLAY:
        Actions.play(this, facts);
        break;
      case INSTALL_BY_HAND:
        Actions.installByHand(this, facts.appVersion);
        break;
      case OPEN_OPTIONS:
        Actions.options(this);
        break;
      case SHARE_LOG:
        startActivity(HeavenfallScreens.logShareIntent(this));
        break;
      case SKIP_UPDATE:
        if (output != null && output.skipRecord != null) {
          try {
            Skipped.write(Locations.skippedFile(this), output.skipRecord);
          } catch (IOException e) {
            // No refresh on failure, so the skip offer stays visible.
            break;                        // not written: the screen stays as it was
          }
          refresh();
        }
        break;
      case OPEN_MORE:
        startActivity(new Intent(this, MoreActivity.class));
        break;
      case CANCEL_JOB:
        // Set before cancel() and rendered at once. It stays set until onProgress reports an end
        // phase.
        cancelling = true;
        UpdateService.cancel(this);
        render();
        break;
      default: break;
    }
  }

  /** Home is as far back as there is. */
  @Override boolean onPadBack() { return true; }
}
