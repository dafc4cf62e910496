package elvetia.gamebox;

import java.nio.ByteBuffer;

public class ByteBufferUtil {
    /** Copies the bytes between position and limit; the buffer's position is left unchanged. */
    public static byte[] toBytes(ByteBuffer buffer) {
        ByteBuffer view = buffer.duplicate();
        byte[] bytes = new byte[view.remaining()];
        view.get(bytes);
        return bytes;
    }
}
