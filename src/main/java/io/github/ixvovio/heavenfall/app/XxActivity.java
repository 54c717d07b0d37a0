/*
 * Builds the page once, as a column of four texts and a back button. On every resume it refills
 * the texts from a freshly loaded Snapshot, which MorePresenter.xxPage turns into page text.
 */
package io.github.ixvovio.heavenfall.app;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenterix.port.HeavenfallScreens;
import com.fenterix.port.R;

import io.github.ixvovio.heavenfall.MorePresenter;
import io.github.ixvovio.heavenfall.ScreenTexts;
import io.github.ixvovio.heavenfall.Text;

/** The XX page: what XX is for, where it goes, and how the installed pair stands. */
public final class XxActivity extends ScreenActivity {

    private TextView what, where, state, advice;
    /**
     * Set in onDestroy. The Snapshot callback checks it, since a load can finish after the
     * activity is gone.
     */
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout page = column();
        page.setPadding(dp(28), dp(14), dp(28), dp(14));
        page.addView(title(str(new Text("hf_more_mh_xx"))));
        what = text("", 15, HeavenfallScreens.CREAM, false);
        what.setId(R.id.hf_xx_what);
        page.addView(what, wide(-1, 8));
        where = text("", 15, HeavenfallScreens.CREAM, false);
        where.setId(R.id.hf_xx_where);
        page.addView(where, wide(-1, 8));
        state = text("", 15, HeavenfallScreens.GOLD, true);
        state.setId(R.id.hf_xx_state);
        page.addView(state, wide(-1, 12));
        advice = text("", 15, HeavenfallScreens.CREAM, false);
        advice.setId(R.id.hf_xx_advice);
        page.addView(advice, wide(-1, 8));
        android.widget.Button back = button(str(ScreenTexts.BACK), false);
        back.setId(R.id.hf_back);
        back.setOnClickListener(v -> finish());
        page.addView(back, wide(48, 16));
        showPage(page);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading again on each resume keeps the page current when the user returns to it.
        Snapshot.load(this, loaded -> {
            if (destroyed) return;
            MorePresenter.XxPage xx = MorePresenter.xxPage(loaded.output, loaded.input);
            what.setText(str(xx.what));
            where.setText(str(xx.where));
            state.setText(str(xx.state));
            advice.setText(str(xx.advice));
            // The advice line takes no space when there is no advice.
            advice.setVisibility(xx.advice == null ? android.view.View.GONE : android.view.View.VISIBLE);
        });
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy, so any callback arriving from then on leaves the views
        // alone.
        destroyed = true;
        super.onDestroy();
    }
}
