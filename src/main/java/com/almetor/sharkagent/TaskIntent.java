/*
 * Decides whether a free-text task needs on-device phone automation and returns that verdict with
 * a reason code. decide normalizes the text and blanks out quoted spans. It then tests the whole
 * request for a leading how-to phrase; otherwise it checks clause by clause, where negated or
 * writing-only clauses only set a flag and the first clause that matches an action pattern or
 * marker decides.
 */
package com.almetor.sharkagent;

import java.util.Locale;

final class TaskIntent {
    /**
     * EXPLANATION and NONE only come with phone false; the other five reasons only come with phone
     * true.
     */
    enum Reason { EXPLANATION, REGEX_OPEN, REGEX_PLATFORM, REGEX_MEAL, REGEX_CALCULATOR, MARKER, NONE }

    static final class IntentDecision {
        final boolean phone;
        final Reason reason;

        IntentDecision(boolean phone, Reason reason) {
            this.phone = phone;
            this.reason = reason;
        }
    }

    /**
     * These are matched as plain substrings of the lowercased clause, so English entries must stay
     * lowercase to ever match.
     */
    private static final String[] AUTOMATION_MARKERS = new String[] {
            "打开", "点开", "点击", "长按", "滑动", "返回桌面",
            "操作手机", "操作微信", "操作抖音", "操作美团", "操作应用",
            "手机界面", "当前页面", "当前界面", "手机屏幕",
            "输入到", "填入", "粘贴到", "帮我发", "替我发", "直接发", "发出去",
            "发朋友圈", "发抖音", "发布到", "上传到", "发送给",
            "下单", "购买", "付款", "支付", "叫外卖", "点外卖", "点一份外卖",
            "use computer_use", "use computer use", "open android settings", "open settings",
            "open app", "return home", "control the phone"};

    private TaskIntent() {
    }

    static boolean requiresPhoneAutomation(String task) {
        return decide(task).phone;
    }

    static IntentDecision decide(String task) {
        if (task == null) {
            return new IntentDecision(false, Reason.NONE);
        }
        String normalized = task.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return new IntentDecision(false, Reason.NONE);
        }
        // Quoted text is content, not an instruction, so it is blanked out before matching.
        String instructions = normalized.replaceAll(
                "\"[^\"]*\"|\u201c[^\u201d]*\u201d|\u2018[^\u2019]*\u2019|\u300c[^\u300d]*\u300d", " ");
        // A request that opens with a how-to or teaching phrase counts as a question even if later
        // clauses name actions; (?s) lets .* cross newlines.
        if (instructions.matches(
                "(?s)^(?:请|麻烦)?(?:你)?(?:帮我|给我|替我)?(?:教我|告诉我怎么|如何|怎么|把这句话|润色这句话|explain how|how (?:do|can) i).*")) {
            return new IntentDecision(false, Reason.EXPLANATION);
        }
        boolean explanation = false;
        // The ASCII comma is not a separator, so English clauses joined by commas are tested as
        // one clause.
        for (String part : instructions.split("[，。；;\\n]")) {
            String clause = part.trim();
            if (clause.isEmpty()) {
                continue;
            }
            // A negated clause is skipped, so "do not open settings" never reaches the open
            // pattern or the markers.
            if (clause.matches("^(?:请|麻烦)?(?:你)?(?:帮我|替我)?(?:不要|别|不用|不必|请勿|勿|do not\\b|don't\\b|never\\b).*")) {
                explanation = true;
                continue;
            }
            // A writing or advice clause is a non-action unless a connective such as then or and
            // is followed by an open, send, publish, tap or order verb; such a clause falls
            // through to the checks below.
            if (clause.matches("^(?:请|麻烦)?(?:你)?(?:帮我|给我|替我)?(?:先)?(?:教我|告诉我怎么|如何|怎么|写|拟|生成|润色|改写|推荐|翻译|总结|把这句话|explain how|how (?:do|can) i).*")
                    && !clause.matches(".*(?:然后|并且|并|再|接着)\\s*(?:请|帮我)?(?:(?:在|到|用)[^，。；]{1,20})?(?:打开|操作|发|发布|上传|点|订|叫).*")) {
                explanation = true;
                continue;
            }
            // From here on, the first matching clause returns at once, and the earliest check in
            // this order names the reason.
            if (clause.matches("^(please |now )?(open|launch|publish|post|tap|swipe)\\b.*")) {
                return new IntentDecision(true, Reason.REGEX_OPEN);
            }
            if (clause.matches("^(?:请|麻烦)?(?:你)?(?:帮我|替我)?(?:在|用|使用)(?:手机(?:上|里)?的?)?计算器(?:里|中|上)?(?:计算|算|输入|求值|核对).*")) {
                return new IntentDecision(true, Reason.REGEX_CALCULATOR);
            }
            if (clause.matches(".*(?:在|到|用)(?:x|twitter|推特|抖音|微信|小红书|朋友圈).*(?:发|发布|post|编辑|保存草稿).*")
                    || clause.matches("^(?:请|帮我|替我)?(?:发推|发帖).*")
                    || clause.matches(".*发到(?:抖音|x|twitter|推特|微信|小红书|朋友圈).*")) {
                return new IntentDecision(true, Reason.REGEX_PLATFORM);
            }
            // A meal order needs an order verb followed by a quantity with a measure word (a
            // Chinese numeral or 1 to 99) or a meal noun.
            if (clause.matches(
                    "^(?:请|麻烦)?(?:你)?(?:帮我|替我)?(?:(?:在|用)?(?:美团外卖|美团|饿了么|淘宝闪购|京东外卖)(?:上|里)?)?(?:帮我|替我)?(?:点|订|叫|买)(?:(?:一|两|二|三|几|[1-9][0-9]?)?(?:份|碗|杯|顿)|个?(?:外卖|午餐|午饭|晚餐|晚饭|早餐|早饭|夜宵)).*")) {
                return new IntentDecision(true, Reason.REGEX_MEAL);
            }
            for (String marker : AUTOMATION_MARKERS) {
                if (clause.contains(marker)) {
                    return new IntentDecision(true, Reason.MARKER);
                }
            }
        }
        // The flag separates a request with a skipped negated or writing clause from plain text.
        return new IntentDecision(false, explanation ? Reason.EXPLANATION : Reason.NONE);
    }
}
