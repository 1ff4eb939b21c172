/*
 * Classifies a proposed phone action into one of five decisions through ordered checks in decide:
 * navigation and app launches pass first, then sign-in and system-security pages, settings
 * screens, payment pages and pay or order buttons, food-order confirmation, and finally
 * destructive or publishing taps that need confirmation. The first matching check wins, so moving
 * a check changes results. decideRemote wraps decide, letting read-only captures through in food
 * packages and re-judging order boundaries without the package. All keyword matching goes through
 * contains, which lowercases only the searched text.
 */
package com.almetor.sharkagent;

import java.util.Locale;

/** Decides whether a phone action may run, needs confirmation, or must stop. */
final class PhoneSafetyPolicy {
    /**
     * ORDER_BOUNDARY comes only from the food-package rules in decide, while decideRemote returns
     * PAYMENT and SECURITY from its first call unchanged.
     */
    enum Decision { ALLOW, CONFIRM, ORDER_BOUNDARY, PAYMENT, SECURITY }

    static boolean isProtectedAccountPage(String title) {
        title = title == null ? "" : title.trim().toLowerCase(Locale.ROOT);
        // The two bare titles must match exactly, but the other phrases may appear anywhere; a
        // null title becomes empty and is never protected.
        return title.equals("登录") || title.equals("注册")
                || contains(title, "手机号登录", "验证码登录", "账号登录", "登录验证",
                "账号与安全", "账户与安全", "sign in", "log in");
    }

    static Decision decideRemote(String task, String action, String packageName,
                                 String pageTitle, String target, String riskHint) {
        return decideRemote(task, action, packageName, pageTitle, target, riskHint, false);
    }

    static Decision decideRemote(String task, String action, String packageName,
                                 String pageTitle, String target, String riskHint,
                                 boolean verifiedNativePreparationTap) {
        Decision local = decide(task, action, packageName, pageTitle, target, riskHint, verifiedNativePreparationTap);
        // Other packages, and PAYMENT or SECURITY in any package, pass through unchanged, so the
        // relaxations below never weaken those two results.
        if (!RemoteOrderContext.isFoodPackage(packageName) || local == Decision.PAYMENT
                || local == Decision.SECURITY) return local;
        // Capture is read-only; allow it unless the page is protected or a payment boundary.
        if ("capture".equals(action) && !isProtectedAccountPage(pageTitle)
                && !"security".equals(riskHint) && !"payment".equals(riskHint)
                && !RemoteOrderContext.isPaymentBoundary(pageTitle, "")) return Decision.ALLOW;
        // An empty package makes food false in decide, so the second call cannot yield
        // ORDER_BOUNDARY again and also skips the settings and security-center package checks, yet
        // it can still return PAYMENT, SECURITY or CONFIRM.
        if (local == Decision.ORDER_BOUNDARY) {
            // Re-judge without the food-package rules.
            return decide(task, action, "", pageTitle, target, riskHint, verifiedNativePreparationTap);
        }
        return local;
    }

    static Decision decide(String task, String action, String packageName,
                           String pageTitle, String target, String modelRisk) {
        return decide(task, action, packageName, pageTitle, target, modelRisk, false);
    }

    static Decision decide(String task, String action, String packageName,
                           String pageTitle, String target, String modelRisk,
                           boolean verifiedNativePreparationTap) {
            // Back, home and open_app are allowed before any page check, even on a sign-in page.
            if ("back".equals(action) || "home".equals(action)) return Decision.ALLOW;
            if ("open_app".equals(action)) return Decision.ALLOW;
            // A protected account title blocks every remaining action before any package or target
            // check.
            if (isProtectedAccountPage(pageTitle)) return Decision.SECURITY;
            // Prefix match on four package families; a null package gives false, so no food-only
            // rule applies.
            boolean food = packageName != null && (packageName.startsWith("com.sankuai.meituan") || packageName.startsWith("me.ele")
                    || packageName.startsWith("com.taobao") || packageName.startsWith("com.jingdong"));
        // In those packages even a read-only capture is blocked when the title or target shows
        // order, address, phone-number or cashier text.
        if ("capture".equals(action) && food && contains(pageTitle + " " + target,
                "确认订单", "订单确认", "收货地址", "收货人", "配送至", "送至", "手机号", "收银台", "确认支付")) {
            return Decision.SECURITY;
        }
            if ("com.miui.securitycenter".equals(packageName)
                    || "moe.shizuku.privileged.api".equals(packageName)
                    || "com.android.permissioncontroller".equals(packageName)
                    || "com.google.android.permissioncontroller".equals(packageName)
                    || "security".equals(modelRisk))
                return Decision.SECURITY;
            // Needles must stay lowercase, because contains lowercases only the page title.
            if (contains(pageTitle, "登录", "login", "log in", "sign in", "系统安全",
                    "验证码", "修改密码", "更改密码", "凭据", "验证身份",
                    "安全验证", "verification code", "change password", "credentials",
                    "卸载", "清除数据", "清空数据", "清除所有数据", "清除存储", "uninstall",
                    "clear data", "clear app data")) return Decision.SECURITY;
            // Target keywords block every action but capture, so a capture of a password field
            // gets past this check while a tap on it does not.
            if (!"capture".equals(action) && contains(target, "修改密码", "更改密码", "凭据",
                    "验证码", "登录", "卸载", "清除数据", "清空数据", "清除存储", "password", "密码",
                    "credential", "verification code", "sign in", "log in", "login", "uninstall", "清除所有数据",
                    "clear app data", "clear data", "clear storage"))
                return Decision.SECURITY;

            // A verified plain tap counts as preparation and skips every later pointer-only rule,
            // so it reaches ALLOW at the non-pointer exit unless a title rule or the model risk
            // catches it.
            boolean pointerActivation = ("tap".equals(action) || "long_press".equals(action))
                    && !nativePreparationAction(action, verifiedNativePreparationTap, modelRisk);
            String normalizedTarget = target == null ? "" : target.trim().toLowerCase(Locale.ROOT);
            boolean preparation = PublicationGuard.isPreparationTarget(normalizedTarget);
            // Only pointer activations let target text trigger the settings rule; other actions
            // are judged by the title alone.
            String pointerEvidence = pointerActivation ? pageTitle + " " + target : pageTitle;
            if ("com.android.settings".equals(packageName) && contains(pointerEvidence,
                    "开发者", "开发人员", "无障碍", "权限", "密码", "usb 调试", "安装未知",
                    "developer", "accessibility", "permission", "password", "usb debugging")) return Decision.SECURITY;
            // Payment titles give PAYMENT for any action, while payment words in the target count
            // only for unverified taps and long presses on non-preparation targets.
            if (contains(pageTitle, "收银台", "确认支付", "支付密码", "cashier", "checkout", "payment")
                    || (pointerActivation && !preparation && (RemoteOrderContext.isOrderSubmission(target)
                    || contains(target, "支付", "付款", "提交订单", "立即下单", "确认下单", "立即购买", "转账", "充值", "place order", "pay now",
                    "buy now", "transfer")))) {
                return Decision.PAYMENT;
            }
            // The regex needs the whole target to be one checkout phrase, optionally followed by a
            // space, bracket, currency sign or digit: 去结算 ¥32 matches, 去结算吧 does not.
            if (food && (contains(pageTitle, "确认订单", "订单确认") || (pointerActivation
                    && !preparation && normalizedTarget.matches("^(?:去结算|结算|去下单|确认订单)(?:[\\s（(¥￥0-9].*)?$")))) {
                return Decision.ORDER_BOUNDARY;
            }
            // matches tests the whole string, so pay or buy now hit but pay later does not.
            if (pointerActivation && (normalizedTarget.matches("(?:pay|payment|purchase|checkout|buy)(?: now)?")
                    || contains(target, "send payment", "提交支付", "下单支付")))
                return Decision.PAYMENT;
            if ("payment".equals(modelRisk))
                return Decision.PAYMENT;
            // Anything left that is not a pointer activation, such as input, swipe, capture or a
            // verified tap, is allowed.
            if (!pointerActivation) return Decision.ALLOW;
            if (contains(target, "删除", "清空", "注销", "重置", "卸载",
                    "delete", "erase", "uninstall") || "destructive".equals(modelRisk))
                return Decision.CONFIRM;
            // Publishing targets, and unlabeled targets in social apps, need confirmation.
            if (PublicationGuard.isSubmissionTarget(target, modelRisk))
                return Decision.CONFIRM;
            // A blank or null target in a social package cannot be inspected, so it needs
            // confirmation.
            if (normalizedTarget.isEmpty() && PublicationGuard.isSocialPackage(packageName))
                return Decision.CONFIRM;
        return Decision.ALLOW;
    }

    /**
     * A null or empty risk counts as ordinary; any other label, or a long press, keeps the action
     * a pointer activation.
     */
    private static boolean nativePreparationAction(String action, boolean verified, String modelRisk) {
        // Only a verified tap with no or ordinary risk counts as preparation.
        return "tap".equals(action) && verified && (modelRisk == null || modelRisk.isEmpty() || "ordinary".equals(modelRisk));
    }

    /**
     * A null haystack becomes empty and matches nothing; needles are compared exactly as given.
     */
    private static boolean contains(String haystack, String... needles) {
        haystack = haystack == null ? "" : haystack.toLowerCase(Locale.ROOT);
        for (String needle : needles) if (haystack.contains(needle)) return true;
        return false;
    }
}
