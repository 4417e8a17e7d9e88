package app.prisato;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Feeds typed, length-prefixed fields into one SHA-256 digest; field order changes the result.
 */
public final class Fingerprinter {
    public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    public final MessageDigest digest;

    public Fingerprinter() {
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    public static String fingerprintExact(String evidence, String identity, int attemptCount,
                                          String texts) {
        Fingerprinter fingerprinter = new Fingerprinter();
        // The leading tag keeps exact and low-information fingerprints apart even when their other
        // fields match.
        fingerprinter.addString("exact_payload_v1");
        fingerprinter.addString(identity);
        fingerprinter.addInt(attemptCount);
        fingerprinter.addString(texts);
        fingerprinter.addString(evidence);
        return fingerprinter.finish();
    }

    public static String fingerprintLowInfo(String identity, int attemptCount,
                                            String evidence) {
        Fingerprinter fingerprinter = new Fingerprinter();
        fingerprinter.addString("low_information_v1");
        fingerprinter.addString(identity);
        fingerprinter.addInt(attemptCount);
        fingerprinter.addString(evidence);
        return fingerprinter.finish();
    }

    /**
     * Two lowercase hex digits per byte, high nibble first: 0xAB gives "ab", so a SHA-256 result
     * is 64 characters.
     */
    public static String toHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xff;
            hex[i * 2] = HEX_DIGITS[value >>> 4];
            hex[i * 2 + 1] = HEX_DIGITS[value & 0x0f];
        }
        return new String(hex);
    }

    public void addParts(String fieldName, CharSequence... parts) {
        addString(fieldName);
        if (parts == null) {
            // A null array is written as -1, so it differs from an empty array, which is written
            // as 0.
            addInt(-1);
            return;
        }
        addInt(parts.length);
        for (CharSequence part : parts) {
            addString(part == null ? null : part.toString());
        }
    }

    public String finish() {
        // digest() resets the digest, so one instance can be reused after finish.
        return toHex(digest.digest());
    }

    // Length-prefixed so that adjacent values cannot run into each other; null is encoded as -1.
    public final void addString(String value) {
        if (value == null) {
            addInt(-1);
            return;
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        addInt(bytes.length);
        digest.update(bytes);
    }

    public final void addInt(int value) {
        // Big-endian, four bytes: 258 is written as 00 00 01 02.
        digest.update((byte) (value >>> 24));
        digest.update((byte) (value >>> 16));
        digest.update((byte) (value >>> 8));
        digest.update((byte) value);
    }
}
