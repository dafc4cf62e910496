/*
 * Builds one DES encryption cipher and one decryption cipher from a string key in the constructor.
 * encryptString turns text into bytes, encrypts them with the shared encryption cipher and
 * hex-encodes the result through toHex. Static helpers hex-encode any byte array and compute a hex
 * digest of a file's contents.
 */
package elvetia.gamebox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * des加密解密
 */
public class DesCipher {
	private Cipher encryptCipher = null;

	private Cipher decryptCipher = null;

	private static String DEFAULT_KEY = "CHANGEME";

	public DesCipher() throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException {
		this(DEFAULT_KEY);
	}

	public DesCipher(String key) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException {
		// addProvider leaves the provider list unchanged and returns -1 when the provider is
		// already installed.
		Security.addProvider(MessageDigest.getInstance("MD5").getProvider());
		// Both ciphers share this one key, so whatever encrypt produces, decryptCipher reverses.
		Key theKey = makeKey(key.getBytes());
		encryptCipher = Cipher.getInstance("DES");
		encryptCipher.init(Cipher.ENCRYPT_MODE, theKey);
		decryptCipher = Cipher.getInstance("DES");
		decryptCipher.init(Cipher.DECRYPT_MODE, theKey);
	}

	/**
	 * Hex digest of a file's contents.
	 * 
	 * @param file the file to hash
	 * @param alg  the MessageDigest algorithm name
	 * @return the lowercase hex digest, or "" on failure
	 */
	public static String fileHash(File file, String alg) {
		MessageDigest digester = null;
		FileInputStream fis = null;
		DigestInputStream dis = null;
		try {
			digester = MessageDigest.getInstance(alg);
			fis = new FileInputStream(file);
			dis = new DigestInputStream(fis, digester);
			byte[] buffer = new byte[1024];
			// Reading through the DigestInputStream feeds every byte into the digester, so the
			// loop body is empty; read returns -1 at end of stream, which ends the loop.
			while (dis.read(buffer) > 0)
				;
			digester = dis.getMessageDigest();
			byte[] bytes = digester.digest();
			final StringBuilder builder = new StringBuilder(2 * bytes.length);
			for (final byte b : bytes) {
				// Masking to 0-255 and adding a leading zero keeps two hex digits per byte: 0x0A
				// becomes "0a" and 0xFF becomes "ff".
				int curByte = b & 0xff;
				if (curByte < 0x10) {
					builder.append("0");
				}
				builder.append(Integer.toHexString(curByte));
			}
			return builder.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// This is reached after one of the caught failures, so callers get "" instead of an
		// exception.
		return "";
	}

	public static String toHex(byte[] buf) {
		int len = buf.length;
		StringBuffer ret = new StringBuffer(len * 2);
		for (int i = 0; i < len; i++) {
			int c = (int) buf[i];
			// Adding 256 maps a negative byte to its unsigned value, for example -1 to 255 ("ff");
			// since a byte is at least -128, one pass is enough.
			while (c < 0) {
				c += 256;
			}
			if (c < 16)
				ret.append("0");
			ret.append(Integer.toString(c, 16));
		}
		return ret.toString();
	}

	/**
	 * Copies at most the first 8 key bytes into a zero-filled 8-byte array: a 5-byte key is padded
	 * with three zero bytes, and a 10-byte key keeps only bytes 0 to 7.
	 */
	private Key makeKey(byte[] key) {
		byte[] des_key = new byte[8];
		for (int index = 0; index < key.length; index++) {
			if (index >= 8)
				break;
			des_key[index] = key[index];
		}
		key = des_key;
		return new SecretKeySpec(key, "DES");
	}

	/**
	 * 加密
	 * 
	 * @param strIn the text to encrypt
	 * @return the encrypted bytes as hex
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 */
	public String encryptString(String strIn) throws IllegalBlockSizeException,
			BadPaddingException {
		// getBytes uses the platform default charset, so the same text can encrypt differently on
		// platforms with different defaults.
		byte[] b = strIn.getBytes();
		return toHex(encrypt(b));
	}

	/**
	 * 加密
	 * 
	 * @param bytes the data to encrypt
	 * @return the encrypted bytes
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 */
	public byte[] encrypt(byte[] bytes) throws IllegalBlockSizeException,
			BadPaddingException {
		// doFinal resets the cipher to its initialized state, so this one instance can be reused
		// on every call.
		return encryptCipher.doFinal(bytes);
	}
}
