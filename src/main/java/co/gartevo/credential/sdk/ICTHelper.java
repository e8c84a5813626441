/*
 * Supplies hex conversion, byte-array joining, zero padding, random strings, and AES-CBC without
 * padding. encrypt and decrypt both go through aes, which builds a new Cipher on each call and
 * turns any exception into a logged null.
 */
package co.gartevo.credential.sdk;

import android.util.Log;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hex and byte helpers and the AES-CBC (no padding) used on the BLE link.
 */
class ICTHelper {
    private static final String TAG = "ICTHelper";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * One shared generator, used only by randomString.
     */
    private static final SecureRandom random = new SecureRandom();

    static byte[] hexStringToByteArray(String hex) {
        // Odd-length input drops the last character: "1A2" gives {0x1A}. A non-hex pair throws
        // NumberFormatException, and "0aFF" gives {0x0A, 0xFF}.
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    /**
     * Upper case, two characters a byte.
     */
    static String bytesToHex(byte[] bytes) {
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask is needed because the byte is sign-extended: for 0xAB, >> 4 gives
            // 0xFFFFFFFA, and & 0x0F leaves 0xA, so the output is "AB".
            result[2 * i] = HEX[(bytes[i] >> 4) & 0x0F];
            result[2 * i + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(result);
    }

    static byte[] concatenateByteArrays(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * AES-CBC without padding; data must be whole 16-byte blocks. Returns null on failure.
     */
    static byte[] encrypt(byte[] key, byte[] iv, byte[] data) {
        return aes(Cipher.ENCRYPT_MODE, key, iv, data);
    }

    static byte[] decrypt(byte[] key, byte[] iv, byte[] data) {
        return aes(Cipher.DECRYPT_MODE, key, iv, data);
    }

    /**
     * Appends "0" until the length is a multiple of n.
     */
    static String padWithZero(String hex, int n) {
        StringBuilder result = new StringBuilder(hex);
        // Example: "ABC" with n = 4 gives "ABC0". With n = 0 the modulo throws
        // ArithmeticException.
        while (result.length() % n != 0) {
            result.append('0');
        }
        return result.toString();
    }

    static String randomString(int length) {
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62 letters and digits.
            result.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return result.toString();
    }

    /**
     * The key must be 16, 24 or 32 bytes and the IV 16 bytes, or init throws and the result is
     * null.
     */
    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            // With NoPadding, data that is not a whole number of 16-byte blocks throws
            // IllegalBlockSizeException, so callers must check for null.
            return cipher.doFinal(data);
        } catch (Exception e) {
            Log.e(TAG, "AES failed", e);
            return null;
        }
    }
}
