package io.github.ixvovio.heavenfall;

/**
 * Progress callback for a completed fraction; msLeft does nothing unless overridden.
 */
public interface Fraction {
  void fraction(double value);

  default void msLeft(long ms) {
  }
}
