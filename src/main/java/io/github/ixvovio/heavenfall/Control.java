/*
 * Cancellation flag shared across threads; check() throws CANCELLED once either cancel method has
 * run.
 */
package io.github.ixvovio.heavenfall;

public final class Control {
  private volatile boolean cancelled;
  private volatile boolean bySystem;

  public void cancel() {
    cancelled = true;
  }

  public void cancelBySystem() {
    // Set first, so any reader that sees cancelled true also sees bySystem.
    bySystem = true;
    cancelled = true;
  }

  public boolean isCancelled() {
    return cancelled;
  }

  public boolean isBySystem() {
    return bySystem;
  }

  public void check() throws UpdateException {
    if (cancelled) {
      throw new UpdateException(UpdateFailure.CANCELLED, "");
    }
  }
}
