/*
 * Encrypts and decrypts request bodies as text. Both ends need the same secret and createTime.
 * createTime is appended as decimal text to the secret before hashing, so a different timestamp
 * gives a different key.
 */
package elvetia.gamebox;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Body encryption of SDK requests: AES/CBC/PKCS5 under MD5(secret + createTime) with a random IV;
 * the result is Base64 of IV followed by the cipher text.
 */
public class CryptoUtils {

    public static String encrypt(String secret, long createTime, String text) {
        byte[] iv = AesCipher2.randomBytes(16);
        byte[] cipher = AesCipher2.encrypt(key(secret, createTime), iv, text.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + cipher.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(cipher, 0, out, iv.length, cipher.length);
        return Base642.encode(out, "UTF-8");
    }

    public static String decrypt(String secret, long createTime, String msg) {
        byte[] in = Base642.decode(msg.getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[16];
        // The first 16 bytes are the IV that encrypt wrote. Input that decodes to fewer than 16
        // bytes makes this size negative and throws.
        byte[] cipher = new byte[in.length - 16];
        System.arraycopy(in, 0, iv, 0, 16);
        System.arraycopy(in, 16, cipher, 0, cipher.length);
        return new String(AesCipher2.decrypt(key(secret, createTime), iv, cipher), StandardCharsets.UTF_8);
    }

    private static byte[] key(String secret, long createTime) {
        try {
            // MD5 yields 16 bytes, which is the AES-128 key length. For example, secret "s" with
            // time 1000 hashes the string "s1000".
            return MessageDigest.getInstance("MD5").digest((secret + createTime).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new SecurityException(e);
        }
    }
}
