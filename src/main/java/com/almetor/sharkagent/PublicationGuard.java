/*
 * Classifies agent tasks and tap targets to decide whether a UI action would publish content, and
 * blocks submitting taps when the task asks for a private audience that is not yet verified. Every
 * input passes through normalized first, so the patterns are written in lower case. blocks calls
 * requiresPrivateAudience and isSubmissionTarget, which defers to isPreparationTarget.
 * isPublicationTask scans the task clause by clause and ignores quoted and negated text.
 */
package com.almetor.sharkagent;

import java.util.Locale;

final class PublicationGuard {
    /**
     * Lookarounds make the English names count only as standalone tokens, so the x in 'box' or
     * 'x1' does not match; the Chinese alternative has no boundary check.
     */
    private static final String X_PLATFORM =
        "(?:(?<![a-z0-9_])(?:twitter|x)(?![a-z0-9_])|推特)";

    /**
     * One package must match exactly, the other by prefix; null returns false.
     */
    static boolean isSocialPackage(String packageName) {
        return "com.twitter.android".equals(packageName)
            || (packageName != null
            && packageName.startsWith("com.ss.android.ugc.aweme"));
    }

    static boolean isPreparationTarget(String target) {
        String label = normalized(target);
        // Whole-label match, so '下一步' counts but '下一步吧' does not.
        return label.matches("^(?:进入发布页|发布设置|结算说明|查看订单|订单详情|"
            + "选择素材|编辑草稿|预览|下一步|返回|打开草稿箱)$");
    }

    static boolean isSubmissionTarget(String target, String risk) {
        if ("external".equals(risk)) return true;
        String label = normalized(target);
        // Checked first so a navigation label such as '进入发布页', which contains 发布, is not taken for
        // a submit button.
        if (isPreparationTarget(label)) return false;
        // Chinese verbs match anywhere; English verbs need word boundaries, so 'postcard' fails
        // while 'post now' passes.
        return label.matches(".*(?:发表|发布|发帖|发推|发日常|投稿|发送|转发).*")
            || label.matches(".*\\b(?:send|publish|post|tweet)\\b.*");
    }

    static boolean isPublicationTask(String task) {
        return isPublicationTask(task, false);
    }

    static boolean isXPublicationTask(String task) {
        return isPublicationTask(task, true);
    }

    private static boolean isPublicationTask(
            String task,
            boolean requireX) {
        if (TaskIntent.decide(task).reason
            == TaskIntent.Reason.EXPLANATION) return false;
        String visibleTask = normalized(task)
            .replaceAll("\"[^\"]*\"|“[^”]*”|‘[^’]*’|「[^」]*」", " ");
        // One qualifying clause is enough to return true.
        for (String rawClause : visibleTask.split("[，。；;\\n]")) {
        String clause = rawClause.trim();
        // A clause that opens with a negation, optionally after words like 请 or 帮我, is skipped
        // whole; '请不要发布' yields nothing.
        if (clause.matches("^(?:请|先|麻烦)?(?:你)?"
            + "(?:帮我|替我)?(?:不要|别|不用|不必|请勿|勿|do not\\b|don't\\b|never\\b).*")) {
            continue;
        }
        // A historical phrase such as “已经发布” describes a completed
        // result, not a command to publish again.
        clause = clause.replaceAll("已经发布|已发布|发布记录|发布效果|发布结果",
            " ");
        // Matches a 发 verb with optional counter and preposition before the platform name, as in
        // '发一条到x', or a clause opening with 发推 or 发推文; the lookahead rejects 推特, 推荐 and 推广.
        boolean naturalX = clause.matches(
            ".*发(?:布|表|帖|送)?\\s*(?:(?:一\\s*)?[个条]\\s*)?"
            + "(?:(?:到|在|往|至)\\s*)?" + X_PLATFORM + ".*")
            || clause.matches(
                "^(?:请|麻烦)?(?:你)?(?:帮我|替我|给我)?"
                + "(?:直接|先)?发\\s*(?:(?:一\\s*)?[个条]\\s*)?"
                + "推(?:文)?(?!特|荐|广).*");
        boolean published = naturalX
            || clause.matches(".*(?:发布|发表|发帖|发推|发日常|"
                + "发朋友圈|发到|发送|转发|帮我发|替我发).*")
            || clause.matches(".*(?:x|twitter|推特|抖音|朋友圈)"
                + ".*(?:发|post|tweet|publish).*")
            || clause.matches("^(?:please )?(?:post|tweet|publish|send)\\b.*");
        // With requireX the clause must also name the platform; '发朋友圈' passes the generic test but
        // not this one.
        if (published && (!requireX || naturalX
                || clause.matches(".*" + X_PLATFORM + ".*"))) return true;
        }
        return false;
    }

    static boolean requiresPrivateAudience(String task) {
        String value = normalized(task);
        return value.contains("仅自己可见")
            || value.contains("仅我可见")
            || value.contains("私密")
            || value.contains("only me")
            || value.contains("only myself")
            || value.contains("private");
    }

    static boolean isPrivateAudienceControl(String target) {
        return normalized(target).matches(
            "(?:(?:谁可以看|可见范围|谁能看|visibility)[ :：]*)?"
                + "(?:私密[ ·:：]*)?(?:仅自己可见|仅我可见|only me)");
    }

    static boolean blocks(String task,
                          String action,
                          String target,
                          String targetRisk,
                          boolean privateAudienceVerified) {
        return blocks(task, action, target, targetRisk,
            privateAudienceVerified, false);
    }

    static boolean blocks(String task,
                          String action,
                          String target,
                          String targetRisk,
                          boolean privateAudienceVerified,
                          boolean preparationPanel) {
        // A preparation panel lets taps through only when their risk is absent, empty or ordinary.
        if ("tap".equals(action) && preparationPanel
            && (targetRisk == null || targetRisk.isEmpty()
                || "ordinary".equals(targetRisk))) return false;
        if (!requiresPrivateAudience(task)
            || !("tap".equals(action) || "long_press".equals(action))) {
            return false;
        }
        String label = normalized(target);
        // A tap with no readable label is blocked because it cannot be classified.
        if (label.isEmpty()) return true;
        return isSubmissionTarget(label, targetRisk) && !privateAudienceVerified;
    }

    private static String normalized(String value) {
        return value == null ? ""
            : value.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }
}
