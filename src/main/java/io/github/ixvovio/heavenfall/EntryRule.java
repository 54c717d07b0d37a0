package io.github.ixvovio.heavenfall;

public final class EntryRule {
  public static final String SHELL = "com.android.shell";

  private EntryRule() {
  }

  public static boolean mayStart(boolean signedIntentPresent,
      String caller, boolean callerIsShell) {
    // && binds tighter than ||. A signed intent is enough on its own; otherwise the caller must be
    // the shell package.
    return signedIntentPresent || callerIsShell && SHELL.equals(caller);
  }
}
