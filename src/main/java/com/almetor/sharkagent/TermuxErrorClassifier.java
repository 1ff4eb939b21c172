/*
 * Turns Termux stderr text and an exit code into a short Chinese message, testing the lowercased
 * text against an ordered chain of substring checks in which the first match wins. shouldRetry
 * then decides from that message alone whether a retry is allowed. Because of the ordering, stderr
 * mentioning both a model and a timeout gets the timeout message.
 */
package com.almetor.sharkagent;

import java.util.Locale;

/** Converts local Termux/model diagnostics into compact user-actionable guidance. */
final class TermuxErrorClassifier {
  private TermuxErrorClassifier() {}

  static String userMessage(String diagnostic, int exitCode) {
    // Locale.ROOT keeps the lowercasing independent of the device language; null becomes empty and
    // falls through to the final "no result" message.
    String text = diagnostic == null ? "" : diagnostic.toLowerCase(Locale.ROOT);
    if (text.contains("unknown --toolsets entries: shark_android")) {
      return "Shark 手机操作工具尚未加载，请打开主界面同步技能后重试。聊天与内容功能可单独使用。";
    }
    if (text.contains("hermes is not installed")
        || text.contains("shark intelligence runtime is not installed")) {
      return "Shark 尚未安装本机智能体服务，请完成运行环境初始化后再试。";
    }
    // 127 is the shell's command-not-found code; the regex accepts the missing hermes or shark
    // binary with straight, curly or no quotes.
    if (exitCode == 127
        && text.matches("(?s).*\\benv: [‘'\"]?(?:hermes|shark)[’'\"]?: no such file or directory.*")) {
      return "Shark 本机智能体服务无法启动，请完成运行环境初始化或修复后再试。";
    }
    // 124 is the exit code of timeout(1) and 137 is 128 plus SIGKILL; "connection timeout" lands
    // here rather than in the network branch below.
    if (exitCode == 124 || exitCode == 137 || text.contains("timed out") || text.contains("timeout")) {
      return "Shark 本机模型处理超时，请重试或更换模型。";
    }
    if ((text.contains("image") || text.contains("vision") || text.contains("multimodal"))
        && (text.contains("not support") || text.contains("unsupported")
            || text.contains("doesn't support") || text.contains("cannot"))) {
      return "当前模型不支持图片理解，请在 Shark 中更换视觉模型。";
    }
    // Broad match: any text containing "model" together with "404" or "unknown" is reported as a
    // missing model.
    if (text.contains("model")
        && (text.contains("not found")
            || text.contains("unknown")
            || text.contains("invalid model")
            || text.contains("does not exist")
            || text.contains("404"))) {
      return "当前模型服务没有这个模型，请更换模型。";
    }
    if (text.contains("unauthorized")
        || text.contains("invalid api key")
        || (text.contains("api key")
            && (text.contains("missing")
                || text.contains("not set")
                || text.contains("required")))
        || text.contains("authentication")
        || text.contains("401")) {
      return "模型服务凭据无效或已过期，请重新配置。";
    }
    if (text.contains("region")
        || text.contains("geographic")
        || text.contains("country")
        || text.contains("geo blocked")) {
      return "模型服务拒绝了当前地区的请求，请检查服务地区设置。";
    }
    if (text.contains("rate limit")
        || text.contains("too many requests")
        || text.contains("quota")
        || text.contains("429")) {
      return "模型服务当前限流或额度不足，请稍后重试。";
    }
    if (text.contains("network")
        || text.contains("connection")
        || text.contains("dns")
        || text.contains("ssl")) {
      return "Shark 无法连接模型服务，请检查手机网络后重试。";
    }
    return text.trim().isEmpty() ? "Shark 本机通道没有返回结果。" : "Shark 本机通道执行失败。";
  }

  /** Retries only failures caused by the local runtime or a transient model/network failure. */
  static boolean shouldRetry(String userMessage, int retriesRemaining) {
    // Retry depends on the exact message text returned by userMessage, so changing those strings
    // changes retry behaviour. Credential, model, vision, region and quota messages never match.
    return retriesRemaining > 0
        && userMessage != null
        && (userMessage.contains("本机通道执行失败")
            || userMessage.contains("无法连接模型服务")
            || userMessage.contains("本机通道没有返回结果")
            || userMessage.contains("本机模型处理超时"));
  }
}
