/*
 * Turns a spoken or typed app name into an installed package id, where the installed map is keyed
 * by package id with a display label as value. It tries, in order, an exact package id, the alias
 * table, a unique label equal to the folded request, and then a unique label containing it. When
 * nothing matches, or more than one label matches, it returns the trimmed request unchanged.
 */
package com.almetor.sharkagent;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class AppResolver {
    /**
     * Keys must already be in the folded form key() produces; each array lists packages in
     * preference order, and the first installed one wins.
     */
    private static final Map<String, String[]> ALIASES = new LinkedHashMap<>();

    static {
        ALIASES.put("抖音", new String[]{
                "com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.mobile",
                "com.ss.android.ugc.aweme.lite"});
        // Shares the same array as the entry above, so that entry must be put first.
        ALIASES.put("douyin", ALIASES.get("抖音"));
        ALIASES.put("推特", new String[]{"com.twitter.android"});
        ALIASES.put("twitter", ALIASES.get("推特"));
        ALIASES.put("x", ALIASES.get("推特"));
        ALIASES.put("美团外卖", new String[]{"com.sankuai.meituan.takeoutnew"});
        ALIASES.put("美团", new String[]{"com.sankuai.meituan", "com.sankuai.meituan.takeoutnew"});
        ALIASES.put("微信", new String[]{"com.tencent.mm"});
        ALIASES.put("wechat", ALIASES.get("微信"));
    }

    private AppResolver() {}

    private static String key(String value) {
        // Null folds to "", and the result drops every whitespace and separator character, so "We
        // Chat" becomes "wechat".
        return value == null ? "" : value.toLowerCase(Locale.ROOT)
                .replaceAll("[\\s\\p{Z}]+", "");
    }

    static String resolve(String requested, Map<String, String> installed) {
        if (requested == null) return "";
        String req = requested.trim();
        if (req.isEmpty() || installed == null || installed.isEmpty()) return req;
        if (installed.containsKey(req)) return req;

        String wanted = key(req);
        String[] aliases = ALIASES.get(wanted);
        if (aliases != null) {
            for (String pkg : aliases) {
                if (installed.containsKey(pkg)) return pkg;
            }
        }
        // Exact localized app names are unambiguous after whitespace folding.
        String exact = null;
        for (Map.Entry<String, String> app : installed.entrySet()) {
            if (key(app.getValue()).equals(wanted)) {
                // A second equal label makes the name ambiguous, so the request comes back
                // unchanged.
                if (exact != null) return req;
                exact = app.getKey();
            }
        }
        if (exact != null) return exact;

        // A short spoken substring is not precise enough to mutate input;
        // only a unique contained name is accepted.
        String partial = null;
        // A one-character request such as "a" would match almost any label, so it is returned as
        // given.
        if (wanted.length() < 2) return req;
        for (Map.Entry<String, String> app : installed.entrySet()) {
            if (key(app.getValue()).contains(wanted)) {
                if (partial != null) return req;
                partial = app.getKey();
            }
        }
        return partial != null ? partial : req;
    }
}
