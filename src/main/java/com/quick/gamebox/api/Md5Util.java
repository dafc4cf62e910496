/*
 * Computes a lowercase hex MD5 of the text's UTF-8 bytes, and builds the request signature by
 * hashing the token with the timestamp appended.
 */
package com.quick.gamebox.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Md5Util {

    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // & 0xff avoids negative byte values and %02x keeps leading zeros, so the digest
                // is always 32 hex characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, including a null text, returns "" instead of throwing.
            return "";
        }
    }

    /** The request signature "vc": md5 of the device token followed by the timestamp. */
    public static String sign(String token, String timestamp) {
        return md5(token + timestamp);
    }
}
