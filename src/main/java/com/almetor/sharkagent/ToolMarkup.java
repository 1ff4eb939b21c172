/*
 * Detects bar-delimited DSML tags in model text and, when any are present, strips them and appends
 * a fixed notice that no phone action ran; text without such tags, including null, is returned
 * unchanged.
 */
package com.almetor.sharkagent;

final class ToolMarkup {
    static final String NOTHING_RAN = "这次没有执行任何手机操作。想让我发布内容，请直接说，例如：在 X 发布。正文：……";
    private static final String BAR = "[|｜\\u2223]";
    private static final String TAG = "<\\s*/?\\s*" + BAR + "\\s*DSML\\s*" + BAR + "[^>]*>";
    private ToolMarkup() {}

    static boolean has(String text) {
        return text != null && text.matches("(?is).*" + TAG + ".*");
    }

    static String clean(String text) {
        if (!has(text)) return text;
        // Whole calls blocks are removed first, then stray tags, then blank lines and trailing
        // spaces are tidied; an empty result yields the notice alone.
        String out = text.replaceAll("(?is)<\\s*" + BAR + "\\s*DSML\\s*" + BAR
                        + "\\s*calls\\s*>.*?</\\s*" + BAR + "\\s*DSML\\s*" + BAR
                        + "\\s*calls\\s*>", " ")
                .replaceAll("(?is)" + TAG, " ")
                .replaceAll("(?i)<br\\s*/?>", "\n")
                .replaceAll("[ \\t]+\\n", "\n")
                .replaceAll("\\n{3,}", "\n\n")
                .trim();
        return out.isEmpty() ? NOTHING_RAN : out + "\n\n（" + NOTHING_RAN + "）";
    }
}
