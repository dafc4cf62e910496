package elvetia.gamebox;

import java.util.ArrayDeque;

/**
 * Frame buffers kept for reuse while a recording runs; release drops them when it stops.
 */
public class ResourcePool {
    private static final ArrayDeque<byte[]> buffers = new ArrayDeque<>();

    /** A buffer of at least size bytes, reused when one is free. */
    public static synchronized byte[] obtain(int size) {
        byte[] buffer = buffers.poll();
        return buffer != null && buffer.length >= size ? buffer : new byte[size];
    }

    public static synchronized void recycle(byte[] buffer) {
        if (buffer != null) {
            buffers.offer(buffer);
        }
    }

    public static synchronized void release() {
        buffers.clear();
    }
}
