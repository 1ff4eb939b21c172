package com.almetor.sharkagent;

import java.util.function.BooleanSupplier;

/** Polls the foreground package until it matches the expected app. */
final class AppLaunchVerifier {
  static final int MAX_OBSERVATIONS = 32;

  interface Probe {
    String foregroundPackage() throws Exception;

    void awaitNextCheck() throws Exception;
  }

  static boolean awaitForeground(String expectedPackage, BooleanSupplier active, Probe probe)
          throws Exception {
    if (expectedPackage == null || expectedPackage.isEmpty()) {
      throw new IllegalArgumentException("APP_PACKAGE_REQUIRED");
    }
    // At most 32 reads and 31 waits; no wait follows the last read.
    for (int observation = 0; observation < MAX_OBSERVATIONS; observation++) {
      // Activity is checked around every blocking call, so cancellation throws CANCELLED instead
      // of returning false.
      checkActive(active);
      String actual = probe.foregroundPackage();
      checkActive(active);
      if (expectedPackage.equals(actual)) return true;
      if (observation < MAX_OBSERVATIONS - 1) {
        probe.awaitNextCheck();
        checkActive(active);
      }
    }
    return false;
  }

  private static void checkActive(BooleanSupplier active) {
    if (!active.getAsBoolean()) throw new IllegalStateException("CANCELLED");
  }
}
