/*
 * Derives text and key bytes from a string by SHA-256 over its UTF-8 bytes, so equal input always
 * gives equal output.
 */
package app.secure;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 of keys: hash gives the storage key as hex, hashBytes the first n bytes as key
 * material.
 */
public class KeyHashing {

    public static String hash(String text) {
        byte[] digest = sha256(text);
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Masking to 0..255 and padding to two digits gives exactly 64 lowercase hex
            // characters for the 32-byte digest.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static byte[] hashBytes(String text, int length) {
        byte[] digest = sha256(text);
        byte[] out = new byte[length];
        // Lengths over 32 leave the tail zero-filled; e.g. length 16 takes the first 16 digest
        // bytes, a size AES accepts as a key.
        System.arraycopy(digest, 0, out, 0, Math.min(length, digest.length));
        return out;
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected at run time.
            throw new IllegalStateException(e);
        }
    }
}
