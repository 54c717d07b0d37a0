package io.github.ixvovio.heavenfall.app;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenterix.port.HeavenfallScreens;
import com.fenterix.port.R;

import io.github.ixvovio.heavenfall.AssistantPresenter;
import io.github.ixvovio.heavenfall.HomeModel;
import io.github.ixvovio.heavenfall.ScreenTexts;
import io.github.ixvovio.heavenfall.Text;

/**
 * The setup assistant: the checklist on the left, the current step's name, problem,
 * advice and help on the right, and a row of buttons below (the step's action, check
 * again, leave). The list and the detail scroll on their own.
 */
public final class AssistantActivity extends ScreenActivity {
	private LinearLayout steps;
	private LinearLayout detail;
	private TextView title;
	private Button action;
	private Button again;
	private Button leave;
	private AssistantPresenter.Screen screen;
	/**
	 * Snapshot.load can answer after onDestroy; this flag stops that answer from touching the
	 * views.
	 */
	private boolean destroyed;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		build();
	}

	private void build() {
		LinearLayout column = column();
		// The sides get twice the top and bottom padding: 28 dp against 14 dp.
		column.setPadding(dp(14) * 2, dp(14), dp(14) * 2, dp(14));
		title = title("");
		title.setId(R.id.hf_title);
		column.addView(title);

		// The checklist on the left and the step beside it, weighted 4 to 6.
		LinearLayout halves = new LinearLayout(this);
		halves.setPadding(0, dp(8), 0, dp(8));
		LinearLayout listBox = column();
		listBox.setBackground(HeavenfallScreens.plate(
			this,
			HeavenfallScreens.PANEL,
			6
		));
		listBox.setPadding(dp(14), dp(10), dp(14), dp(10));
		steps = column();
		steps.setId(R.id.hf_steps);
		listBox.addView(steps);
		// With width 0 and weight 4 against the detail's 6, the list takes four tenths of the
		// width.
		halves.addView(
			listBox,
			new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 4)
		);

		detail = column();
		detail.setPadding(dp(18), 0, 0, 0);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(detail);
		halves.addView(scroll, weight(6));
		// Height 0 with weight 1 lets the halves take only the space left over, so the button row
		// below stays on screen.
		column.addView(halves, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			0,
			1
		));

		// The button row: action, check again, leave.
		LinearLayout buttonRow = new LinearLayout(this);
		buttonRow.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		action = button("", true);
		action.setId(R.id.hf_step_action);
		again = button("", false);
		again.setId(R.id.hf_check_again);
		leave = button("", false);
		leave.setId(R.id.hf_leave);
		for (Button b : new Button[] {action, again, leave}) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				0,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				1
			);
			lp.setMargins(dp(5), 0, dp(5), 0);
			buttonRow.addView(b, lp);
		}
		action.setOnClickListener(v -> doStep());
		again.setOnClickListener(v -> refresh());
		leave.setOnClickListener(v -> finish());
		column.addView(buttonRow);

		showPage(column);
		// This first render runs with no screen yet, showing only the title and the leave button.
		render();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The phone is read again on every resume, so a return from a settings or permission page
		// shows the new state.
		refresh();
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
		// Whatever the answer, reading the phone again shows it.
		refresh();
	}

	private void refresh() {
		Snapshot.load(this, snapshot -> {
			if (destroyed) {
				return;
			}
			screen = AssistantPresenter.present(snapshot.output);
			render();
		});
	}

	private void render() {
		if (screen == null) {
			// Before the first read has come back: only a title and a way out.
			title.setText(str(new Text("hf_assistant_title")));
			action.setVisibility(View.GONE);
			again.setVisibility(View.GONE);
			leave.setText(str(new Text("hf_btn_later")));
			return;
		}
		title.setText(str(screen.title));

		steps.removeAllViews();
		for (AssistantPresenter.Step step : screen.steps) {
			// A done step gets a tick; an unfinished step gets a cross if required, otherwise a
			// circle.
			String mark = step.status == HomeModel.CheckStatus.OK ? "✓  "
				: step.required ? "✗  " : "○  ";
			int color = step.status == HomeModel.CheckStatus.OK ? HeavenfallScreens.GOLD
				: step.required ? HeavenfallScreens.ALERT : HeavenfallScreens.CREAM;
			steps.addView(text(
				mark + str(step.label),
				15,
				color,
				step == screen.current
			), wide(ViewGroup.LayoutParams.MATCH_PARENT, 4));
		}

		// Detail: the current step's name, its problem and advice, and its help.
		detail.removeAllViews();
		AssistantPresenter.Step step = screen.current;
		// The done text and a current step can both show; the step name then gets 14 of top
		// margin.
		if (screen.done) {
			detail.addView(
				text(str(ScreenTexts.ASSISTANT_DONE_TEXT), 15, HeavenfallScreens.CREAM, false),
				wide(ViewGroup.LayoutParams.MATCH_PARENT, 0)
			);
		}
		if (step != null) {
			TextView stepName = text(str(step.label), 17, HeavenfallScreens.GOLD, true);
			stepName.setId(R.id.hf_step_title);
			detail.addView(
				stepName,
				wide(ViewGroup.LayoutParams.MATCH_PARENT, screen.done ? 14 : 0)
			);
			if (step.problem != null) {
				TextView reason = text(
					str(step.problem.reason),
					15,
					step.required ? HeavenfallScreens.ALERT : HeavenfallScreens.CREAM,
					true
				);
				reason.setId(R.id.hf_step_problem);
				detail.addView(reason, wide(ViewGroup.LayoutParams.MATCH_PARENT, 6));
				TextView advice = text(str(step.problem.advice), 14, HeavenfallScreens.CREAM, false);
				advice.setId(R.id.hf_step_advice);
				detail.addView(advice, wide(ViewGroup.LayoutParams.MATCH_PARENT, 2));
			}
			StringBuilder help = new StringBuilder();
			for (Text line : step.help) {
				// Help lines are separated by a blank line, with no separator before the first.
				help.append(help.length() > 0 ? "\n\n" : "").append(str(line));
			}
			if (help.length() > 0) {
				TextView helpText = text(help, 14, HeavenfallScreens.CREAM, false);
				helpText.setId(R.id.hf_step_help);
				helpText.setLineSpacing(dp(2), 1);
				detail.addView(helpText, wide(ViewGroup.LayoutParams.MATCH_PARENT, 10));
			}
		}

		// The action button shows only when the current step has an action; "check again"
		// goes once everything is done.
		boolean hasAction = step != null
			&& step.action != AssistantPresenter.Do.NONE;
		action.setVisibility(hasAction ? View.VISIBLE : View.GONE);
		if (hasAction) {
			action.setText(str(step.actionLabel));
		}
		again.setVisibility(screen.done ? View.GONE : View.VISIBLE);
		again.setText(str(screen.checkAgainLabel));
		leave.setText(str(screen.leaveLabel));
		// Focus goes to the step's action, else to leave when done, else to check again.
		(hasAction ? action : screen.done ? leave : again).requestFocus();
	}

	/** Carries out the current step's action. */
	private void doStep() {
		if (screen == null || screen.current == null) {
			return;
		}
		// Any other action, NONE included, does nothing.
		switch (screen.current.action) {
			case GIVE_ACCESS:
				HeavenfallScreens.requestAccess(this);
				break;
			case CHOOSE_FOLDER:
				// The checklist is read again after the save attempt, whether or not the folder
				// was saved.
				Actions.chooseFolder(this, this::refresh);
				break;
			default:
				break;
		}
	}
}
