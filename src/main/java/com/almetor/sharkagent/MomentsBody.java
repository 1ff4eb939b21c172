/*
 * Picks a reusable post body from a chat history. usable accepts text only when its trimmed form
 * is non-empty, at most 1000 code points, and free of tool markup, code fences, status phrases and
 * a leading platform label. fromHistory walks the JSON history backward and returns the first
 * usable reply among the last three assistant turns.
 */
package com.almetor.sharkagent;

import org.json.JSONArray;
import org.json.JSONObject;

final class MomentsBody {
    private static final int LOOKBACK_ASSISTANT_REPLIES = 3;
    /**
     * (?is) makes the match case-insensitive and lets dots cross newlines. The surrounding .* is
     * needed because matches() must cover the whole string, so the pattern hits a marker anywhere
     * in the body.
     */
    private static final String MARKUP =
            "(?is).*(?:dsml|<\\s*/?\\s*(?:tool|invoke|parameter|calls)\\b|android_computer_use|"
                    + "\\bfunction_calls?\\b|```).*";
    private static final String STATUS =
            "(?s).*(?:尚未发布|结果待核对|勿重复发布|已停止|任务已停止|控件树|无法确认|"
                    + "ACCESSIBILITY_|CANCELLED|CONFIRMATION_).*";

    private MomentsBody() {}

    static boolean usable(String raw) {
        if (raw == null) return false;
        String body = raw.trim();
        // Length in code points is checked before any regex classification.
        return !body.isEmpty() && body.codePointCount(0, body.length()) <= 1000
                && !body.matches(MARKUP) && !body.matches(STATUS)
                && !body.matches("^(?:朋友圈|X|抖音|微信)[：: 阶段].*");
    }

    static String fromHistory(String historyJson) {
        if (historyJson == null || historyJson.isEmpty()) return "";
        try {
            JSONArray history = new JSONArray(historyJson);
            // Scan at most the last few assistant replies, newest first.
            int scanned = 0;
            // An assistant reply that is not usable still counts toward the three, so older
            // replies are never reached. User and other turns are skipped without counting.
            for (int i = history.length() - 1; i >= 0 && scanned < LOOKBACK_ASSISTANT_REPLIES; --i) {
                JSONObject turn = history.getJSONObject(i);
                if (!"assistant".equals(turn.optString("role"))) continue;
                ++scanned;
                String content = turn.optString("content");
                if (usable(content)) return content.trim();
            }
        } catch (Exception ignored) { }
        return "";
    }
}
