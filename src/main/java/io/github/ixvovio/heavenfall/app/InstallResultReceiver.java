package io.github.ixvovio.heavenfall.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the package installer's result for the self-update and hands
 * it to {@link SelfUpdate#deliver}; this class only filters the action.
 */
public final class InstallResultReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    // Null intents and any other action are ignored.
    if (intent == null || !"io.github.ixvovio.heavenfall.INSTALL_RESULT".equals(intent.getAction())) return;
    SelfUpdate.deliver(intent);
  }
}
