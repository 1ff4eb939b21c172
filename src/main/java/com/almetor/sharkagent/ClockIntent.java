/*
 * Recognizes short Chinese or English requests to start a countdown timer or set an alarm, and
 * turns them into a Request, or null when the text is not such a request. parse lowercases and
 * screens the text, chooses timer or alarm by keyword, then hands it to timer or alarm. Those read
 * durations or a clock time with regular expressions and convert numerals through number.
 * Request.describe then renders the result as a confirmation sentence.
 */
package com.almetor.sharkagent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ClockIntent {
    /**
     * Holds either a timer length in seconds or an alarm hour and minute; the timer flag says
     * which fields carry meaning, and the others stay zero.
     */
    static final class Request {
        final boolean timer;
        final int seconds;
        final int hour;
        final int minute;
        private Request(boolean timer, int seconds, int hour, int minute) {
            this.timer = timer; this.seconds = seconds; this.hour = hour; this.minute = minute;
        }
        static Request timer(int seconds) { return new Request(true, seconds, 0, 0); }
        static Request alarm(int hour, int minute) { return new Request(false, 0, hour, minute); }
        String describe() {
            if (!timer) return String.format(Locale.ROOT, "已请求系统时钟设置 %02d:%02d 的闹钟，请以时钟应用为准。", hour, minute);
            // Only non-zero parts are listed, e.g. 5400 seconds gives 1 hour and 30 minutes with
            // no seconds part.
            int h = seconds / 3600, m = seconds % 3600 / 60, s = seconds % 60;
            List<String> parts = new ArrayList<>();
            if (h > 0) parts.add(h + " 小时");
            if (m > 0) parts.add(m + " 分钟");
            if (s > 0) parts.add(s + " 秒");
            return "已请求系统时钟开始计时 " + String.join(" ", parts) + "，请以时钟应用为准。";
        }
    }

    private ClockIntent() {}

    /**
     * Any match rejects the text: question forms, cancel/stop/pause words and a trailing question
     * particle, so only direct commands set anything.
     */
    private static final String NOT_A_REQUEST =
            "怎么|如何|什么是|为什么|是什么|能不能|可以吗|吗[？?]?$|"
            + "取消|删除|关闭|关掉|停止|暂停|"
            + "\\bcancel\\b|\\bdelete\\b|turn off|how to|what is";
    /**
     * Text about posting, sending, forwarding or ordering is rejected even when it mentions a
     * time.
     */
    private static final String PUBLISHING =
            "发布|发帖|发推|发抖音|推特|twitter|抖音|douyin|发送|转发|外卖|下单";
    /**
     * Captures either Arabic digits or a run of Chinese numerals, both of which number converts.
     */
    private static final String NUM =
            "(\\d+|[零〇一二两三四五六七八九十百]+)";
    private static final Pattern HALF_HOUR = Pattern.compile(
            NUM + "\\s*个?半(?:小时|钟头)");
    private static final Pattern PLAIN_HALF_HOUR = Pattern.compile(
            "半\\s*个?(?:小时|钟头)");
    private static final Pattern DURATION = Pattern.compile(
            NUM + "\\s*(?:个)?(小时|钟头|分钟|分|秒钟|秒|"
            + "hours?|hrs?|minutes?|mins?|seconds?|secs?)(?![a-z])");
    /**
     * Group 1 is an optional time-of-day word, group 2 the hour, group 3 the minute part (half or
     * a number), and group 4 the number inside group 3.
     */
    private static final Pattern CLOCK_TIME = Pattern.compile(
            "(凌晨|早上|早晨|上午|中午|下午|傍晚|晚上|今晚|明早)?\\s*"
            + NUM + "\\s*(?:点钟|点|时|:|：)"
            + "\\s*(半|" + NUM + ")?\\s*分?");

    static Request parse(String task) {
        if (task == null) return null;
        String text = task.toLowerCase(Locale.ROOT).trim();
        // Texts longer than 80 characters are treated as not a clock request.
        if (text.isEmpty() || text.length() > 80) return null;
        if (Pattern.compile(NOT_A_REQUEST).matcher(text).find()) return null;
        if (Pattern.compile(PUBLISHING).matcher(text).find()) return null;
        boolean timerWord = text.matches("(?s).*(?:计时|定时|倒计时|timer|countdown).*");
        boolean alarmWord = text.matches("(?s).*(?:闹钟|闹铃|叫我起床|叫醒我|alarm|wake me).*");
        // Rejects text with neither kind of keyword and also text with both, since the kind would
        // be ambiguous.
        if (timerWord == alarmWord) return null;
        return timerWord ? timer(text) : alarm(text);
    }

    private static Request timer(String text) {
        long total = 0;
        boolean any = false;
        // Only the first numbered half-hour phrase counts, and the plain half-hour form is checked
        // only when none is found; e.g. "1个半小时" adds 3600 + 1800 = 5400 seconds.
        Matcher half = HALF_HOUR.matcher(text);
        if (half.find()) {
            Integer n = number(half.group(1));
            if (n == null) return null;
            total += n * 3600L + 1800;
            any = true;
            // The matched phrase is replaced with a space before the unit scan below runs on the
            // remaining text.
            text = text.substring(0, half.start()) + " " + text.substring(half.end());
        } else if (PLAIN_HALF_HOUR.matcher(text).find()) {
            total += 1800;
            any = true;
            text = PLAIN_HALF_HOUR.matcher(text).replaceFirst(" ");
        }
        Matcher m = DURATION.matcher(text);
        // Every unit match is summed, so "1小时20分钟" yields 3600 + 1200 = 4800; one unparsable
        // number aborts the whole request.
        while (m.find()) {
            Integer n = number(m.group(1));
            if (n == null) return null;
            String unit = m.group(2);
            // Units starting with "h" cover hour, hours, hr and hrs; "分" or "min" prefixes give
            // minutes, and everything else is seconds.
            long mult = (unit.startsWith("小时") || unit.equals("钟头") || unit.startsWith("h")) ? 3600
                    : (unit.startsWith("分") || unit.startsWith("min")) ? 60 : 1;
            total += n * mult;
            any = true;
        }
        // A timer needs at least one recognized duration and a total from 1 second to 24 hours.
        return any && total >= 1 && total <= 86400 ? Request.timer((int) total) : null;
    }

    private static Request alarm(String text) {
        Matcher m = CLOCK_TIME.matcher(text);
        // Only the first clock time in the text is used.
        if (!m.find()) return null;
        Integer hour = number(m.group(2));
        if (hour == null) return null;
        int minute = 0;
        String minutes = m.group(3);
        if (minutes != null && !minutes.isEmpty()) {
            if (minutes.equals("半")) minute = 30;
            else { Integer parsed = number(minutes); if (parsed == null) return null; minute = parsed; }
        }
        String period = m.group(1) == null ? "" : m.group(1);
        // Afternoon and evening words move hours below 12 into the 24-hour range, e.g. 下午3点
        // becomes 15:00; noon moves only hours below 11, so 中午12点 stays 12; early-morning 12
        // becomes 0.
        if (period.matches("下午|傍晚|晚上|今晚") && hour < 12) hour += 12;
        else if (period.equals("中午") && hour < 11) hour += 12;
        else if (period.equals("凌晨") && hour == 12) hour = 0;
        // Out-of-range values such as 25点 or 70分 give null rather than being wrapped.
        return hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59
                ? Request.alarm(hour, minute) : null;
    }

    /**
     * Returns null for empty input, unknown characters, or digit strings longer than four
     * characters, which fall through to the numeral loop and fail there.
     */
    static Integer number(String value) {
        if (value == null || value.isEmpty()) return null;
        if (value.matches("\\d{1,4}")) return Integer.parseInt(value);
        int total = 0;
        int current = 0;
        for (char c : value.toCharArray()) {
            // indexOf returns -1 for characters outside one to nine, so digit becomes 0 and only
            // the zero, ten and hundred checks can still accept the character.
            int digit = (c == '零' || c == '〇') ? 0 : c == '两' ? 2 : "一二三四五六七八九".indexOf(c) + 1;
            // A ten or hundred multiplies the pending digit, or 1 when none precedes it, and adds
            // it to the total; e.g. 二十五 adds 20, then 5 remains pending for 25, and 一百零五 gives 100
            // + 5.
            if (digit > 0 || c == '零' || c == '〇') current = digit;
            else if (c == '十') { total += (current == 0 ? 1 : current) * 10; current = 0; }
            else if (c == '百') { total += (current == 0 ? 1 : current) * 100; current = 0; }
            else return null;
        }
        return total + current;
    }
}
