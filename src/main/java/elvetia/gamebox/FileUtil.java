/*
 * Reads a whole file into a byte array. It returns an empty array instead of throwing when the
 * file is null, missing or not a regular file, or when reading fails.
 */
package elvetia.gamebox;

import java.io.File;
import java.io.FileInputStream;

public class FileUtil {

    public static byte[] readFileBytes(File file) {
        byte[] result = new byte[0];
        if (file == null || !file.exists() || !file.isFile()) {
            return result;
        }

        // The buffer is sized from the reported length. The loop stops when the buffer is full or
        // read returns 0 or -1, so a file that yields fewer bytes leaves the tail zero-filled.
        result = new byte[(int) file.length()];
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            int offset = 0;
            int count;
            while (offset < result.length
                    && (count = inputStream.read(result, offset, result.length - offset)) > 0) {
                offset += count;
            }
        } catch (Throwable t) {
            // Any exception discards bytes already read, so callers never see a partially read
            // file.
            result = new byte[0];
        } finally {
            IoUtils.close(inputStream);
        }

        return result;
    }

    public static byte[] readFileBytes(String filePath) {
        return readFileBytes(new File(filePath));
    }
}
