/*
 * Reverses an XOR encoding. The Base64 input holds one salt byte followed by cipher bytes, and
 * each cipher byte is XORed with the SHA-1 digest of the salt plus the key bytes, with the 20-byte
 * digest repeating. The result is decoded as UTF-8.
 */
package app.print2;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class StringDecryptor {
    public static String decrypt(String encodedInput, String key) {
        // Empty input is rejected, and null input fails on this call. The key is turned into bytes
        // with the platform default charset.
        if (encodedInput.equals("")) {
            throw new IllegalArgumentException();
        }
        byte[] bytes = Base64.decode(encodedInput, 0);
        // the first byte salts the SHA-1 key stream, the rest is the XORed text
        byte[] salt = Arrays.copyOfRange(bytes, 0, 1);
        byte[] cipherBytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        byte[] sha1 = CryptoUtils.sha1(CryptoUtils.concat(salt, key.getBytes()));
        ByteBuffer buffer = ByteBuffer.allocate(cipherBytes.length);
        // The digest repeats every 20 bytes, so cipher byte 25 uses digest byte 25 % 20 = 5.
        for (int i = 0; i < cipherBytes.length; i++) {
            buffer.put((byte) (cipherBytes[i] ^ sha1[i % sha1.length]));
        }
        try {
            return new String(buffer.array(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new String(buffer.array());
        }
    }
}
