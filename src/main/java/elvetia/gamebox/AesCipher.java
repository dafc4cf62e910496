/*
 * Encrypts and decrypts byte arrays with AES in CBC mode and PKCS5 padding. The key and IV are
 * passed as strings, and their default-charset bytes become the key material and the IV. Each call
 * builds a fresh Cipher, so calls share no state. Any failure, including checked crypto
 * exceptions, is rethrown unchanged and undeclared.
 */
package elvetia.gamebox;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES Cipher, using AES/CBC/PKCS5Padding
 */
public final class AesCipher {

  public static byte[] decryptAes(String initVector, String key, byte[] data) {
    try {
      // AES accepts only 16, 24 or 32 key bytes, so a 16-character ASCII key gives AES-128; any
      // other length makes init throw.
      SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), AesCipher.ALGORITHM);
      Cipher cipher = Cipher.getInstance(AesCipher.PADDING);
      // CBC needs a 16-byte IV, so initVector must encode to exactly 16 bytes, or init throws.
      IvParameterSpec iv = new IvParameterSpec(initVector.getBytes());
      cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
      return cipher.doFinal(data);
    } catch (Throwable e) {
      // sneakyThrow never returns; the throw statement only satisfies the compiler.
      throw AesCipher.<RuntimeException>sneakyThrow(e);
    }
  }

  public static byte[] encryptAes(String initVector, String key, byte[] data) {
    try {
      SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), AesCipher.ALGORITHM);
      Cipher cipher = Cipher.getInstance(AesCipher.PADDING);
      IvParameterSpec iv = new IvParameterSpec(initVector.getBytes());
      cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
      return cipher.doFinal(data);
    } catch (Throwable e) {
      throw AesCipher.<RuntimeException>sneakyThrow(e);
    }
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * algorithm
   */
  private static final String ALGORITHM = "AES";

  /**
   * transformation/padding
   */
  private static final String PADDING = ALGORITHM + "/CBC/PKCS5Padding";
}
