/*
 * Drives a bubble that grows while a task is running and shrinks otherwise. request sets a start
 * and target and returns whether an animation is needed; valueAt then gives the eased progress for
 * the elapsed time, and widthDp and heightDp map that progress to a size.
 */
package com.almetor.sharkagent;

/** State for one cancellable bubble animation. */
final class SharkBubbleTransition {
  static final int CROP_LEFT = 38;
  static final int CROP_TOP = 0;
  static final int CROP_SIZE = 116;
  static final int DURATION_MS = 240;

  private float from;
  private float target;
  private int duration;

  /**
   * The target is 1 only when the runtime is active and a task is running. Duration scales with
   * distance, so going from 0.5 to 1 takes 120 ms, and a non-animated request uses zero.
   */
  boolean request(
      boolean runtimeActive, boolean taskRunning, float current, boolean animated) {
    float next = runtimeActive && taskRunning ? 1f : 0f;
    if (next == target && (animated || current == next)) {
      return false;
    }
    from = clamp(current);
    target = next;
    duration = animated ? Math.max(1, Math.round(Math.abs(target - from) * DURATION_MS)) : 0;
    return true;
  }

  /**
   * A cosine ease-in-out from start to target; with zero duration it jumps straight to the target.
   */
  float valueAt(long elapsedMs) {
    if (duration == 0) {
      return target;
    }
    double fraction = clamp(Math.max(0, elapsedMs) / (float) duration);
    float eased = (float) ((1.0 - Math.cos(Math.PI * fraction)) / 2.0);
    return from + (target - from) * eased;
  }

  int durationMs() {
    return duration;
  }

  boolean canStop(float displayed) {
    return target == 1f && displayed >= 1f;
  }

  /**
   * Progress 0 to 1 maps to 48 to 244 dp wide; the height only grows from 48 to 52.
   */
  static int widthDp(float progress) {
    return Math.round(48 + (196 * clamp(progress)));
  }

  static int heightDp(float progress) {
    return Math.round(48 + (4 * clamp(progress)));
  }

  private static float clamp(float value) {
    return Math.max(0f, Math.min(1f, value));
  }
}
