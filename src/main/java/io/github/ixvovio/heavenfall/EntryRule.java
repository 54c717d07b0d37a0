package io.github.ixvovio.heavenfall;

public final class EntryRule {
  public static final String SHELL = "com.android.shell";

  private EntryRule() {
  }

  public static boolean mayStart(boolean signedIntentPresent,
      String caller, boolean debuggable) {
    // && binds tighter than ||. A signed intent is enough on its own; otherwise the app must be
    // debuggable and the caller the shell package.
    return signedIntentPresent || debuggable && SHELL.equals(caller);
  }
}
