/*
 * Decides whether a task asks for a delivery-platform order. Quoted text is blanked and anything
 * after a body or content marker dropped, then the rest is split into clauses; negated or
 * explanation clauses are skipped. A clause matches on an ordering or payment verb when a listed
 * platform appears anywhere in the request, or on a generic order-takeout phrase.
 */
package com.almetor.sharkagent;

/** Recognizes an explicit positive instruction to order through 美团/饿了么 UI. */
final class MeituanOrderGuard {
    static boolean matches(String task) {
        if (task == null) {
            return false;
        }
        // Blanking four quote styles keeps quoted words from matching or supplying the platform
        // name.
        String elevated = task.replaceAll(
                "\"[^\"]*\"|“[^”]*”|‘[^’]*’|「[^」]*」", " ");
        String request = elevated.split("(?:正文|内容)(?:为|是)?[：:]", 2)[0];
        boolean trustedPlatform = request.matches("(?s).*(?:美团外卖|美团|饿了么).*");
        for (String rawClause : request.split("[，。；;\\n]")) {
            String clause = rawClause.trim();
            if (clause.matches("^(?:请|麻烦)?(?:你)?(?:帮我|替我)?(?:不要|别|不用|不必|请勿|勿).*")
                    || TaskIntent.decide(clause).reason == TaskIntent.Reason.EXPLANATION) {
                continue;
            }
            boolean ordering = trustedPlatform && clause.matches(
                    "(?s).*(?:点餐|点一份|订一份|叫外卖|点外卖|下单|付款|支付|提交订单).*");
            boolean quantifiedPurchase = clause.matches("(?s).*(?:点|订|叫)(?:一份)?外卖.*");
            if (ordering || quantifiedPurchase) {
                return true;
            }
        }
        return false;
    }
}
