/*
 * Keeps an auto-submit setting in a string Store and decides whether an action may be submitted
 * without asking the user. auto_mode holds "on:" plus the enable time, or "off". auto_ack records
 * the one-time acknowledgement. maySubmit requires the mode to be on and then filters the action.
 */
package com.almetor.sharkagent;

import java.util.Locale;

final class AutoMode {
  interface Store { String get(String key); void put(String key, String value); }
  interface Clock { long now(); }

  private final Store store;
  private final Clock clock;
  AutoMode(Store store, Clock clock) { this.store = store; this.clock = clock; }

  boolean enabled() { return store.get("auto_mode").startsWith("on:"); }
  boolean needsConfirmation() { return store.get("auto_ack").isEmpty(); }

  /** Returns false when the one-time safety acknowledgement is still required. */
  boolean enable(boolean confirmed) {
    // Once acknowledged, later calls succeed without confirmation.
    if (needsConfirmation() && !confirmed) return false;
    store.put("auto_ack", "yes"); store.put("auto_mode", "on:" + clock.now()); return true;
  }
  void disable() { store.put("auto_mode", "off"); }

  boolean maySubmit(PhoneSafetyPolicy.Decision decision, String action,
                    String label, String risk, boolean cancelled) {
    // Qualifies only if all of these hold: not cancelled, the mode is on, the policy decision is
    // CONFIRM, the action is a tap or long press, the label is non-blank, the risk is not
    // destructive, PublicationGuard treats it as a submission, and hardTarget does not block the
    // label.
    return !cancelled && enabled() &&
        decision == PhoneSafetyPolicy.Decision.CONFIRM &&
        ("tap".equals(action) || "long_press".equals(action)) &&
        label != null && !label.trim().isEmpty() && !"destructive".equals(risk) &&
        PublicationGuard.isSubmissionTarget(label, risk) && !hardTarget(label);
  }

  /**
   * Case-insensitive substring match on payment, purchase, credential, login, uninstall, deletion
   * and data-erasing words in Chinese or English. A null label is never a hard target.
   */
  static boolean hardTarget(String label) {
    return label != null && label.toLowerCase(Locale.ROOT).matches(
        ".*(?:支付|付款|转账|下单|购买|密码|凭据|验证码|登录|卸载|清除数据|清空数据|" +
            "清除存储|注销|删除|重置|pay|transfer|order|purchase|password|" +
            "credential|verification|login|sign in|uninstall|clear data|erase|delete|reset).*");
  }
}
