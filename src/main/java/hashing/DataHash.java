package hashing;

import java.security.SecureRandom;

/**
 * Random hex tokens. compute() is written to kv "kv_data_hash" with every native write, so the
 * Flutter side sees that the database changed; randomHash() seeds a random avatar.
 */
public final class DataHash {
    private static final SecureRandom RANDOM = new SecureRandom();

    private DataHash() {
    }

    public static String compute() {
        return randomHash();
    }

    public static String randomHash() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder(32);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
