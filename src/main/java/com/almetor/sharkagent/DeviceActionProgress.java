/*
 * Tracks one agent run of phone actions and turns each start, completion or failure event into an
 * Update carrying a status line, an optional trace line and an action code. Each event callback
 * starts a run lazily if none is active, records the event time and clears any pending model wait.
 * waitingStatus is polled between events to report idle or stalled periods, and finish closes the
 * run with a summary of counted actions and elapsed time. Completed screen captures are reported
 * but not counted.
 */
package com.almetor.sharkagent;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Turns the agent's device actions into user-facing status lines, trace lines and action codes,
 * and reports idle or stalled periods.
 */
final class DeviceActionProgress {
    /**
     * Idle thresholds for waitingStatus: 12 seconds of silence shows a waiting notice, and 45
     * seconds shows a possible-stall notice.
     */
    static final long WAITING_AFTER_MS = 12_000L;
    static final long STALLED_AFTER_MS = 45_000L;

    /**
     * status is the user-facing line, trace the log line (null for started events), and code the
     * action code, empty when none is given.
     */
    static final class Update {
        final String status;
        final String trace;
        final String code;
        Update(String status, String trace) { this(status, trace, ""); }
        Update(String status, String trace, String code) {
            this.status = status; this.trace = trace; this.code = code;
        }
    }

    private boolean active;
    private int completedActionCount;
    private long startedAtMs;
    private long lastActivityAtMs;
    /**
     * Deadline set by waitingForModel; zero means no model wait is pending.
     */
    private long modelWaitUntilMs;

    /**
     * Resets every counter and timestamp, so calling it mid-run restarts the action count and the
     * elapsed time.
     */
    void begin(long nowMs) {
        active = true;
        startedAtMs = nowMs;
        lastActivityAtMs = nowMs;
        completedActionCount = 0;
        modelWaitUntilMs = 0L;
    }

    Update onStarted(String action, String packageName, long nowMs) {
        ensureActive(nowMs);
        modelWaitUntilMs = 0L;
        lastActivityAtMs = nowMs;
        String normalized = normalize(action);
        // Started events carry no trace line, only a status and an action code.
        return new Update(
                startedDescription(normalized, StepTicker.safePackage(packageName)),
                null,
                StepTicker.actionCode(action, packageName));
    }

    Update onCompleted(String action, String packageName, long nowMs) {
        ensureActive(nowMs);
        modelWaitUntilMs = 0L;
        lastActivityAtMs = nowMs;
        String normalized = normalize(action);
        String currentPackage = StepTicker.safePackage(packageName);
        if ("capture".equals(normalized)) {
            // Viewing the screen does not count as a completed action.
            String surface = packageLabel(currentPackage);
            return new Update("已查看 · " + surface, "查看界面 · " + surface, "capture");
        }
        completedActionCount += 1;
        // Incremented before the trace is built, so the first completed action is numbered 1.
        String done = completedDescription(normalized, currentPackage);
        return new Update(done + "，正在核实结果…",
                "操作 " + completedActionCount + " · " + done,
                StepTicker.actionCode(action, packageName));
    }

    /**
     * Reports a fixed set of step strings for one app package as completed device actions; staged
     * publishing, null and unrecognized steps return null and leave the run state untouched.
     */
    Update onXStep(String step, boolean stagedPublish, long nowMs) {
        if (stagedPublish || step == null) return null;
        String action;
        // Besides these exact strings, an input step is accepted only when its length suffix is a
        // decimal number.
        if ("open_app com.twitter.android".equals(step)) action = "open_app";
        else if ("tap X.compose".equals(step) || "tap X.post".equals(step)) action = "tap";
        else if (step.matches("input X\\.body len=[0-9]+")) action = "input";
        else if ("capture X.home".equals(step)
                || "capture X.ready".equals(step)
                || "capture X.result".equals(step)) action = "capture";
        else return null;
        return onCompleted(action, "com.twitter.android", nowMs);
    }

    /**
     * Failures use an empty package for the action code and leave the completed count unchanged.
     */
    Update onFailed(String action, long nowMs) {
        ensureActive(nowMs);
        modelWaitUntilMs = 0L;
        lastActivityAtMs = nowMs;
        String object = actionObject(action);
        return new Update(object + "未完成，Shark 将判断是否重试",
                "未完成 · " + object,
                StepTicker.actionCode(action, ""));
    }

    /** Status to show when idle, or null when the current status is still correct. */
    String waitingStatus(long nowMs) {
        if (!active) return null;
        // A pending model wait overrides idle reporting: nothing is shown until the deadline
        // passes, then the expiry notice replaces the idle messages.
        if (modelWaitUntilMs > 0L) {
            return nowMs > modelWaitUntilMs
                    ? "模型等待已到期，正在停止请求…"
                    : null;
        }
        // Clamped at zero, so a clock earlier than the last activity reads as no silence; e.g.
        // last activity at 0 and now 50000 gives a 50-second stall notice, while 20000 gives a
        // 20-second waiting notice.
        long silentMs = Math.max(0L, nowMs - lastActivityAtMs);
        long seconds = silentMs / 1_000L;
        if (silentMs >= STALLED_AFTER_MS) {
            return "可能卡住 · " + seconds + " 秒无新动作，可点“停止”";
        }
        if (silentMs >= WAITING_AFTER_MS) {
            return "正在等待智能体下一步… · " + seconds + " 秒无新动作";
        }
        return null;
    }

    /**
     * Returns null when no run is active, otherwise ends the run; e.g. starting at 0 and finishing
     * at 65400 reports 65 seconds, since division truncates.
     */
    String finish(long nowMs) {
        if (!active) return null;
        long elapsedSeconds = Math.max(0L, nowMs - startedAtMs) / 1_000L;
        String summary = "完成 " + completedActionCount + " 个手机动作" + " · 用时 " + elapsedSeconds + " 秒";
        active = false;
        return summary;
    }

    boolean isActive() {
        return active;
    }

    /**
     * Ignored outside a run; a negative timeout counts as zero, which makes the deadline the
     * current time.
     */
    void waitingForModel(int timeoutMs, long nowMs) {
        if (!active) return;
        modelWaitUntilMs = Math.max(0, timeoutMs) + nowMs;
    }

    int completedActionCount() {
        return completedActionCount;
    }

    /**
     * Parses only the first line as a JSON object and returns its trimmed package field, or an
     * empty string when the text is blank, that line is not JSON, or the field is absent.
     */
    static String packageFromObservation(String observation) {
        if (observation == null || observation.trim().isEmpty()) return "";
        String first = observation;
        int newline = first.indexOf('\n');
        if (newline >= 0) first = first.substring(0, newline);
        try {
            return new JSONObject(first).optString("package", "").trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Lets event callbacks arrive without an explicit begin call.
     */
    private void ensureActive(long nowMs) {
        if (!active) begin(nowMs);
    }

    private static String startedDescription(String normalizedAction, String packageName) {
        switch (normalizedAction) {
            case "capture": return "正在查看当前手机界面…";
            case "tap": return "正在点击屏幕…";
            case "long_press": return "正在长按屏幕…";
            case "swipe":
            case "scroll": return "正在滑动屏幕…";
            case "input": return "正在输入文字…";
            case "open_app": return "正在打开" + packageLabel(packageName) + "…";
            case "back": return "正在返回上一页…";
            case "home": return "正在返回桌面…";
            case "wait": return "正在等待页面稳定…";
            // Null or unrecognized actions fall back to a generic description.
            default: return "正在执行手机动作…";
        }
    }

    private static String completedDescription(String normalizedAction, String packageName) {
        switch (normalizedAction) {
            case "tap": return "已点击屏幕";
            case "long_press": return "已长按屏幕";
            case "swipe":
            case "scroll": return "已滑动屏幕";
            case "input": return "已输入文字";
            case "open_app": return "已打开" + packageLabel(StepTicker.safePackage(packageName));
            case "back": return "已返回上一页";
            case "home": return "已返回桌面";
            case "wait": return "已等待页面稳定";
            default: return "已执行手机动作";
        }
    }

    private static String actionObject(String action) {
        switch (normalize(action)) {
            case "capture": return "查看界面";
            case "tap": return "点击屏幕";
            case "long_press": return "长按屏幕";
            case "swipe":
            case "scroll": return "滑动屏幕";
            case "input": return "输入文字";
            case "open_app": return "打开应用";
            case "back": return "返回上一页";
            case "home": return "返回桌面";
            case "wait": return "等待页面";
            default: return "手机动作";
        }
    }

    /**
     * Maps known package names to display labels, with several launcher packages sharing one
     * desktop label; an unknown package is shown as its own name, and an empty one as the current
     * page.
     */
    private static String packageLabel(String packageName) {
        String pkg = packageName == null ? "" : packageName.trim();
        switch (pkg) {
            case "com.tencent.mm": return "微信";
            case "com.ss.android.ugc.aweme.mobile":
            case "com.ss.android.ugc.aweme": return "抖音";
            case "org.telegram.messenger": return "Telegram";
            case "com.twitter.android": return "X";
            case "com.sankuai.meituan.takeoutnew":
            case "com.sankuai.meituan": return "美团外卖";
            case "com.android.settings": return "系统设置";
            case "com.android.launcher":
            case "com.android.launcher3":
            case "com.google.android.apps.nexuslauncher":
            case "com.oppo.launcher": return "桌面";
            case "com.android.systemui": return "系统界面";
            case "com.termux": return "Termux";
            default: return pkg.isEmpty() ? "当前页面" : pkg;
        }
    }

    private static String normalize(String action) {
        // Locale.US keeps lowercasing independent of the device locale, so action names always
        // match the switch labels.
        return action == null ? "" : action.trim().toLowerCase(Locale.US);
    }
}
