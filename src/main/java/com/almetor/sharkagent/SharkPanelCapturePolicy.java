/*
 * Gives the panel's window flags: always lay out in screen, and without touch recovery also pass
 * outside touches through while watching for them.
 */
package com.almetor.sharkagent;

import android.view.WindowManager;

/** Window flags for the Shark panel. */
final class SharkPanelCapturePolicy {
  private SharkPanelCapturePolicy() {}

  static int flags(boolean touchRecoveryEnabled) {
    int flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
    if (!touchRecoveryEnabled) {
      flags |=
          WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
              | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    }
    return flags;
  }
}
