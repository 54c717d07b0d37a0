/*
 * Draws a progress bar as a bronze rounded plate, a gold fill whose width follows a value clamped
 * to 0..1000, and an edge stroke drawn last over both; setPermille stores the value and asks for a
 * redraw.
 */
package io.github.ixvovio.heavenfall.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.fenterix.port.HeavenfallScreens;

/** A rounded progress bar, filled in permille. */
final class BarView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private int permille;

	BarView(Context context) {
		super(context);
	}

	void setPermille(int value) {
		// Integer division sets the spoken percentage, so 457 reads "45%".
		permille = Math.max(0, Math.min(1000, value));
		setContentDescription(String.valueOf(permille / 10) + "%");
		invalidate();
	}

	int permille() {
		return permille;
	}

	@Override
	protected void onDraw(Canvas c) {
		float r = HeavenfallScreens.dp(getContext(), 6);
		float s = HeavenfallScreens.dp(getContext(), 2);
		rect.set(s / 2, s / 2, getWidth() - s / 2, getHeight() - s / 2);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(HeavenfallScreens.BRONZE);
		c.drawRoundRect(rect, r, r, paint);
		// The fill leaves one stroke width free on each side: a 200 px bar with s = 4 filled to
		// 500 gives 96 px.
		float fill = (getWidth() - s * 2) * permille / 1000f;
		if (fill > 0) {
			rect.set(s, s, s + fill, getHeight() - s);
			paint.setColor(HeavenfallScreens.GOLD);
			c.drawRoundRect(rect, r / 2, r / 2, paint);
		}
		// The fill overwrote rect, so the outline's bounds are set again before it is stroked on
		// top.
		rect.set(s / 2, s / 2, getWidth() - s / 2, getHeight() - s / 2);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(s);
		paint.setColor(HeavenfallScreens.EDGE);
		c.drawRoundRect(rect, r, r, paint);
	}
}
