/*
 * Static AES helpers in CBC mode with PKCS5 padding, plus a source of random bytes; each call
 * builds a fresh Cipher, so a round trip needs the same key and IV bytes passed to both encrypt
 * and decrypt.
 */
package elvetia.gamebox;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher2 {
    /**
     * The key must be 16, 24 or 32 bytes and the IV 16 bytes, else init throws; any exception,
     * including a padding failure from doFinal, is rethrown wrapped in an unchecked
     * SecurityException.
     */
    public static byte[] decrypt(byte[] passwordBytes, byte[] ivBytes, byte[] inputBytes) {
        try {

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec secretKeySpec = new SecretKeySpec(passwordBytes, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);


            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            return cipher.doFinal(inputBytes);

        } catch (Exception e) {
            throw new SecurityException(e);
        }

    }

    public static byte[] encrypt(byte[] passwordBytes, byte[] ivBytes, byte[] plainBytes) {
        try {

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec secretKeySpec = new SecretKeySpec(passwordBytes, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);

            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            return cipher.doFinal(plainBytes);

        } catch (Exception e) {
            throw new SecurityException(e);
        }

    }

    /**
     * A count of zero yields an empty array, and a negative count throws
     * NegativeArraySizeException.
     */
    public static byte[] randomBytes(int count) {
        byte[] output = new byte[count];
        new SecureRandom().nextBytes(output);
        return output;
    }
}
