/*
 * Builds an RSA public key from an integer exponent and a hex modulus, and uses it with
 * RSA/ECB/PKCS1Padding in either cipher mode. Thin Base64 wrappers complete the class. Key
 * construction swallows errors and returns null. The cipher methods rethrow any failure, checked
 * or unchecked, through sneakyThrow.
 */
package elvetia.gamebox;

import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class RsaUtil {

    /**
     * 根据RSA的公钥模数和公钥指数构建公钥
     */
    public static PublicKey createPublicKey(int exponent, String modulus) {
        try {
            // The modulus is parsed in radix 16, so it must contain only hex digits; for example,
            // "ff" gives 255. Anything else throws, and the method returns null.
            BigInteger modulusInt = new BigInteger(modulus, 16);
            BigInteger exponentInt = BigInteger.valueOf(exponent);
            RSAPublicKeySpec publicSpec = new RSAPublicKeySpec(modulusInt, exponentInt);
            KeyFactory factory = KeyFactory.getInstance("RSA");

            return factory.generatePublic(publicSpec);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * rsa encrypt
     */
    public static byte[] rsaEncrypt(byte[] srcBytes, int exponent, String modulus) {
        byte[] result = new byte[0];
        try {
            // If a bad modulus makes createPublicKey return null, cipher.init fails and that
            // exception reaches the caller instead of the empty array.
            PublicKey publicKey = createPublicKey(exponent, modulus);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            result = cipher.doFinal(srcBytes);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

        return result;
    }

    /**
     * rsa decrypt
     */
    public static byte[] rsaDecrypt(byte[] srcBytes, int exponent, String modulus) {
        byte[] result = new byte[0];
        try {
            PublicKey publicKey = createPublicKey(exponent, modulus);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // Uses the same key and padding as rsaEncrypt, but in DECRYPT_MODE.
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            result = cipher.doFinal(srcBytes);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

        return result;
    }

    /**
     * base64 encode
     */
    public static String base64Encode(byte[] input) {
        // Base64.DEFAULT wraps output lines and adds a trailing newline, so the result is not a
        // single-line string.
        return Base64.encodeToString(input, Base64.DEFAULT);
    }

    /**
     * base64解码
     */
    public static byte[] base64Decode(String input) {
        return Base64.decode(input, Base64.DEFAULT);
    }

    /**
     * Rethrows the given throwable unchanged, without declaring checked exceptions.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is rethrown as it is without a throws
        // clause. The RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

}
