/*
 * Compresses a byte array into a complete in-memory gzip stream.
 */
package elvetia.gamebox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * 压缩数据
 */

public class GzipUtils {


    /**
     * finish() writes the gzip trailer, so it must come before toByteArray(); flush() alone leaves
     * the stream incomplete. An IOException is rethrown unchecked, and the stream is closed in
     * every case.
     */
    public static byte[] gzipCompress(byte[] input) {
        GZIPOutputStream out = null;
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            out = new GZIPOutputStream(byteOut);
            out.write(input);
            out.flush();
            out.finish();
            return byteOut.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IoUtils.closeQuietly(out);
        }
    }

}
