/*
 * Runs the game activity limited to its options screen, handing the page and row extras of the
 * launching intent to OptionsLaunch.arguments; with no intent both are passed as null.
 */
package com.fenterix.port;

import android.content.Intent;

import io.github.ixvovio.heavenfall.OptionsLaunch;

/**
 * Abre el juego solo en sus opciones, con la página y la fila pedidas en el
 * intent.
 */
public class OptionsActivity extends GameActivity {

    @Override
    protected String[] getArguments() {
        Intent i = getIntent();
        return OptionsLaunch.arguments(i == null ? null : i.getStringExtra("options_page"),
                i == null ? null : i.getStringExtra("options_row"));
    }

    @Override
    protected boolean optionsOnly() {
        return true;
    }
}
