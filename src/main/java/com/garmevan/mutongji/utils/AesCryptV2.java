/*
 * Encrypts a byte array under a password into one self-contained blob: a random 16-byte IV and
 * 32-byte data key are packed together and encrypted with a key derived from the password and a
 * random salt, and each ciphertext is followed by an HMAC-SHA256 keyed by the key that encrypted
 * it. encrypt drives the whole path, calling toUtf16LeBytes, buildHeader, deriveKey, encryptAesCbc
 * and hmacSha256 in turn. The helpers share no state, and every failure inside encrypt surfaces as
 * an AesCryptException wrapping the cause.
 */
package com.garmevan.mutongji.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCryptV2 {
  /**
   * Number of SHA-256 rounds in deriveKey; changing it changes the key derived for every salt and
   * password.
   */
  private static final int PBKDF2_ITERATIONS = 8192;

  public static byte[] encrypt(byte[] data, String password) throws AesCryptException {
    if (data == null) {
      data = new byte[0];
    }

    try {
      // A null password is treated as empty, and the text is hashed as UTF-16LE bytes, not UTF-8.
      byte[] normalizedPassword = toUtf16LeBytes(password != null ? password : "");
      SecureRandom secureRandom = new SecureRandom();
      // "AES", version 2, reserved byte
      byte[] header = new byte[]{65, 69, 83, 2, 0};
      byte[] extension = buildHeader();
      byte[] salt = new byte[16];
      secureRandom.nextBytes(salt);

      byte[] derivedKey = deriveKey(salt, normalizedPassword);

      byte[] initVector = new byte[16];
      secureRandom.nextBytes(initVector);
      byte[] symmetricKey = new byte[32];
      secureRandom.nextBytes(symmetricKey);

      byte[] keyMaterial = new byte[48];
      System.arraycopy(initVector, 0, keyMaterial, 0, 16);
      System.arraycopy(symmetricKey, 0, keyMaterial, 16, 32);
      // The 48-byte IV-plus-key block is an exact multiple of 16, so unpadded CBC accepts it; the
      // salt is reused as this block's IV.
      byte[] encryptedKeyMaterial = encryptAesCbc(keyMaterial, derivedKey, salt);
      byte[] keyMaterialHmac = hmacSha256(derivedKey, encryptedKeyMaterial);

      int blockRemainder = data.length % 16;
      // Zero-fills up to the next 16-byte boundary, e.g. 20 bytes gives remainder 4 and length 32,
      // 32 bytes stays 32, and empty data stays 0.
      int paddedLength = data.length + (blockRemainder == 0 ? 0 : 16 - blockRemainder);
      byte[] paddedData = new byte[paddedLength];
      System.arraycopy(data, 0, paddedData, 0, data.length);

      byte[] encryptedData = encryptAesCbc(paddedData, symmetricKey, initVector);
      // Number of meaningful bytes in the last block (0 when the block is full)
      byte lastBlockLength = (byte) (data.length % 16);
      byte[] encryptedDataHmac = hmacSha256(symmetricKey, encryptedData);

      // Total size is 5 + 172 + 16 + 48 + 32 + padded length + 1 + 32 bytes.
      ByteArrayOutputStream output = new ByteArrayOutputStream(
          header.length + extension.length + salt.length + encryptedKeyMaterial.length + keyMaterialHmac.length + encryptedData.length + 1 + encryptedDataHmac.length
      );
      output.write(header);
      output.write(extension);
      output.write(salt);
      output.write(encryptedKeyMaterial);
      output.write(keyMaterialHmac);
      output.write(encryptedData);
      output.write(lastBlockLength);
      output.write(encryptedDataHmac);
      return output.toByteArray();
    } catch (Exception exception) {
      throw new AesCryptException(exception);
    }
  }

  /**
   * Uses no padding, so the input length must be a multiple of 16 or doFinal throws; a 32-byte key
   * selects AES-256.
   */
  public static byte[] encryptAesCbc(byte[] plainText, byte[] key, byte[] initVector) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(initVector));
    return cipher.doFinal(plainText);
  }

  /**
   * Each extension is a two-byte big-endian length followed by its bytes; write(int) keeps only
   * the low byte, so the length 10 + 1 + 27 = 38 fits in the second byte.
   */
  public static byte[] buildHeader() throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] key = "CREATED_BY".getBytes(StandardCharsets.UTF_8);
    byte[] value = "mutongji android diagnostic".getBytes(StandardCharsets.UTF_8);
    int extensionLength = key.length + 1 + value.length;
    output.write(0);
    output.write(extensionLength);
    output.write(key);
    output.write(0);
    output.write(value);
    // Empty 128-byte extension container, then the end-of-extensions marker
    output.write(0);
    output.write(128);
    output.write(new byte[128]);
    output.write(0);
    output.write(0);
    return output.toByteArray();
  }

  /**
   * Starts from the salt followed by 16 zero bytes, then each round hashes the current 32-byte key
   * followed by the password, so the 32-byte digest exactly refills the front of digestInput for
   * the next round.
   */
  public static byte[] deriveKey(byte[] salt, byte[] password) throws NoSuchAlgorithmException {
    byte[] currentKey = new byte[32];
    System.arraycopy(salt, 0, currentKey, 0, 16);

    byte[] digestInput = new byte[32 + password.length];
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    for (int i = 0; i < PBKDF2_ITERATIONS; i++) {
      System.arraycopy(currentKey, 0, digestInput, 0, 32);
      System.arraycopy(password, 0, digestInput, 32, password.length);
      digest.reset();
      currentKey = digest.digest(digestInput);
    }
    return currentKey;
  }

  public static byte[] hmacSha256(byte[] key, byte[] value) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return mac.doFinal(value);
  }

  /**
   * Writes each UTF-16 code unit low byte first, e.g. 'A' (0x0041) becomes 0x41, 0x00; a surrogate
   * pair is written as two separate units.
   */
  public static byte[] toUtf16LeBytes(String value) {
    byte[] result = new byte[value.length() * 2];
    for (int i = 0; i < value.length(); i++) {
      char current = value.charAt(i);
      result[i * 2] = (byte) (current & 0xff);
      result[i * 2 + 1] = (byte) ((current >> 8) & 0xff);
    }
    return result;
  }

  public static class AesCryptException extends Exception {
    public AesCryptException(Throwable cause) {
      super(cause);
    }
  }
}
