/*
 * Reads the visible text of a phone screen snapshot to find one order total and one delivery
 * address, and renders them in Chinese for an approval prompt. inspect scans each non-blank line
 * for a total or address label, takes the text after the label or, when that is empty, the next
 * line, and collects the normalized values in insertion-ordered sets. A field is filled only when
 * exactly one distinct, well-formed value exists; a malformed value or two different ones mark a
 * conflict and leave it empty. The static helpers classify apps, submit buttons and payment
 * screens by their labels.
 */
package com.almetor.sharkagent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RemoteOrderContext {
    /**
     * Longer labels precede their prefixes in the alternation: if 实付 were tried first, '实付款 ¥5'
     * would capture '款 ¥5'.
     */
    private static final Pattern TOTAL_LABEL = Pattern.compile(
        "^(?:订单总额|订单金额|支付金额|实付款|实付金额|实付|应付金额|应付|"
            + "合计金额|合计|总计金额|总计|总金额|total amount|amount due|total)"
            + "[\\s:：]*(.*)$",
        Pattern.CASE_INSENSITIVE);
    /**
     * Accepts an optional currency prefix, up to nine integer digits with at most two decimals, an
     * optional yuan suffix and an optional fee-included note in ASCII or full-width brackets;
     * '¥23.5（含配送费）' gives group 2 '23.5'.
     */
    private static final Pattern MONEY = Pattern.compile(
        "^([¥￥$€£]|RMB|CNY)?\\s*([0-9]{1,9}(?:\\.[0-9]{1,2})?)"
            + "\\s*(元|人民币)?"
            + "(?:\\s*[（(](?:含配送费|含包装费|含税|包括配送费)[）)])?$",
        Pattern.CASE_INSENSITIVE);
    private static final Pattern DELIVERY_LABEL = Pattern.compile(
        "^(?:配送至|送至|收货地址|配送地址|送货地址|delivery address|"
            + "shipping address|deliver to)[\\s:：]*(.*)$",
        Pattern.CASE_INSENSITIVE);

    final String amount;
    final String delivery;
    /**
     * True only when the snapshot text is complete, is not a password screen, and both fields were
     * found.
     */
    private final boolean complete;
    /**
     * The conflict flags let description tell an ambiguous value apart from one that was never
     * found.
     */
    private final boolean conflictingAmount;
    private final boolean conflictingDelivery;

    private RemoteOrderContext(
        String amount,
        String delivery,
        boolean complete,
        boolean conflictingAmount,
        boolean conflictingDelivery) {
        this.amount = amount;
        this.delivery = delivery;
        this.complete = complete;
        this.conflictingAmount = conflictingAmount;
        this.conflictingDelivery = conflictingDelivery;
    }

    static RemoteOrderContext inspect(PhoneActionSnapshot snapshot) {
        if (snapshot == null) {
            return new RemoteOrderContext("", "", false, false, false);
        }
        List<String> lines = new ArrayList<>();
        // Splits on LF or CRLF; blank lines are dropped, so the next-line fallback skips them.
        for (String raw : snapshot.content.split("\\r?\\n")) {
            String line = normalize(raw);
            if (!line.isEmpty()) lines.add(line);
        }

        // Values are normalized before insertion, so '23.5元' and '¥23.50' count as one amount
        // while ¥23.50 and ¥24.00 conflict.
        Set<String> amounts = new LinkedHashSet<String>();
        Set<String> destinations = new LinkedHashSet<String>();
        boolean invalidAmount = false;
        boolean invalidDelivery = false;
        for (int index = 0; index < lines.size(); index++) {
            String line = lines.get(index);
            Matcher total = TOTAL_LABEL.matcher(line);
            if (total.matches()) {
                String candidate = total.group(1).trim();
                // When a label stands alone, its value is read from the following line; that line
                // is still scanned on the next pass.
                if (candidate.isEmpty() && index + 1 < lines.size()) {
                    candidate = lines.get(index + 1);
                }
                String money = parseMoney(candidate);
                // One unparseable total marks the amount as conflicting even if another label
                // parsed cleanly.
                if (money.isEmpty()) invalidAmount = true;
                else amounts.add(money);
            }
            Matcher delivery = DELIVERY_LABEL.matcher(line);
            if (delivery.matches()) {
                String candidate = delivery.group(1).trim();
                if (candidate.isEmpty() && index + 1 < lines.size()) {
                    candidate = lines.get(index + 1);
                }
                // Likewise, one placeholder or masked address empties the delivery field.
                if (!looksLikeAddress(candidate)) invalidDelivery = true;
                else destinations.add(candidate);
            }
        }

        boolean conflictingAmount = invalidAmount || amounts.size() > 1;
        boolean conflictingDelivery = invalidDelivery || destinations.size() > 1;
        // The size check leaves amount empty when no total label was found at all.
        String amount = !conflictingAmount && amounts.size() == 1
            ? amounts.iterator().next()
            : "";
        String delivery = !conflictingDelivery && destinations.size() == 1
            ? destinations.iterator().next()
            : "";
        boolean complete = snapshot.contentComplete
            && !snapshot.password
            && !amount.isEmpty()
            && !delivery.isEmpty();
        return new RemoteOrderContext(
            amount,
            delivery,
            complete,
            conflictingAmount,
            conflictingDelivery);
    }

    boolean isComplete() {
        return complete;
    }

    String description() {
        return "原生可见订单总额："
            + (amount.isEmpty()
                ? (conflictingAmount
                    ? "不明确或存在多个不同金额"
                    : "未找到明确的合计/实付金额")
                : amount)
            + "\n原生可见配送地址："
            + (delivery.isEmpty()
                ? (conflictingDelivery
                    ? "不明确、未完整显示或存在多个不同地址"
                    : "未找到明确的配送地址")
                : delivery)
            + "\n店铺与商品：请核对上方原生页面的完整可见文字；未独立核验商家、商品、数量及规格。"
            + "\n下单账号、收货人及联系方式：未独立核验；不能从上述文字推定。"
            + "\n以上仅为当前页面可见文字，不保证账号、商品或订单真实性；后续金额、地址或页面变化会使本次批准失效。";
    }

    /**
     * Prefix match on four app families; null returns false.
     */
    static boolean isFoodPackage(String packageName) {
        return packageName != null && (packageName.startsWith("com.sankuai.meituan")
            || packageName.startsWith("me.ele")
            || packageName.startsWith("com.taobao")
            || packageName.startsWith("com.jingdong"));
    }

    /**
     * The label must start with a submit phrase and may continue only after whitespace, a bracket,
     * a currency sign or a digit, so '提交订单 ¥23.50' matches and '下单须知' does not.
     */
    static boolean isOrderSubmission(String target) {
        return normalize(target).toLowerCase(Locale.ROOT).matches(
            "^(?:提交订单|立即下单|确认下单|下单|place order|submit order)"
                + "(?:[\\s（(¥￥$€£0-9].*)?$");
    }

    static boolean isPaymentBoundary(String pageLabel, String target) {
        String page = normalize(pageLabel).toLowerCase(Locale.ROOT);
        String label = normalize(target).toLowerCase(Locale.ROOT);
        // Either a checkout-like page or a pay, buy-now, transfer or top-up target is enough; both
        // are substring tests on lower-cased text.
        return page.matches(".*(?:收银台|确认支付|支付密码|cashier|checkout|payment|pay now).*")
            || label.matches(
                ".*(?:支付|付款|立即购买|转账|充值|pay now|buy now|transfer|top up).*");
    }

    private static String parseMoney(String value) {
        Matcher matcher = MONEY.matcher(value);
        if (!matcher.matches()) return "";
        String prefix = matcher.group(1);
        String suffix = matcher.group(3);
        // A currency marker is required, so a bare '23.50' is rejected.
        if (prefix == null && suffix == null) return "";
        // Prefix and suffix together are allowed only with a yuan-type prefix, so '$5元' is
        // rejected.
        if (prefix != null && suffix != null
            && !prefix.matches("(?i)[¥￥]|RMB|CNY")) return "";
        String symbol = prefix == null || prefix.matches("(?i)[¥￥]|RMB|CNY")
            ? "¥"
            : prefix;
        // setScale needs no rounding mode because the pattern allows at most two decimals; 'RMB
        // 23.5' becomes '¥23.50'.
        BigDecimal number = new BigDecimal(matcher.group(2)).setScale(2);
        return symbol + number.toPlainString();
    }

    private static boolean looksLikeAddress(String value) {
        // Rejects lengths outside 6 to 256 and any placeholder or not-set prompt.
        if (value.length() < 6 || value.length() > 256) return false;
        String lower = value.toLowerCase(Locale.ROOT);
        if (lower.matches(".*(?:请选择|选择地址|添加地址|新增地址|"
            + "添加收货地址|新增收货地址|填写|设置地址|完善|暂未|未设置|未选择|未填写|暂无|还没有|地址不可用|select|choose|unknown|not set|add address).*")) {
            return false;
        }
        // Phone numbers masked as three digits, four asterisks and four digits are removed first,
        // so a contact suffix passes while any other mask or ellipsis marks the address as
        // truncated.
        String withoutMasked = value.replaceAll("[0-9]{3}[*＊]{4}[0-9]{4}", "");
        if (withoutMasked.contains("*") || withoutMasked.contains("＊")
            || withoutMasked.contains("…") || withoutMasked.contains("...")) {
            return false;
        }
        // Needs an area or street word plus a numbered unit or a named complex; '北京市朝阳区中山路' has no
        // numbered unit and fails.
        boolean chineseAddress = withoutMasked.matches(
            ".*(?:省|市|区|县|镇|街|路|巷|弄|小区|园区|村|大厦|公寓).*")
            && withoutMasked.matches(
                ".*(?:[0-9一二三四五六七八九十]+(?:号|栋|幢|楼|单元|室)|"
                    + "小区|园区|大厦|公寓|村).*");
        // Needs a standalone number followed later by a street-type word, as in '12 Main St'.
        boolean roman = withoutMasked.matches(
            "(?i).*\\b[0-9]+\\b.*"
                + "\\b(?:street|st|road|rd|avenue|ave|lane|ln|drive|dr|"
                + "boulevard|blvd)\\b.*");
        return chineseAddress || roman;
    }

    private static String normalize(String value) {
        // Collapses tabs, spaces, no-break and ideographic spaces but keeps case.
        return value == null ? "" : value.replaceAll(
            "[\\t \\u00a0\\u3000]+",
            " ").trim();
    }
}
