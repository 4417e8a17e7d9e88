package app.prisato;

import java.util.regex.Pattern;

public final class Redactor {
    /**
     * Each pattern uses lookarounds so it only matches a whole token, not part of a longer one.
     */
    public static final Pattern EMAIL_PATTERN = Pattern.compile("(?i)(?<![\\w.+-])[\\w.+-]+@[\\w.-]+\\.[a-z]{2,}(?![\\w-]|\\.[\\w-])");
    public static final Pattern PHONE_PATTERN = Pattern.compile("(?<!\\d)(?:\\+?86[\\s-]?)?1[3-9]\\d{9}(?!\\d)");
    public static final Pattern ID_CARD_PATTERN = Pattern.compile("(?<!\\d)\\d{6}(?:18|19|20)\\d{2}(?:0[1-9]|1[0-2])(?:0[1-9]|[12]\\d|3[01])\\d{3}[\\dXx](?!\\d)");
    public static final Pattern LONG_DIGITS_PATTERN = Pattern.compile("(?<!\\d)(?:\\d[\\s-]?){12,18}\\d(?!\\d)");
    public static final Pattern CARD_NUMBER_PATTERN = Pattern.compile("(?<![\\d.])\\d{13,19}(?![\\d.])");
    public static final Pattern SHORT_NUMBER_PATTERN = Pattern.compile("(?<![\\d.])\\d{6,12}(?!\\d|\\.\\d)");
    public static final Pattern URL_PATTERN = Pattern.compile("(?i)(https?://[^\\s?#]+)(?:\\?[^\\s#]*(?:#[^\\s]*)?|#[^\\s]+)");
    public static final int MAX_LENGTH = 200;

    public static CharSequence firstNonEmpty(CharSequence preferred, CharSequence fallback) {
        return preferred == null || preferred.length() == 0 ? fallback : preferred;
    }

    public static String redact(CharSequence raw) {
        if (raw == null) {
            return "";
        }
        String text = raw.toString();
        if (text.trim().isEmpty()) {
            return "";
        }
        // URL queries go first, so digits and addresses inside them are hidden before the later
        // patterns run.
        text = URL_PATTERN.matcher(text).replaceAll("$1?<QUERY>");
        text = EMAIL_PATTERN.matcher(text).replaceAll("<EMAIL>");
        text = PHONE_PATTERN.matcher(text).replaceAll("<PHONE>");
        // Runs before the long-digit rules, which would otherwise also match this 18-character
        // form as a plain number.
        text = ID_CARD_PATTERN.matcher(text).replaceAll("<ID>");
        text = LONG_DIGITS_PATTERN.matcher(text).replaceAll("<LONG_NUMBER>");
        text = CARD_NUMBER_PATTERN.matcher(text).replaceAll("<LONG_NUMBER>");
        text = SHORT_NUMBER_PATTERN.matcher(text).replaceAll("<NUMBER>");
        // Output is at most 200 characters plus the ellipsis.
        if (text.length() > MAX_LENGTH) {
            return text.substring(0, MAX_LENGTH) + "…";
        }
        return text;
    }
}
