package com.almetor.sharkagent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.json.JSONTokener;

final class AgentTraceEvent {
  private static final Set<String> RUNTIME_EVENTS = new HashSet<>(Arrays.asList(
          "HERMES_READY", "MODEL_REQUEST", "MODEL_RESPONSE", "MODEL_ERROR",
          "TOOL_STARTED", "TOOL_FINISHED"));

  final String requestId;
  final String event;

  private AgentTraceEvent(String requestId, String event) {
    this.requestId = requestId;
    this.event = event;
  }

  /**
   * Accepts only the lowercase hyphenated UUID form.
   */
  static boolean validId(String value) {
    return value != null && value.matches(
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
  }

  static AgentTraceEvent fromJson(String json) {
    try {
      JSONTokener input = new JSONTokener(json);
      JSONObject body = new JSONObject(input);
      // nextClean() returns 0 only at end of input, so trailing text after the object is rejected.
      if (input.nextClean() != 0) throw new IllegalArgumentException("invalid agent event");
      return fromRuntime(body);
    } catch (Exception exception) {
      throw new IllegalArgumentException("invalid agent event");
    }
  }

  static AgentTraceEvent fromRuntime(JSONObject body) {
    String id = body.optString("request_id", "");
    String event = body.optString("event", "");
    // Exactly the two keys are allowed; any extra field rejects the event.
    if (body.length() != 2 || !validId(id) || !RUNTIME_EVENTS.contains(event))
      throw new IllegalArgumentException("invalid agent event");
    return new AgentTraceEvent(id, event);
  }

  String userMessage() {
    switch (event) {
      case "HERMES_READY":
        return "本机智能体已启动…";
      case "MODEL_REQUEST":
        return "模型正在处理请求…";
      case "MODEL_RESPONSE":
        return "模型已返回，正在处理结果…";
      case "MODEL_ERROR":
        return "模型请求遇到错误，正在等待最终结果…";
      case "TOOL_STARTED":
        return "正在执行工具…";
      // The constructor admits only RUNTIME_EVENTS, so this branch is TOOL_FINISHED.
      default:
        return "工具已返回，正在继续处理…";
    }
  }
}
