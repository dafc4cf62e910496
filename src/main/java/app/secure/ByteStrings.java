/*
 * Decodes byte arrays to strings in a named charset, passing null through and turning an
 * unsupported charset into an IllegalStateException that carries the charset name.
 */
package app.secure;

import java.io.UnsupportedEncodingException;

@SuppressWarnings("unused")
public class ByteStrings {

    private static IllegalStateException charsetError(String charset, UnsupportedEncodingException e) {
        return new IllegalStateException(charset + ": " + e);
    }

    public static String decodeString(byte[] bytes, String charset) {
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, charset);
        } catch (UnsupportedEncodingException e) {
            throw charsetError(charset, e);
        }
    }

    /**
     * Use UTF-8
     */
    public static String decodeUtf8(byte[] bytes) {
        return decodeString(bytes, "UTF-8");
    }
}
