/*
 * Access checks and sign-out for two build types. Functional builds use InternalBuildEntry's
 * session; other builds use the SecureSessionStore token, where any non-null token counts as
 * access.
 */
package com.almetor.sharkagent;

import android.content.Context;

final class ClientAccess {
  private ClientAccess() {
  }

  static boolean hasAccess(Context context) {
    if (InternalBuildEntry.isFunctionalBuild()) {
      return InternalBuildEntry.isFunctionalSessionActive(context);
    }
    return new SecureSessionStore(context).getToken() != null;
  }

  static void clear(Context context) {
    if (InternalBuildEntry.isFunctionalBuild()) {
      InternalBuildEntry.clearFunctionalSession(context);
    } else {
      new SecureSessionStore(context).clear();
    }
  }
}
