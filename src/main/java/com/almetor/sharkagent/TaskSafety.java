/*
 * Decides whether a task must be confirmed before it starts, by looking for send, publish, order,
 * payment or transfer wording after negated mentions of those actions are stripped.
 */
package com.almetor.sharkagent;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

final class TaskSafety {
    private static final List<String> SENSITIVE_PHRASES = Arrays.asList(
            "发布视频", "发布图片", "发布动态", "发帖", "发送消息", "发消息", "下单", "点外卖", "付款", "支付", "购买", "买一份", "转账");
    /**
     * Deletes a whole negated action, optionally chained by "or" to a second one, so "不要发送消息或发布视频"
     * is removed in full and no phrase can match it.
     */
    private static final Pattern NEGATED_ACTION = Pattern.compile(
            "(?:不要|无需|不需要|不必|请勿|禁止|别|不)(?:进行|执行)?(?:对外)?(?:发送|发布|发帖|下单|支付|付款|购买|转账)(?:消息|视频|图片|动态|内容|订单)?" +
                    "(?:或(?:发送|发布|发帖|下单|支付|付款|购买|转账)(?:消息|视频|图片|动态|内容|订单)?)?");

    private TaskSafety() {
    }

    static boolean requiresInitialConfirmation(String task) {
        String lower = task == null ? "" : task.toLowerCase(Locale.ROOT);
        lower = NEGATED_ACTION.matcher(lower).replaceAll("")
                .replace("do not publish", "")
                .replace("don't publish", "")
                .replace("do not send", "")
                .replace("don't send", "");
        for (String word : SENSITIVE_PHRASES) {
            if (lower.contains(word)) return true;
        }
        // Fallback: any send character together with a listed public-platform name also needs
        // confirmation; null input becomes empty text and returns false.
        boolean publish = lower.contains("发") || lower.contains("发布");
        boolean toPublicPlatform = lower.contains("朋友圈") || lower.contains("抖音") || lower.contains("twitter") ||
                lower.contains("推特") || lower.contains("小红书") || lower.contains("微博");
        return publish && toPublicPlatform;
    }
}
