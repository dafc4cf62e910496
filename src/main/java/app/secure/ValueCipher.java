/*
 * Encrypts values with AES in CBC mode with PKCS5 padding under a key the caller supplies. Each
 * call writes a fresh random 16-byte IV in front of the cipher text, so equal values do not give
 * equal output. decrypt reads that IV back from the first 16 bytes. Both methods return null
 * instead of throwing when the input or key cannot be used.
 */
package app.secure;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts each stored value: AES/CBC/PKCS5 under the per-entry key, a random IV in front of the
 * cipher text. decrypt returns null for missing or undecryptable data.
 */
public class ValueCipher {
    private final SecureRandom random = new SecureRandom();

    public byte[] encrypt(byte[] plain, byte[] key) {
        if (plain == null) {
            return null;
        }
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain);
            // Output length is 16 plus the padded length; e.g. a 5-byte value pads to one 16-byte
            // block, giving 32 bytes.
            byte[] out = new byte[16 + encrypted.length];
            System.arraycopy(iv, 0, out, 0, 16);
            System.arraycopy(encrypted, 0, out, 16, encrypted.length);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] decrypt(byte[] data, byte[] key) {
        // Data of 16 bytes or fewer cannot hold an IV plus a cipher block, so it is rejected
        // before the cipher runs.
        if (data == null || data.length <= 16) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
            return cipher.doFinal(data, 16, data.length - 16);
        } catch (Exception e) {
            // A wrong key, or altered data whose padding no longer checks out, ends here and
            // yields null.
            return null;
        }
    }
}
