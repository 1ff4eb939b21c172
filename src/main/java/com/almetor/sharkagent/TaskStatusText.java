/*
 * Builds status texts for the user; result adds a prefix that depends on the status and returns
 * the message unchanged for any other status. isUnverified recognizes both the unverified prefix
 * that result adds and the pending-check phrase inside X_POST_UNCERTAIN.
 */
package com.almetor.sharkagent;

final class TaskStatusText {
    static final String X_POST_UNCERTAIN =
            "结果待核对：可能已提交，已停止后续操作；请在 X 查看，勿重复发布。";

    static boolean isUnverified(String message) {
        return message != null
                && (message.startsWith("已执行手机操作，但未核验完成") || message.contains("结果待核对"));
    }

    static String modelWaiting(int timeoutMillis) {
        return "Shark 思考中…";
    }

    static String result(String status, String message) {
        if ("unverified".equals(status)) {
            return "已执行手机操作，但未核验完成：\n" + message;
        }
        if ("needs_input".equals(status)) {
            return "需要你处理：\n" + message;
        }
        if ("submitted".equals(status)) {
            return "已发出发布操作，尚未核实平台结果：\n" + message;
        }
        if ("blocked".equals(status)) {
            return "本次手机任务未完成：\n" + message;
        }
        return message;
    }
}
