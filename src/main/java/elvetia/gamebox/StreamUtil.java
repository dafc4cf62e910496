package elvetia.gamebox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {

  /**
   * 读取流到内存
   *
   * @param inStream the stream to read to its end
   * @return all bytes read
   */
  public static byte[] readAll(InputStream inStream) {
    byte[] btData = null;
    ByteArrayOutputStream btOut = new ByteArrayOutputStream(1024);
    byte[] btBuf = new byte[1024];
    int nRead;
    try {
      while ((nRead = inStream.read(btBuf, 0, btBuf.length)) != -1) {
        btOut.write(btBuf, 0, nRead);
      }
      btData = btOut.toByteArray();
    } catch (IOException e) {
      throw StreamUtil.<RuntimeException>sneakyThrow(e);
    }
    return btData;
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
