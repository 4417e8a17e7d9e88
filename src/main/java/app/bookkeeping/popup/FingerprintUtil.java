/*
 * Computes a SHA-256 hex fingerprint for a recognised bill from its extracted fields and defaults.
 * When a source id, a parseable date and amount, and a non-empty account are all present, the
 * payload holds only the normalised transaction identity. Otherwise it falls back to every field
 * and default, sorted by key. Every value goes through appendField's length prefix, so adjacent
 * values cannot run together.
 */
package app.bookkeeping.popup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class FingerprintUtil {
    public static String computeFingerprint(@Nullable String sourceId,
                                            @NonNull Map<String, String> resolvedFields,
                                            @NonNull Map<String, Object> resolvedDefaults) {
        String date = normalizeDate(resolvedFields.get("date"));
        String amount = normalizeAmount(resolvedFields.get("amount"));
        String account = resolveField(resolvedFields, resolvedDefaults, "account");

        StringBuilder payload = new StringBuilder();
        appendField(payload, sourceId);
        // Any missing piece of the transaction identity switches to the "exact" payload. The
        // "exact" and "transaction" markers keep the two layouts from producing the same bytes.
        if (sourceId == null || sourceId.isEmpty() || date == null || amount == null || account.isEmpty()) {
            appendField(payload, "exact");
            // Copying into a TreeMap fixes the key order, so the digest does not depend on the
            // source map's iteration order.
            for (Map.Entry<String, String> field : new TreeMap<>(resolvedFields).entrySet()) {
                appendField(payload, field.getKey());
                appendField(payload, field.getValue());
            }
            appendField(payload, "defaults");
            for (Map.Entry<String, Object> field : new TreeMap<>(resolvedDefaults).entrySet()) {
                appendField(payload, field.getKey());
                appendField(payload, String.valueOf(field.getValue()));
            }
        } else {
            appendField(payload, "transaction");
            appendField(payload, date);
            appendField(payload, amount);
            String sourceAmount = resolvedFields.get("amount");
            Object defaultIncome = resolvedDefaults.get("income");
            // Income flag: an amount written with "+" gives "1", otherwise the intValue of a
            // numeric "income" default, otherwise "2". The sign itself is lost in normalizeAmount,
            // which is why it is recorded here.
            String identityIncome = sourceAmount != null && sourceAmount.contains("+") ? "1"
                    : defaultIncome instanceof Number ? Integer.toString(((Number) defaultIncome).intValue()) : "2";
            appendField(payload, identityIncome);
            appendField(payload, account);
            // Fields outside date, amount, income, account, to_account and discount do not affect
            // the fingerprint in this branch.
            appendField(payload, resolveField(resolvedFields, resolvedDefaults, "to_account"));
            appendField(payload, resolveField(resolvedFields, resolvedDefaults, "discount"));
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(payload.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            for (byte value : digest) {
                // Masking with 0xff keeps negative bytes as two hex digits, giving 64 lowercase
                // characters in total.
                result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    public static void appendField(StringBuilder payload, @Nullable String field) {
        if (field == null) {
            // Null is written as "-1:" so it stays distinct from an empty string, which becomes
            // "0:".
            payload.append("-1:");
            return;
        }
        // Length prefixes keep different splits apart: "ab","c" gives "2:ab1:c" while "a","bc"
        // gives "1:a2:bc".
        payload.append(field.length()).append(':').append(field);
    }

    public static String resolveField(@NonNull Map<String, String> resolvedFields,
                                      @NonNull Map<String, Object> resolvedDefaults,
                                      String fieldName) {
        String value = resolvedFields.get(fieldName);
        // A blank extracted value falls back to the default. The result is trimmed and never null,
        // and it is "" when neither value exists.
        if (value != null && !value.trim().isEmpty()) {
            return value.trim();
        }
        Object defaultValue = resolvedDefaults.get(fieldName);
        return defaultValue == null ? "" : defaultValue.toString().trim();
    }

    @Nullable
    public static String normalizeDate(@Nullable String date) {
        if (date == null) return null;
        // The Chinese year, month and day markers become dashes, so "yyyy年MM月dd日 HH:mm:ss" turns
        // into "yyyy-MM-dd HH:mm:ss".
        String normalized = date.trim()
                .replace("年", "-")
                .replace("月", "-")
                .replace("日", "");
        if (!normalized.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
            return null;
        }
        java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        // Non-lenient parsing rejects impossible values such as month 13, which the regex alone
        // would accept. The index check then requires the whole string to be consumed.
        formatter.setLenient(false);
        java.text.ParsePosition position = new java.text.ParsePosition(0);
        java.util.Date parsed = formatter.parse(normalized, position);
        if (parsed == null || position.getIndex() != normalized.length()) return null;
        return normalized;
    }

    @Nullable
    public static String normalizeAmount(@Nullable String amount) {
        if (amount == null) return null;
        // Currency signs, the 元 unit, thousands commas and whitespace are stripped before the
        // numeric check.
        String normalized = amount.replaceAll("[¥￥元,\\s]", "");
        if (!normalized.matches("[+-]?\\d+(?:\\.\\d+)?")) return null;
        // Sign and trailing zeros are dropped. For example, "-¥1,200.50" becomes "1200.5", and
        // "100.00" becomes "100" rather than "1E+2".
        return new java.math.BigDecimal(normalized)
                .abs()
                .stripTrailingZeros()
                .toPlainString();
    }
}
