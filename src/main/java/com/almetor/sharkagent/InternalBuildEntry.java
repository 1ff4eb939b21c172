package com.almetor.sharkagent;

import android.content.Context;

/**
 * Entry for internal functional builds. What ships is never such a build, so the member gate
 * alone decides access and nothing here opens it.
 */
final class InternalBuildEntry {
  private InternalBuildEntry() {
  }

  static boolean isFunctionalBuild() {
    return false;
  }

  static boolean isFunctionalSessionActive(Context context) {
    return false;
  }

  static void clearFunctionalSession(Context context) {
  }
}
