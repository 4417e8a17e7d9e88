/*
 * Decides whether a list of text lines holds a money amount. containsAmount walks the lines in
 * order and normalizes each one. It skips a line holding only a compact digit stamp when a
 * neighbouring line has a date label, and blanks out date and time spans. It then checks every
 * number AmountParser finds against range, precision, unit and context rules. A number counts when
 * it has a currency sign or is negative, or when its own line or an adjacent line names an amount;
 * lines naming an order or account number accept only numbers with a currency sign.
 */
package rules;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AmountDetector {
    /**
     * Matches whose absolute value exceeds this bound of 10^12 are skipped.
     */
    public static final BigDecimal MAX_AMOUNT = new BigDecimal("1000000000000");
    public static final Pattern CURRENCY_PATTERN = Pattern.compile(
            "(?iu)(人民币|RMB|CNY|CN¥|USD|US\\$|EUR|GBP|HK\\$|NT\\$|¥|￥|\\$|€|£|₩|₽|₹|₫|฿|₱|₺|₪|₦|元|圆|块|塊|円|원)"
    );
    public static final Pattern AMOUNT_KEYWORD_PATTERN = Pattern.compile(
            "(?iu)(金额|实付(?:款|价|金额)?|应付(?:款|金额)?|实收|应收|商品总价|总价|总额|合计|总计|小计|付款|支付|退款|收款|到账|扣款|成交价|售价|原价|现价|优惠)"
    );
    public static final Pattern UNIT_PATTERN = Pattern.compile(
            "(?iu)^\\s*(%|％|折|年|月|日|时|分|秒|天|周|件|个|次|期|公里|km|kg|g|gb|mb|kb)"
    );
    public static final Pattern ORDER_ID_PATTERN = Pattern.compile(
            "(?iu)(订单号|订单编号|交易号|流水号|商户号|账号|卡号|手机号|电话|编号|验证码|取件码|密码|order\\s*id|transaction\\s*id)"
    );
    public static final Pattern DATE_KEYWORD_PATTERN = Pattern.compile("(?iu)(日期|时间|date|time)");
    /**
     * Matches a whole token of 8, 12 or 14 digits starting with 19 or 20; containsAmount uses it
     * with matches(), so the entire line must be such a stamp.
     */
    public static final Pattern COMPACT_DATE_PATTERN = Pattern.compile(
            "(?<!\\d)(?:19|20)\\d{6}(?:\\d{4}(?:\\d{2})?)?(?!\\d)"
    );
    /**
     * Spans blanked by maskDates: year-month-day with separators or 年月日, short pairs split by - or
     * /, clock times, a date label followed by an 8-digit stamp, and 12- or 14-digit stamps.
     */
    public static final Pattern DATE_PATTERN = Pattern.compile(
            "(?iu)(?<!\\d)\\d{4}\\s*(?:[-/.]\\s*\\d{1,2}\\s*[-/.]\\s*\\d{1,2}|年\\s*\\d{1,2}\\s*月\\s*\\d{1,2}\\s*日?)(?!\\d)|" +
                    "(?<!\\d)\\d{1,2}\\s*[-/]\\s*\\d{1,2}(?!\\d)|" +
                    "(?<!\\d)\\d{1,2}\\s*:\\s*\\d{2}(?:\\s*:\\s*\\d{2})?(?!\\d)|" +
                    "(?<!\\d)(?:日期|时间)\\s*(?:19|20)\\d{6}(?!\\d)|" +
                    "(?<!\\d)(?:19|20)\\d{10}(?:\\d{2})?(?!\\d)"
    );

    public static boolean containsAmount(List<String> texts) {
        if (texts == null || texts.isEmpty()) {
            return false;
        }
        for (int i = 0; i < texts.size(); i++) {
            String rawText = normalize(texts.get(i));
            if (rawText.isEmpty()) {
                continue;
            }
            // A stamp-only line is skipped only when a neighbour carries a date label; otherwise
            // its digits are still scanned as a possible amount.
            if (COMPACT_DATE_PATTERN.matcher(rawText).matches() && hasDateNeighbor(texts, i)) {
                continue;
            }
            // Masking swaps each date span for spaces of the same length, so match offsets still
            // line up with rawText while date digits can no longer match.
            String maskedText = maskDates(rawText);
            // The keyword test runs on the unmasked line, and a keyword on the line just above or
            // below also qualifies this line.
            boolean amountKeywordLine = AMOUNT_KEYWORD_PATTERN.matcher(rawText).find()
                    || isAmountNeighbor(texts, i - 1)
                    || isAmountNeighbor(texts, i + 1);
            boolean orderLine = ORDER_ID_PATTERN.matcher(rawText).find();
            for (AmountParser.AmountMatch match : AmountParser.findAllMatches(maskedText)) {
                BigDecimal value = match.getValue();
                if (value == null || value.signum() == 0 || value.abs().compareTo(MAX_AMOUNT) > 0) {
                    continue;
                }
                // stripTrailingZeros drops zero decimals first, so 12.50 has scale 1 and passes,
                // while 12.345 has scale 3 and is skipped.
                if (value.stripTrailingZeros().scale() > 2) {
                    continue;
                }
                boolean hasCurrency = CURRENCY_PATTERN.matcher(match.getText()).find();
                boolean explicitAmount = hasCurrency || match.isNegative();
                if (orderLine && !hasCurrency) {
                    continue;
                }
                // Math.min keeps the substring start in range; the rest of the line is then tested
                // for a leading unit, so 5件 or 30% is not counted.
                String nextText = maskedText.substring(Math.min(maskedText.length(), match.getEnd()));
                if (UNIT_PATTERN.matcher(nextText).find()) {
                    continue;
                }
                // A match failing this test is only skipped; later matches and later lines are
                // still tried.
                if (explicitAmount || amountKeywordLine) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks only at the lines directly before and after index, ignoring positions outside the
     * list.
     */
    public static boolean hasDateNeighbor(List<String> texts, int index) {
        int[] indexes = {index - 1, index + 1};
        for (int neighborIndex : indexes) {
            if (neighborIndex < 0 || neighborIndex >= texts.size()) {
                continue;
            }
            if (DATE_KEYWORD_PATTERN.matcher(normalize(texts.get(neighborIndex))).find()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAmountNeighbor(List<String> texts, int index) {
        if (index < 0 || index >= texts.size()) {
            return false;
        }
        String text = normalize(texts.get(index));
        // A neighbour counts if it contains an amount keyword or consists wholly of one currency
        // token (matches, not find), such as a line holding only ¥.
        return AMOUNT_KEYWORD_PATTERN.matcher(text).find() || CURRENCY_PATTERN.matcher(text).matches();
    }

    public static String maskDates(String text) {
        Matcher matcher = DATE_PATTERN.matcher(text);
        StringBuilder builder = new StringBuilder(text);
        while (matcher.find()) {
            for (int i = matcher.start(); i < matcher.end(); i++) {
                builder.setCharAt(i, ' ');
            }
        }
        return builder.toString();
    }

    /**
     * Null becomes empty; Locale.ROOT keeps lowercasing independent of the device locale.
     */
    public static String normalize(String value) {
        if (value == null) {
            return "";
        }
        return AmountParser.normalize(value)
                .trim()
                .toLowerCase(Locale.ROOT);
    }
}
