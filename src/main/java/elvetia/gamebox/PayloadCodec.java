package elvetia.gamebox;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Messages to and from the in-cloud helper: RSA/PKCS1 with the public key (exponent, hex
 * modulus), block by block, in Base64. encode is read by the device's private key; decode reads
 * what the device signed with it.
 */
public class PayloadCodec {

    public static String encode(String text, int exponent, String hexModulus) {
        int blockSize = keyBytes(hexModulus) - 11;
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < plain.length; i += blockSize) {
            byte[] block = new byte[Math.min(blockSize, plain.length - i)];
            System.arraycopy(plain, i, block, 0, block.length);
            byte[] encrypted = RsaUtil.rsaEncrypt(block, exponent, hexModulus);
            out.write(encrypted, 0, encrypted.length);
        }
        return RsaUtil.base64Encode(out.toByteArray());
    }

    public static String decode(String message, int exponent, String hexModulus) {
        int blockSize = keyBytes(hexModulus);
        byte[] cipher = RsaUtil.base64Decode(message);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < cipher.length; i += blockSize) {
            byte[] block = new byte[Math.min(blockSize, cipher.length - i)];
            System.arraycopy(cipher, i, block, 0, block.length);
            byte[] plain = RsaUtil.rsaDecrypt(block, exponent, hexModulus);
            out.write(plain, 0, plain.length);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int keyBytes(String hexModulus) {
        return (new BigInteger(hexModulus, 16).bitLength() + 7) / 8;
    }
}
