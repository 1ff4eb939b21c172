/*
 * Maps raw model ids, status text and error messages to the wording shown to users. Each method
 * checks its cases in order and the first match wins. modelLabel picks a family name by substring,
 * status swaps one startup phrase, and error turns technical failures into generic retry advice
 * while passing other messages through unchanged.
 */
package com.almetor.sharkagent;

import java.util.Locale;

/** User-visible Shark wording. */
final class SharkCopy {
  static String modelLabel(String modelId, int size) {
    // The match is case-insensitive and a null id gives the generic label. Order decides overlaps,
    // so an id containing both claude and gpt is labelled Claude.
    String id = modelId == null ? "" : modelId.toLowerCase(Locale.ROOT);
    final String family;
    if (id.contains("claude")) {
      family = "Claude";
    } else if (id.contains("deepseek")) {
      family = "DeepSeek";
    } else if (id.contains("kimi") || id.contains("moonshot")) {
      family = "Kimi";
    } else if (id.contains("qwen")) {
      family = "通义";
    } else if (id.contains("doubao")) {
      family = "豆包";
    } else if (id.contains("gemini")) {
      family = "Gemini";
    } else if (id.contains("glm")) {
      family = "GLM";
    } else if (id.contains("gpt")) {
      family = "GPT";
    } else {
      family = "模型";
    }
    return family + " · 选项 " + size;
  }

  /**
   * Null or blank text gives the default preparing message.
   */
  static String status(String message) {
    if (message == null || message.trim().isEmpty()) {
      return "Shark 正在准备…";
    }
    return message.replace("Shark 正在启动本机智能体…", "Shark 正在准备…");
  }

  static String error(String message) {
    if (message == null || message.trim().isEmpty()) {
      return "这次没有完成，请稍后重试。";
    }
    if (message.contains("运行环境")
        || message.contains("同步技能")
        || message.contains("本机智能体")) {
      return "Shark 暂时无法处理，请重新打开应用后再试；仍失败时请联系支持。";
    }
    if (message.contains("本机通道")
        || message.contains("本机模型")
        || message.contains("任务预算")) {
      return "这次没有完成，请检查连接设置后重试，并先核对手机上的实际结果。";
    }
    // (?s) lets dot match line breaks. The last alternative catches upper-case codes with
    // underscores such as SHARK_ASSET_SIZE_LIMIT.
    if (message.matches(
        "(?s).*(?:Termux|ADB|Shizuku|阿里云|Console|Extra Usage|订阅额度|API|HTTP|[A-Z]+_[A-Z_]+).*")) {
      return "这次没有完成，请检查连接设置后重试；仍失败时请联系支持。";
    }
    return message;
  }
}
