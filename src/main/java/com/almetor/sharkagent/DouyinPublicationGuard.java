/*
 * Tells whether a task asks to publish on Douyin, ignoring text the user quotes or supplies as a
 * post body. Quoted spans and everything after the first body or content marker are removed. What
 * is left must name the platform and must not be an explanation according to TaskIntent. After
 * that, any single clause that is not negated or explanatory and carries a publish, upload or send
 * verb yields true.
 */
package com.almetor.sharkagent;

import java.util.Locale;

/**
 * Decides whether a request targets Douyin publication, independent from quoted content.
 */
final class DouyinPublicationGuard {
    static boolean matches(String task) {
        if (task == null) {
            return false;
        }
        String instructions = task.toLowerCase(Locale.ROOT)
                .replaceAll("\"[^\"]*\"|“[^”]*”|‘[^’]*’|「[^」]*」", " ")
                .split("(?:正文|内容)(?:为|是)?[：:]", 2)[0];
        if (!instructions.matches("(?s).*(?:抖音|\\bdouyin\\b|\\baweme\\b|com\\.ss\\.android\\.ugc\\.aweme).*")) {
            return false;
        }
        if (TaskIntent.decide(instructions).reason == TaskIntent.Reason.EXPLANATION) {
            return false;
        }

        for (String part : instructions.split("[，。；;\\n]")) {
            String clause = part.trim();
            if (clause.matches("^(?:请|麻烦)?(?:你)?(?:帮我|替我)?(?:不要|别|不用|不必|请勿|勿|do not\\b|don't\\b|never\\b).*")
                    || TaskIntent.decide(clause).reason == TaskIntent.Reason.EXPLANATION) {
                continue;
            }
            // Mentions of past publications or their results are blanked, so they alone do not
            // count as a request.
            clause = clause.replaceAll("已经发布|已发布|发布记录|发布效果|发布结果", " ");
            if (clause.matches("(?s).*(?:抖音|douyin|aweme).*发.*")) {
                return true;
            }
            if (clause.matches("(?s).*(?:发布|发表|上传|发日常|发到|发(?:个|条|一个|一条)?抖音|帮我发|替我发|都发|\\b(?:publish|post|upload)\\b).*")) {
                return true;
            }
        }
        return false;
    }
}
