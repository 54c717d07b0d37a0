package io.github.ixvovio.heavenfall.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenterix.port.HeavenfallScreens;

import io.github.ixvovio.heavenfall.HomePresenter;
import io.github.ixvovio.heavenfall.PadKeys;
import io.github.ixvovio.heavenfall.Text;

/** Everything the screens share: the chosen language, pad input and focus, and the building
 *  blocks of a page. */
abstract class ScreenActivity extends Activity {

    /** Apply the app's chosen language to the screen. */
    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context here makes every resource lookup on the screen use the chosen
        // language.
        super.attachBaseContext(LanguageSetting.wrap(base));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
    }

    // — Input and focus —

    /** What Back does by default: give up the screen. */
    boolean onPadBack() {
        finish();
        return true;
    }

    /** Route the pad's buttons to the focused view: a press clicks it, Back calls
     *  {@link #onPadBack}, and with nothing usable focused a press puts focus somewhere. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        PadKeys.Press press = PadKeys.press(event.getKeyCode());

        if (press == PadKeys.Press.NONE)
            return super.dispatchKeyEvent(event);

        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;

        if (press == PadKeys.Press.BACK)
            return event.getAction() == KeyEvent.ACTION_UP ? onPadBack() : true;

        View focused = getCurrentFocus();

        // A disabled focused view counts as no focus.
        if (focused == null || !focused.isEnabled()) {
            // Nothing usable is focused, so the first press moves focus into the window.
            if (down && event.getRepeatCount() == 0)
                getWindow().getDecorView().requestFocus(View.FOCUS_FORWARD);

            // Both down and up are consumed here, so this press never clicks anything.
            return true;
        }

        // Show the press on the view, since no touch is behind it.
        if (down && event.getRepeatCount() == 0)
            focused.setPressed(true);

        // One click per release, however long the key was held.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            focused.setPressed(false);
            focused.performClick();
        }

        // Every key that PadKeys maps is consumed here; only unmapped keys reach the default
        // handling.
        return true;
    }

    /** Put focus on the first usable candidate when a screen arrives, unless the current focus
     *  is to be kept. */
    final void focusFirstUsable(View... candidates) {
        View focused = getCurrentFocus();

        // Focus that PadKeys says to keep stays put, so refreshing a screen does not move it.
        if (focused != null && PadKeys.keepFocus(
                focused.getVisibility() == View.VISIBLE, focused.isEnabled())) {
            return;
        }

        boolean[] visible = new boolean[candidates.length];
        boolean[] enabled = new boolean[candidates.length];

        for (int i = 0; i < candidates.length; i++) {
            visible[i] = candidates[i].getVisibility() == View.VISIBLE;
            enabled[i] = candidates[i].isEnabled();
        }

        // A negative result means no candidate is usable, and focus is left alone.
        int chosen = PadKeys.firstFocus(visible, enabled);

        if (chosen >= 0)
            candidates[chosen].requestFocus();
    }

    // — The building boxes, defaults and all —

    final String str(Text text) {
        return Texts.resolve(this, text);
    }

    final int dp(int value) {
        return HeavenfallScreens.dp(this, value);
    }

    final TextView text(CharSequence value, int dp, int color, boolean bold) {
        return HeavenfallScreens.text(this, value, dp, color, bold);
    }

    final Button button(CharSequence label, boolean primary) {
        Button button = HeavenfallScreens.button(this, String.valueOf(label), primary);

        button.setMinHeight(dp(46));
        return button;
    }

    final void apply(Button button, HomePresenter.Button model) {
        button.setText(str(model.label));
        button.setEnabled(model.enabled);
        // Disabled buttons are drawn at half opacity as well.
        button.setAlpha(model.enabled ? 1 : 0.5f);
    }

    final LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);

        return column;
    }

    final LinearLayout.LayoutParams weight(float weight) {
        // A width of 0 lets the weights share out the row's width.
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight);
    }

    final LinearLayout.LayoutParams wide(int heightDp, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                heightDp < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : dp(heightDp));

        params.topMargin = dp(topDp);

        return params;
    }

    /** Fill the window with one page, moved in from the edges by the system bars. */
    final void showPage(View page) {
        LinearLayout root = column();
        root.setBackgroundColor(HeavenfallScreens.WINE);
        // Height 0 with weight 1 gives the page all of the root's height left inside its padding.
        root.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0,
                1));
        // Pad the page by the system window insets so nothing sits under the bars.
        root.setOnApplyWindowInsetsListener((view, window) -> {
            view.setPadding(window.getSystemWindowInsetLeft(), window.getSystemWindowInsetTop(),
                    window.getSystemWindowInsetRight(), window.getSystemWindowInsetBottom());
            // The insets are returned unconsumed, so views inside can still read them.
            return window;
        });

        setContentView(root);
    }

    /** A screen's title: large, gold, bold and centred vertically. */
    final TextView title(CharSequence value) {
        TextView title = text(value, 20, HeavenfallScreens.GOLD, true);

        title.setGravity(Gravity.CENTER_VERTICAL);
        return title;
    }
}
