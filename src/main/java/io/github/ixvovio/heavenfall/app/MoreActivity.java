/*
 * Builds the More hub. A fixed title and a Back footer frame a scrollable row of columns, one per
 * MorePresenter group, each holding buttons for that group's rows. Every onResume loads a Snapshot
 * asynchronously, re-renders from it, then runs once any row named by EXTRA_REQUEST. A pressed row
 * yields a Command that run maps to one of these: another screen, a confirmation dialog, a
 * language switch or an update recheck. Reinstall and rebuild pass through confirm and then start,
 * which may first ask permission to install apps and go through a battery prompt.
 */
package io.github.ixvovio.heavenfall.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenterix.port.HeavenfallScreens;
import com.fenterix.port.R;

import io.github.ixvovio.heavenfall.HomeModel;
import io.github.ixvovio.heavenfall.HomePresenter;
import io.github.ixvovio.heavenfall.HomeRequest;
import io.github.ixvovio.heavenfall.Languages;
import io.github.ixvovio.heavenfall.MorePresenter;
import io.github.ixvovio.heavenfall.ScreenTexts;
import io.github.ixvovio.heavenfall.Skipped;
import io.github.ixvovio.heavenfall.StartChoice;

import java.util.ArrayList;
import java.util.List;

/** The More hub — its rows, the actions they name, the confirmations. */
public final class MoreActivity extends ScreenActivity {

    /**
     * The name of a {@link HomeRequest.Kind} whose row this screen runs once it
     * has loaded.
     */
    static final String EXTRA_REQUEST = "io.github.ixvovio.heavenfall.MORE_REQUEST";

    /**
     * One button per row, in render order. The list is rebuilt on each render and is used to
     * restore focus by position.
     */
    private final List<Button> rowButtons = new ArrayList<>();
    private LinearLayout columns;
    private Button back;
    /**
     * Null until the first load completes; start does nothing while it is null.
     */
    private Snapshot snapshot;
    /**
     * Set in onDestroy so that a load finishing afterwards is dropped instead of touching dead
     * views.
     */
    private boolean destroyed;
    /** Null when no row was requested. */
    private String request;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        request = getIntent().getStringExtra(EXTRA_REQUEST);
        // Removing the extra stops a recreate, which keeps this intent, from replaying the
        // request.
        getIntent().removeExtra(EXTRA_REQUEST);

        // The title and the footer stand outside the scroll; only the columns scroll.
        LinearLayout page = column();
        int pad = dp(14);
        // With pad at 14dp, the sides get 28dp and the top and bottom 14dp.
        page.setPadding(pad * 2, pad, pad * 2, pad);

        TextView title = title(str(ScreenTexts.MORE_TITLE));
        title.setId(R.id.hf_title);
        page.addView(title);

        columns = new LinearLayout(this);
        columns.setId(R.id.hf_more_list);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(columns);
        // A height of 0 with weight 1 lets the scroll take only the space left between title and
        // footer, so Back stays on screen.
        page.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        back = button(str(ScreenTexts.BACK), false);
        back.setId(R.id.hf_back);
        back.setOnClickListener(v -> finish());
        LinearLayout foot = new LinearLayout(this);
        foot.setGravity(Gravity.CENTER);
        foot.addView(back, new LinearLayout.LayoutParams(dp(160), dp(48)));
        foot.setPadding(0, dp(8), 0, 0);
        page.addView(foot);

        showPage(page);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made in screens started from here, such as a
        // new save folder.
        refresh();
    }

    private void refresh() {
        Snapshot.load(this, loaded -> {
            if (destroyed) return;
            snapshot = loaded;
            render();
            // The request runs after render, so it sees the enabled states of the fresh snapshot.
            runRequest();
        });
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    private void render() {
        // The old focus position among the row buttons, or -1 when focus is on Back or elsewhere.
        int focused = rowButtons.indexOf(getCurrentFocus());
        rowButtons.clear();
        columns.removeAllViews();
        List<MorePresenter.Group> groups = MorePresenter.groups(snapshot.output);
        for (int i = 0; i < groups.size(); i++) {
            MorePresenter.Group group = groups.get(i);
            LinearLayout column = column();
            // Outer edges get no padding and inner edges 10dp each. With three groups this gives
            // 0/10, 10/10 and 10/0, so neighbouring columns sit 20dp apart.
            int lead = i == 0 ? 0 : dp(10);
            int trail = i == groups.size() - 1 ? 0 : dp(10);
            column.setPadding(lead, 0, trail, 0);
            column.addView(text(str(group.title), 15, HeavenfallScreens.GOLD, true),
                    wide(ViewGroup.LayoutParams.MATCH_PARENT, 4));
            for (MorePresenter.Row row : group.rows) {
                String label = str(row.label);
                // The language row appends the current language's label, so the row shows what a
                // press will change.
                if (row.entry == HomeModel.More.LANGUAGE) {
                    label += ": " + str(Languages.label(
                            LanguageSetting.get(this)));
                }
                Button b = button(label, false);
                b.setEnabled(row.enabled);
                b.setAlpha(row.enabled ? 1.0f : 0.5f);
                // A disabled row still shows WHY it is disabled, in words, right
                // under itself — a greyed button alone tells nothing.
                b.setOnClickListener(v -> run(row.press()));
                rowButtons.add(b);
                column.addView(b, wide(ViewGroup.LayoutParams.MATCH_PARENT, 8));
                // The reason text is added only for rows that carry one.
                if (row.unavailable != null) {
                    column.addView(text(str(row.unavailable), 12, HeavenfallScreens.CREAM,
                            false), wide(ViewGroup.LayoutParams.MATCH_PARENT, 2));
                }
            }
            // Width 0 with weight 1 gives every column an equal share of the width.
            columns.addView(column, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        List<View> wanted = new ArrayList<>();
        // The bound check matters because a new snapshot can have fewer rows than before.
        if (focused >= 0 && focused < rowButtons.size()) wanted.add(rowButtons.get(focused));
        wanted.addAll(rowButtons);
        wanted.add(back);
        focusFirstUsable(wanted.toArray(new View[0]));
    }

    /**
     * Runs the requested row once, after the rows loaded. A disabled row shows
     * why it is unavailable instead.
     */
    private void runRequest() {
        if (request == null) return;
        HomeModel.More wanted = null;
        for (HomeRequest.Kind kind : HomeRequest.Kind.values()) {
            // The loop keeps scanning after a match. A name that matches no kind leaves wanted
            // null.
            if (kind.name().equals(request)) wanted = MorePresenter.entryFor(kind);
        }
        // Spend the request either way — a destination this screen has no row
        // for must not fire later, on some unrelated visit.
        request = null;
        if (wanted == null) return;
        for (MorePresenter.Row row : MorePresenter.rows(snapshot.output)) {
            if (row.entry != wanted) continue;
            // A disabled row shows a long toast instead, formed as label, ": ", then the
            // unavailable reason.
            if (row.enabled) run(row.press());
            else Toast.makeText(this, str(row.label) + ": " + str(row.unavailable),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void run(MorePresenter.Command command) {
        switch (command) {
            case IMPORT_SAVE:
                startActivity(HeavenfallScreens.saveImportIntent(this));
                break;
            case EXPORT_SAVE:
                startActivity(HeavenfallScreens.saveExportIntent(this));
                break;
            case SAVE_FOLDER:
                startActivity(HeavenfallScreens.saveFolderIntent(this));
                break;
            case EVENT_QUESTS:
                startActivity(HeavenfallScreens.eventQuestsIntent(this));
                break;
            case CONFIRM_UNDO_IMPORT:
                HeavenfallScreens.notice(this,
                        str(MorePresenter.confirmTitle(command)),
                        str(MorePresenter.confirmText(command)),
                        new HeavenfallScreens.Choice(str(ScreenTexts.CONTINUE), true, () -> {
                            // A non-null result from undoImport is shown to the user as a long
                            // toast.
                            String failure = HeavenfallScreens.undoImport(this);
                            if (failure != null) {
                                Toast.makeText(this, failure, Toast.LENGTH_LONG).show();
                            }
                        }),
                        new HeavenfallScreens.Choice(str(ScreenTexts.CANCEL), false, null));
                break;
            case CHOOSE_FOLDER:
                // Reloading after the choice updates rows that depend on the folder.
                Actions.chooseFolder(this, this::refresh);
                break;
            case OPEN_XX:
                startActivity(new Intent(this, XxActivity.class));
                break;
            case CONFIRM_REINSTALL:
            case CONFIRM_REBUILD:
                confirm(command);
                break;
            case CHOOSE_LANGUAGE:
                // Steps to the next code in Languages.CODES. recreate then rebuilds this activity
                // so the new setting can take effect.
                LanguageSetting.set(this, LanguageSetting.next(LanguageSetting.get(this)));
                recreate();
                break;
            case OPEN_CONTROLLERS:
                Actions.openControllerOptions(this);
                break;
            case OPEN_CREDITS:
                startActivity(HeavenfallScreens.licensesIntent(this));
                break;
            case SHARE_LOG:
                startActivity(HeavenfallScreens.logShareIntent(this));
                break;
            case CHECK_UPDATES: {
                // Forget the skipped version so the check offers it again.
                Skipped.clear(Locations.skippedFile(this));
                // The recheck is handed off before finish closes the hub.
                UpdateChecker.requestRecheck();
                // The hub hands the check over and closes.
                finish();
                break;
            }
        }
    }

    /** Asks before reinstalling or rebuilding. */
    private void confirm(MorePresenter.Command command) {
        // Only Continue runs start; Cancel passes no action.
        HeavenfallScreens.notice(this,
                str(MorePresenter.confirmTitle(command)),
                str(MorePresenter.confirmText(command)),
                new HeavenfallScreens.Choice(str(ScreenTexts.CONTINUE), true,
                        () -> start(command)),
                new HeavenfallScreens.Choice(str(ScreenTexts.CANCEL), false, null));
    }

    private void start(MorePresenter.Command command) {
        Snapshot current = snapshot;
        if (current == null) return;
        // When installs must be allowed first, only the permission prompt is shown. The user has
        // to press the row again afterwards.
        if (HomePresenter.asksToAllowInstalls(current.input, SelfUpdate.canInstall(this))) {
            Actions.askAllowInstalls(this);
            return;
        }
        // Reinstall and rebuild differ only in which StartChoice is built from the snapshot's
        // input.
        StartChoice choice = command == MorePresenter.Command.CONFIRM_REINSTALL
                ? StartChoice.reinstall(snapshot.input)
                : StartChoice.rebuild(snapshot.input);
        // The callback reports whether the job started, and the hub closes only on a successful
        // start.
        Actions.askBatteryThen(this, true, () -> {
            boolean started = Actions.start(this, snapshot.facts, choice);
            if (started) finish();
            return started;
        });
    }
}
