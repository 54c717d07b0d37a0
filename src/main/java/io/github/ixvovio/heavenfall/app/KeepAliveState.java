package io.github.ixvovio.heavenfall.app;

import android.content.Context;
import android.content.SharedPreferences;

import io.github.ixvovio.heavenfall.BatteryAsk;

/**
 * The launcher's keep-alive memories, kept in app-private preferences.
 */
final class KeepAliveState {

  /**
   * These keys hold stored values; renaming one loses what was kept under it.
   */
  private static final String PREFS        = "heavenfall_keepalive";
  private static final String BATTERY_ASKED = "battery_asked";
  private static final String TIP_SHOWN     = "tip_shown";
  private static final String AUTO_RESUMES  = "auto_resumes";

  private KeepAliveState() {}

  private static SharedPreferences prefs(Context c) {
    // Goes through the application context, so the stored state does not depend on which screen
    // asks.
    return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** Whether the battery question was already asked. */
  static BatteryAsk.Memory batteryMemory(Context c) {
    final SharedPreferences p = prefs(c);
    return new BatteryAsk.Memory() {
      @Override public boolean asked() { return p.getBoolean(BATTERY_ASKED, false); }
      // Written with apply(): the value is visible at once in this process, and the disk write
      // happens later.
      @Override public void remember() { p.edit().putBoolean(BATTERY_ASKED, true).apply(); }
    };
  }

  /* ---- cleaner tip ---------------------------------------------------- */

  /** The cleaner tip has been shown during a finished job. */
  static boolean tipShown(Context c) { return prefs(c).getBoolean(TIP_SHOWN, false); }

  static void tipDone(Context c) { prefs(c).edit().putBoolean(TIP_SHOWN, true).apply(); }

  /* ---- auto-resume loop guard ----------------------------------------- */

  static int autoResumes(Context c) { return prefs(c).getInt(AUTO_RESUMES, 0); }

  /** Written synchronously, so the count is stored before the resume is asked for. */
  static void countAutoResume(Context c) {
    // The read and the write are separate steps. commit() blocks until the value is on disk.
    prefs(c).edit().putInt(AUTO_RESUMES, autoResumes(c) + 1).commit();
  }

  static void resetAutoResumes(Context c) {
    // Written asynchronously, unlike the counter.
    prefs(c).edit().putInt(AUTO_RESUMES, 0).apply();
  }
}
