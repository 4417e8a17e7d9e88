package rules;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds money amounts in screen text for RuleSet, RuleEngine and AmountDetector. A token is an
 * optional sign, an optional currency mark before or after the digits, and digits with optional
 * thousands separators and decimals: "¥12.50", "-1,234.00", "￥-8", "30元". Offsets always refer to
 * the string as given, because normalize keeps its length.
 */
public final class AmountParser {
    /** Sign, prefix mark, sign again (as in "¥-8"), number, suffix mark. */
    public static final Pattern AMOUNT_PATTERN = Pattern.compile(
            "(?iu)(?<![A-Za-z\\d.,+\\-])([+\\-]\\s*)?"
                    + "((?:人民币|rmb|cny|cn¥|us\\$|hk\\$|nt\\$|¥|\\$|€|£)\\s*)?"
                    + "([+\\-]\\s*)?"
                    + "((?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d+)?)(?![\\d,.]*\\d)"
                    + "(\\s*(?:元|圆|块|塊|rmb|cny))?");

    private AmountParser() {
    }

    /** Maps full-width digits and marks to ASCII one char for one char, so offsets stay valid. */
    public static String normalize(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= '０' && c <= '９') {
                c = (char) ('0' + (c - '０'));
            } else if (c == '．') {
                c = '.';
            } else if (c == '，') {
                c = ',';
            } else if (c == '－' || c == '−' || c == '–') {
                c = '-';
            } else if (c == '＋') {
                c = '+';
            } else if (c == '￥') {
                c = '¥';
            } else if (c == '＄') {
                c = '$';
            } else if (c == '\u00a0' || c == '\u3000') {
                c = ' ';
            }
            builder.append(c);
        }
        return builder.toString();
    }

    public static List<AmountMatch> findAllMatches(String text) {
        if (text == null || text.isEmpty()) {
            return Collections.emptyList();
        }
        List<AmountMatch> matches = new ArrayList<>();
        String normalized = normalize(text);
        Matcher matcher = AMOUNT_PATTERN.matcher(normalized);
        while (matcher.find()) {
            // A sign on both sides of the mark ("-¥-5") is not an amount token.
            if (matcher.group(1) != null && matcher.group(3) != null) {
                continue;
            }
            String sign = matcher.group(1) != null ? matcher.group(1) : matcher.group(3);
            BigDecimal value;
            try {
                value = new BigDecimal(matcher.group(4).replace(",", ""));
            } catch (NumberFormatException e) {
                continue;
            }
            boolean negative = sign != null && sign.trim().equals("-");
            if (negative) {
                value = value.negate();
            }
            matches.add(new AmountMatch(value, text.substring(matcher.start(), matcher.end()).trim(),
                    negative, matcher.start(), matcher.end()));
        }
        return matches;
    }

    public static BigDecimal parseFirst(String text) {
        List<AmountMatch> matches = findAllMatches(text);
        return matches.isEmpty() ? null : matches.get(0).getValue();
    }

    /** Without options this is parseFirst; with options the match is picked around the literals. */
    public static BigDecimal parseWithOptions(String text, ParseOptions options) {
        if (options == null) {
            return parseFirst(text);
        }
        if (text == null) {
            return null;
        }
        int from = 0;
        int to = text.length();
        if (!options.afterLiteral.isEmpty()) {
            int index = text.indexOf(options.afterLiteral);
            if (index < 0) {
                return null;
            }
            from = index + options.afterLiteral.length();
        }
        if (!options.beforeLiteral.isEmpty()) {
            int index = text.indexOf(options.beforeLiteral, from);
            if (index < 0) {
                return null;
            }
            to = index;
        }
        List<AmountMatch> inRange = new ArrayList<>();
        for (AmountMatch match : findAllMatches(text)) {
            if (match.getStart() >= from && match.getEnd() <= to) {
                inRange.add(match);
            }
        }
        if (inRange.isEmpty()) {
            return null;
        }
        boolean last = "last".equals(options.occurrence)
                || ("nearest".equals(options.occurrence)
                && options.afterLiteral.isEmpty() && !options.beforeLiteral.isEmpty());
        return inRange.get(last ? inRange.size() - 1 : 0).getValue();
    }

    public static final class ParseOptions {
        public final String afterLiteral;
        public final String beforeLiteral;
        /** "first", "last" or "nearest" (the match closest to the given literal). */
        public final String occurrence;
        public final boolean strict;

        public ParseOptions(String afterLiteral, String beforeLiteral, String occurrence, boolean strict) {
            this.afterLiteral = afterLiteral == null ? "" : afterLiteral;
            this.beforeLiteral = beforeLiteral == null ? "" : beforeLiteral;
            this.occurrence = occurrence == null ? "nearest" : occurrence;
            this.strict = strict;
        }
    }

    public static final class AmountMatch {
        private final BigDecimal value;
        private final String text;
        private final boolean negative;
        private final int start;
        private final int end;

        public AmountMatch(BigDecimal value, String text, boolean negative, int start, int end) {
            this.value = value;
            this.text = text;
            this.negative = negative;
            this.start = start;
            this.end = end;
        }

        /** Signed value. */
        public BigDecimal getValue() {
            return value;
        }

        /** The token as it stands, with its currency mark and sign. */
        public String getText() {
            return text;
        }

        public boolean isNegative() {
            return negative;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }
    }
}
