/*
 * Byte-array helpers. concat joins two arrays and treats null as empty, digest hashes with a named
 * MessageDigest algorithm, and sha1 is the shortcut StringDecryptor uses to build its key stream.
 */
package app.print2;

import java.security.MessageDigest;

public class CryptoUtils {
    public static byte[] concat(byte[] first, byte[] second) {
        if (first == null) {
            first = new byte[0];
        }
        if (second == null) {
            second = new byte[0];
        }
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * An unknown algorithm name is caught and yields an empty array instead of an exception, so
     * callers must cope with a zero-length result.
     */
    public static byte[] digest(byte[] input, String algorithm) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.update(input);
            return digest.digest();
        } catch (Exception ex) {
            ex.printStackTrace();
            return new byte[0];
        }
    }

    /**
     * Returns the first match, e.g. 2 for {1, 5, 7, 7} and target 7, or -1 when the byte is
     * absent.
     */
    public static int indexOfByte(byte[] input, byte target) {
        for (int i = 0; i < input.length; i++) {
            if (input[i] == target) {
                return i;
            }
        }
        return -1;
    }

    public static byte[] sha1(byte[] input) {
        return digest(input, "SHA-1");
    }
}
