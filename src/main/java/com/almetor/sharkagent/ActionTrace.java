package com.almetor.sharkagent;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a numbered, human-readable log of executed steps; reset() clears it between runs.
 */
final class ActionTrace {
  private final List<String> actions = new ArrayList<>();

  void record(AgentStep step) { actions.add(describe(step)); }
  void reset() { actions.clear(); }

  String format() {
    StringBuilder value = new StringBuilder();
    for (int index = 0; index < actions.size(); index++) {
      if (index > 0) value.append('\n');
      // Entries are numbered from 1 and joined by newlines with none trailing; an empty trace
      // formats to an empty string.
      value.append(index + 1).append(". ").append(actions.get(index));
    }
    return value.toString();
  }

  private static String describe(AgentStep step) {
    switch (step.action) {
      case "tap": return "点击 (" + step.x + ", " + step.y + ")";
      case "long_press": return "长按 (" + step.x + ", " + step.y + ")";
      case "swipe": return "滑动 (" + step.x + ", " + step.y + ") 到 (" + step.x2 + ", " + step.y2 + ")";
      // Only the character count of typed text is recorded, never the text itself.
      case "input": return "输入文字（" + step.text.length() + " 字）";
      case "open_app": return "打开应用 " + step.packageName;
      case "back": return "返回";
      case "home": return "回到桌面";
      case "wait": return "等待 " + step.durationMs + " 毫秒";
      // Unrecognized actions are logged by their raw name.
      default: return step.action;
    }
  }
}
