package com.fenterix.port;

import android.app.Activity;
import android.os.Bundle;

/**
 * "Crear en este teléfono" y la notificación de la compilación: la compilación se hace desde el
 * lanzador, así que esta pantalla lleva allí.
 */
public class BuilderActivity extends Activity {
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        HeavenfallBridge.toLauncher(this);
    }
}
