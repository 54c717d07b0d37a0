/*
 * Builds the app's self-drawn views from one fixed palette. The colour constants feed plate and
 * focusPlate, which buttonBackground combines into a state list so a focused or pressed button
 * shows a thicker gold border, and button puts that background on every button. notice assembles a
 * modal dialog from these pieces, turns each Choice into a button and maps gamepad and back keys
 * onto those buttons. Sizes are given in dp or sp and converted through the context's display
 * metrics.
 */
package com.fenterix.port;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/**
 * Toolkit de vista: la paleta vinotinto y oro aplicada a las superficies que
 * la app pinta ella misma, con foco gamepad visible.
 */
final class Look {

    static final int WINE = Color.rgb(38, 18, 14);
    static final int PANEL = Color.rgb(26, 12, 9);
    static final int CREAM = Color.rgb(240, 228, 200);
    static final int GOLD = Color.rgb(226, 182, 92);
    static final int BRONZE = Color.rgb(62, 38, 22);
    static final int EDGE = Color.rgb(196, 150, 70);
    static final int ALERT = Color.rgb(255, 150, 120);
    static final int FOCUS_FILL = Color.rgb(96, 60, 30);

    private Look() {
    }

    /**
     * True when the default locale's language code is exactly "es"; regional variants such as
     * es-MX also match, because only the language is compared.
     */
    static boolean es() {
        return "es".equals(Locale.getDefault().getLanguage());
    }

    /**
     * The converted value is truncated toward zero: 18 dp at density 2.0 gives 36 px, but 1 dp at
     * density 0.75 gives 0 px.
     */
    static int dp(Context c, int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics());
    }

    static TextView text(Context c, CharSequence text, int sizeSp, int color, boolean bold) {
        TextView tv = new TextView(c);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        tv.setTextColor(color);
        if (bold) {
            tv.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return tv;
    }

    /**
     * Every plate gets the same 2 dp EDGE stroke, whatever fill colour it has.
     */
    static GradientDrawable plate(Context c, int fill, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setStroke(dp(c, 2), EDGE);
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    static GradientDrawable focusPlate(Context c, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(FOCUS_FILL);
        d.setStroke(dp(c, 4), GOLD);
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    /**
     * A StateListDrawable uses the first entry whose states match, so the empty state set must
     * stay last as the fallback; placed first, it would match every state and the focus plate
     * would never show.
     */
    static StateListDrawable buttonBackground(Context c) {
        StateListDrawable d = new StateListDrawable();
        // Focus and press share one plate, so a button reached with the gamepad looks the same as
        // one being pressed.
        d.addState(new int[]{android.R.attr.state_focused}, focusPlate(c, 6));
        d.addState(new int[]{android.R.attr.state_pressed}, focusPlate(c, 6));
        d.addState(new int[]{}, plate(c, BRONZE, 6));
        return d;
    }

    /**
     * primary only changes the text colour and weight; all buttons get the same background.
     */
    static Button button(Context c, String label, boolean primary) {
        Button b = new Button(c);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextColor(primary ? GOLD : CREAM);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        if (primary) {
            b.setTypeface(Typeface.DEFAULT_BOLD);
        }
        b.setBackground(buttonBackground(c));
        // Lets d-pad and gamepad navigation stop on the button, which is what makes the focus
        // plate appear.
        b.setFocusable(true);
        // Vertical padding is zero because the height comes from the caller's layout params, 44 or
        // 46 dp in notice.
        b.setPadding(dp(c, 18), 0, dp(c, 18), 0);
        return b;
    }

    /**
     * One dialog option: the label of its button, main to draw it gold and bold, and the action
     * run after the dialog closes; a null action only closes the dialog.
     */
    static final class Choice {
        final String label;
        final boolean main;
        final Runnable action;

        Choice(String label, boolean main, Runnable action) {
            this.label = label;
            this.main = main;
            this.action = action;
        }
    }

    /**
     * Diálogo de la casa: borde dorado, foco gamepad y botones A/B. Hasta dos
     * opciones van en fila; tres o más se apilan a todo el ancho. B, Back o
     * Escape eligen la última opción.
     */
    static Dialog notice(Activity a, String title, CharSequence body, Choice... choices) {
        // Declared final so the click and key listeners below can close it.
        final Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside touches and the default Back handling cannot close the dialog, so it only closes
        // through a choice or the key listener.
        d.setCancelable(false);

        LinearLayout panel = new LinearLayout(a);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(plate(a, WINE, 8));
        panel.setPadding(dp(a, 22), dp(a, 14), dp(a, 22), dp(a, 16));

        TextView tv = text(a, title, 18, GOLD, true);
        tv.setGravity(Gravity.CENTER);
        panel.addView(tv);

        View line = new View(a);
        line.setBackgroundColor(EDGE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 1));
        lp.setMargins(0, dp(a, 8), 0, dp(a, 10));
        panel.addView(line, lp);

        TextView msg = text(a, body, 15, CREAM, false);
        msg.setLineSpacing(dp(a, 2), 1f);
        ScrollView sv = new ScrollView(a);
        sv.addView(msg);
        // Height 0 with weight 1 gives the scrolling body whatever room the title and buttons
        // leave, so long text scrolls instead of pushing the buttons away.
        panel.addView(sv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Two choices sit side by side, sharing the width equally at 46 dp high; three or more are
        // stacked at full width, 44 dp each.
        boolean stack = choices.length > 2;
        LinearLayout row = new LinearLayout(a);
        row.setOrientation(stack ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(a, 12), 0, 0);
        Button first = null;
        for (final Choice ch : choices) {
            Button b = button(a, ch.label, ch.main);
            // The dialog is dismissed before the action runs, so anything the action opens is not
            // covered by this dialog.
            b.setOnClickListener(v -> {
                d.dismiss();
                if (ch.action != null) {
                    ch.action.run();
                }
            });
            LinearLayout.LayoutParams blp = stack
                    ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 44))
                    : new LinearLayout.LayoutParams(0, dp(a, 46), 1f);
            // In a row each button gets 5 dp on its left and right; in a stack, 3 dp above and
            // below.
            blp.setMargins(stack ? 0 : dp(a, 5), stack ? dp(a, 3) : 0,
                    stack ? 0 : dp(a, 5), stack ? dp(a, 3) : 0);
            row.addView(b, blp);
            // Remembers the first button so it can take focus once the dialog is shown.
            if (first == null) {
                first = b;
            }
        }
        panel.addView(row);

        // B, Back and Escape trigger the last choice; with no choices at all these keys are still
        // consumed, so the dialog cannot be closed by key.
        final Choice dismiss = choices.length > 0 ? choices[choices.length - 1] : null;
        d.setOnKeyListener((dg, code, e) -> {
            // A presses whichever view has focus: the first DOWN, not its repeats, shows the
            // pressed state and UP clicks, and both events are consumed. With no focused or
            // enabled view, A falls through and the listener returns false.
            if (code == KeyEvent.KEYCODE_BUTTON_A) {
                View foc = d.getCurrentFocus();
                if (foc != null && foc.isEnabled()) {
                    if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) {
                        foc.setPressed(true);
                    }
                    if (e.getAction() == KeyEvent.ACTION_UP) {
                        foc.setPressed(false);
                        foc.performClick();
                    }
                    return true;
                }
            }
            if ((code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_BUTTON_B
                    || code == KeyEvent.KEYCODE_ESCAPE)) {
                // Only UP acts, but DOWN is consumed too, so the default key handling never sees
                // these keys.
                if (e.getAction() == KeyEvent.ACTION_UP && dismiss != null) {
                    d.dismiss();
                    if (dismiss.action != null) {
                        dismiss.action.run();
                    }
                }
                return true;
            }
            return false;
        });

        d.setContentView(panel);
        Window w = d.getWindow();
        if (w != null) {
            // A transparent window background leaves only the rounded plate visible, without the
            // default dialog frame behind it.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            DisplayMetrics dm = a.getResources().getDisplayMetrics();
            // On a 1080 px wide screen at density 2.0 the width is min(1200, 993) = 993 px; on
            // wide screens it is capped at 600 dp.
            int width = Math.min(dp(a, 600), (int) (dm.widthPixels * 0.92f));
            w.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        d.show();
        // Focus is requested after show, once the buttons are in a showing window.
        if (first != null) {
            first.requestFocus();
        }
        return d;
    }

    /**
     * Una pantalla propia: columna con desplazamiento sobre vinotinto, título dorado arriba; se
     * devuelve la columna para añadirle el resto.
     */
    static LinearLayout page(Activity a, String title) {
        LinearLayout column = new LinearLayout(a);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(a, 24), dp(a, 18), dp(a, 24), dp(a, 18));
        column.addView(text(a, title, 20, GOLD, true));
        ScrollView scroll = new ScrollView(a);
        scroll.setBackgroundColor(WINE);
        scroll.setFitsSystemWindows(true);
        scroll.addView(column);
        a.setContentView(scroll);
        return column;
    }

    /**
     * Una pantalla de una tarea: qué hace, una línea de estado, su botón y Volver; devuelve la
     * línea de estado.
     */
    static TextView task(Activity a, String title, String intro, String action, View.OnClickListener act) {
        LinearLayout page = page(a, title);
        page.addView(text(a, intro, 15, CREAM, false));
        TextView status = text(a, "", 15, GOLD, false);
        page.addView(status);
        add(page, action, true, act);
        add(page, es() ? "Volver" : "Back", false, v -> a.finish());
        return status;
    }

    /** Shows the problem in the alert colour, or else what was done. */
    static void say(TextView status, String problem, String done) {
        status.setTextColor(problem == null ? GOLD : ALERT);
        status.setText(problem == null ? done : problem);
    }

    /** A button of a page, the full width, with its action. */
    static Button add(LinearLayout page, String label, boolean primary, View.OnClickListener action) {
        Context c = page.getContext();
        Button b = button(c, label, primary);
        b.setOnClickListener(action);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 46));
        lp.topMargin = dp(c, 10);
        page.addView(b, lp);
        return b;
    }
}
