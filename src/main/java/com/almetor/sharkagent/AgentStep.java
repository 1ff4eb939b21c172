package com.almetor.sharkagent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * One parsed model reply: either a device action or a FINAL message. Instances are immutable.
 */
final class AgentStep {
  enum Kind { ACTION, FINAL }

  private static final Set<String> ACTIONS = new HashSet<>(Arrays.asList(
      "tap", "long_press", "swipe", "input", "back", "home", "open_app", "wait"));

  final Kind kind;
  final String action;
  final int x;
  final int y;
  final int x2;
  final int y2;
  final int durationMs;
  final String text;
  final String packageName;
  final String message;
  final boolean requiresConfirmation;

  private AgentStep(Kind kind, String action, int x, int y, int x2, int y2,
                    int durationMs, String text, String packageName, String message,
                    boolean requiresConfirmation) {
    this.kind = kind;
    this.action = action;
    this.x = x;
    this.y = y;
    this.x2 = x2;
    this.y2 = y2;
    this.durationMs = durationMs;
    this.text = text;
    this.packageName = packageName;
    this.message = message;
    this.requiresConfirmation = requiresConfirmation;
  }

  /**
   * A null replacement becomes empty text; every other field is copied.
   */
  AgentStep withInputText(String replacement) {
    if (!"input".equals(action)) throw new IllegalStateException("only input actions contain input text");
    return new AgentStep(kind, action, x, y, x2, y2, durationMs,
            replacement == null ? "" : replacement, packageName, message, requiresConfirmation);
  }

  static AgentStep parse(String raw) throws Exception {
    String json = extractObject(raw);
    JSONObject value = new JSONObject(json);
    String type = value.optString("type", "").trim().toLowerCase(Locale.US);
    String action = value.optString("action", "").trim().toLowerCase(Locale.US);
    // Accepts both {"type":"tap"} and {"type":"action","action":"tap"}. A known action also
    // overrides any type other than "final", which always wins.
    if (ACTIONS.contains(type) && action.isEmpty()) {
      action = type;
      type = "action";
    } else if (ACTIONS.contains(action) && !"final".equals(type)) {
      type = "action";
    }
    if ("final".equals(type)) {
      String message = value.optString("message", "").trim();
      if (message.isEmpty()) throw new IllegalArgumentException("final.message is required");
      return new AgentStep(Kind.FINAL, "", 0, 0, 0, 0, 0, "", "", message, false);
    }
    if (!"action".equals(type)) throw new IllegalArgumentException("type must be action or final");
    if (!ACTIONS.contains(action)) throw new IllegalArgumentException("unsupported action: " + action);
    // Missing coordinates default to 0. Negatives are rejected only for tap, long_press and swipe.
    int x = value.optInt("x", 0);
    int y = value.optInt("y", 0);
    int x2 = value.optInt("x2", 0);
    int y2 = value.optInt("y2", 0);
    if (("tap".equals(action) || "long_press".equals(action)) && (x < 0 || y < 0))
      throw new IllegalArgumentException("coordinates must be non-negative");
    if ("swipe".equals(action) && (x < 0 || y < 0 || x2 < 0 || y2 < 0))
      throw new IllegalArgumentException("swipe coordinates must be non-negative");
    String text = value.optString("text", "");
    if ("input".equals(action) && text.isEmpty()) throw new IllegalArgumentException("input.text is required");
    String packageName = value.optString("package", "").trim();
    if ("open_app".equals(action) && packageName.isEmpty())
      throw new IllegalArgumentException("open_app.package is required");
    // Defaults to 800 ms for long_press and 350 ms otherwise, then clamps to 100..3000; e.g. 5000
    // gives 3000 and 20 gives 100.
    int durationMs = Math.max(100, Math.min(value.optInt("duration_ms", "long_press".equals(action) ? 800 : 350), 3000));
    return new AgentStep(Kind.ACTION, action, x, y, x2, y2, durationMs, text, packageName, "",
            value.optBoolean("requires_confirmation", false));
  }

  /**
   * Takes the text from the first '{' to the last '}' so prose around the JSON is dropped; a null
   * reply counts as empty.
   */
  private static String extractObject(String raw) {
    String value = raw == null ? "" : raw.trim();
    int first = value.indexOf('{');
    int last = value.lastIndexOf('}');
    if (first < 0 || last < first) throw new IllegalArgumentException("agent reply has no JSON object");
    return value.substring(first, last + 1);
  }
}
