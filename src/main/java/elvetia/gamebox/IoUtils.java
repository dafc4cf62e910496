/*
 * Null-tolerant helpers that close a Closeable. close prints an IOException's stack trace, and
 * closeQuietly ignores it. Runtime exceptions propagate from both.
 */
package elvetia.gamebox;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {
    /** Closes, printing a failure. */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Closes, ignoring a failure. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
