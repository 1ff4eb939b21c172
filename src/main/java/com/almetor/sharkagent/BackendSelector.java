/*
 * An explicit mode wins whatever is available. AUTO or null prefers a reachable OpenClaw, then an
 * available Hermes, and otherwise returns UNAVAILABLE.
 */
package com.almetor.sharkagent;

final class BackendSelector {
  enum Backend { OPENCLAW, HERMES, UNAVAILABLE }
  enum Mode { AUTO, OPENCLAW, HERMES }

  private BackendSelector() {}

  static Backend choose(Mode mode, boolean openClawReachable, boolean hermesAvailable) {
    Mode selected = mode == null ? Mode.AUTO : mode;
    if (selected == Mode.OPENCLAW) return Backend.OPENCLAW;
    if (selected == Mode.HERMES) return Backend.HERMES;
    if (openClawReachable) return Backend.OPENCLAW;
    return hermesAvailable ? Backend.HERMES : Backend.UNAVAILABLE;
  }
}
