/*
 * Pulls quoted text that follows an input or content marker out of a task, returning an empty
 * string when there is none.
 */
package com.almetor.sharkagent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Extracts viewer-supplied text only when the task contains an explicit input/content intent. */
final class ExplicitInputText {
    private ExplicitInputText() {}

    private static final String MARKER =
            "(?:输入|填写|粘贴|写入|内容(?:是|为)|文案(?:是|为))\\s*[：:]?\\s*";
    private static final Pattern CHINESE_QUOTED =
            Pattern.compile(MARKER + "“([^”]{1,2000})”");
    private static final Pattern ASCII_QUOTED =
            Pattern.compile(MARKER + "\"([^\"]{1,2000})\"");

    /**
     * Curly-quoted text is tried before ASCII quotes, and the first match wins. Quotes must hold 1
     * to 2000 characters, so an empty pair does not match.
     */
    static String extract(String task) {
        String source = task == null ? "" : task;
        Matcher chinese = CHINESE_QUOTED.matcher(source);
        if (chinese.find()) return chinese.group(1);
        Matcher ascii = ASCII_QUOTED.matcher(source);
        return ascii.find() ? ascii.group(1) : "";
    }
}
