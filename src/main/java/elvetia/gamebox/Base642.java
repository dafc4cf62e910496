package elvetia.gamebox;

/**
 * Base64转码
 *
 */
public final class Base642 {
   private final static byte[] ALPHABET = {
		    	  'A', 'B', 'C', 'D',
		    	  'E', 'F', 'G', 'H',
		    	  'I', 'J', 'K', 'L',
		    	  'M', 'N', 'O', 'P',
		    	  'Q', 'R', 'S', 'T',
		    	  'U', 'V', 'W', 'X',
		    	  'Y', 'Z',
		    	  'a', 'b', 'c', 'd',
		    	  'e', 'f', 'g', 'h',
		    	  'i', 'j', 'k', 'l',
		    	  'm', 'n', 'o', 'p',
		    	  'q', 'r', 's', 't',
		    	  'u', 'v', 'w', 'x',
		    	  'y', 'z',
		    	  '0', '1', '2', '3',
		    	  '4', '5', '6', '7',
		    	  '8', '9', '+', '/'
   };
	  public static byte[] decode(final byte[] source) {
	    return decode(source, source.length);
	  }

	  //
	  // <p>Decodes the first <var>len</var> bytes of the given byte array
	  // using the Base64 specification; white space characters are ignored.</p>
	  //
	  // @param source the byte array to decode
	  // @param len    the number of bytes to decode
	  // @return byte[] the decoded byte array
	  public static byte[] decode(final byte[] source, int len) {
	    int maxLength = len / 4 * 3;
	    if (maxLength == 0) {
	      return new byte[0];
	    }
	    final byte[] result = new byte[maxLength];
	    int missingBytesInLastGroup = 0;
	    // drop trailing white space and count the '=' padding
	    while (len > 0) {
	      byte last = source[len - 1];
	      if (last != '\n' && last != '\r' && last != ' ' && last != '\t') {
	        if (last != '=') {
	          break;
	        }
	        missingBytesInLastGroup++;
	      }
	      len--;
	    }
	    int outCursor = 0;
	    int bits24 = 0;
	    int charCount = 0;
	    for (int inCursor = 0; inCursor < len; inCursor++) {
	      int byteFromB64 = source[inCursor];
	      if (byteFromB64 == '\n' || byteFromB64 == '\r' || byteFromB64 == ' ' || byteFromB64 == '\t') {
	        continue;
	      }
	      if (byteFromB64 >= 'A' && byteFromB64 <= 'Z')
	        byteFromB64 = byteFromB64 - 'A';
	      else if (byteFromB64 >= 'a' && byteFromB64 <= 'z')
	        byteFromB64 = byteFromB64 - 'a' + 26;
	      else if (byteFromB64 >= '0' && byteFromB64 <= '9')
	        byteFromB64 = byteFromB64 - '0' + 52;
	      else if (byteFromB64 == '+')
	        byteFromB64 = 62;
	      else if (byteFromB64 == '/')
	        byteFromB64 = 63;
	      else
	        return null;
	      bits24 = (bits24 << 6) | (byte) byteFromB64;
	      if (charCount % 4 == 3) {
	        result[outCursor++] = (byte) ((bits24 & 0x00FF0000) >> 16);
	        result[outCursor++] = (byte) ((bits24 & 0x0000FF00) >> 8);
	        result[outCursor++] = (byte) (bits24 & 0x000000FF);
	      }
	      charCount++;
	    }
	    if (missingBytesInLastGroup > 0) {
	      int bits = bits24 << 6 * missingBytesInLastGroup;
	      result[outCursor++] = (byte) ((bits & 0x00FF0000) >> 16);
	      if (missingBytesInLastGroup == 1)
	        result[outCursor++] = (byte) ((bits & 0x0000FF00) >> 8);
	    }
	    final byte[] res = new byte[outCursor];
		  System.arraycopy(result, 0, res, 0, outCursor);
        return res;
	  }

	  //
	  // <p>Encodes a byte array into Base64 format, breaking the output
	  // into lines of 76 characters.</p>
	  //
	  // @param in   an array containing the data bytes to be encoded
	  // @param enc  字符编码
	  // @return A string with the Base64 encoded data
	  public static String encode(byte[] in , String enc){
        try {
            int sz = in.length * 4 / 3;
            // room for the line breaks and the last padded group
            final byte [] dst = new byte [sz + (sz / 76 + 3)];
            int dp = 0;
            int outcnt = 0;
            int sidx = 0;
            int len = in.length - in.length % 3;
            for (sidx = 0; sidx < len; sidx += 3) {
                dst[dp++] = ALPHABET[(in[sidx] & 0xff) >> 2];
                dst[dp++] = ALPHABET[((in[sidx] & 0x3) << 4)
                        | ((in[sidx + 1] & 0xff) >> 4)];
                dst[dp++] = ALPHABET[((in[sidx + 1] & 0xf) << 2)
                        | ((in[sidx + 2] & 0xff) >> 6)];
                dst[dp++] = ALPHABET[in[sidx + 2] & 0x3f];
                // Need to break the output into lines of 76 characters or less
                if (((dp - outcnt) % 76 == 0) && dp != 0) {
                    dst[dp++] = '\n';
                    outcnt++;
                }
            }
            // Fill in the last four byte block with as many bytes as were available
            switch (in.length % 3) {
                case 1:

                    dst[dp++] = ALPHABET[(in[sidx] & 0xff) >> 2];
                    dst[dp++] = ALPHABET[(in[sidx] & 3) << 4];
                    dst[dp++] = '=';
                    dst[dp++] = '=';
                    break;
                case 2:
                    dst[dp++] = ALPHABET[(in[sidx] & 0xff) >> 2];
                    dst[dp++] = ALPHABET[((in[sidx] & 3) << 4)
                            | ((in[sidx + 1] & 0xff) >> 4)];
                    dst[dp++] = ALPHABET[(in[sidx + 1] & 0xf) << 2];
                    dst[dp++] = '=';
                    break;
            }
            return new String(dst, 0, dp, enc);
        }catch (Throwable e){
            throw Base642.<RuntimeException>sneakyThrow(e);
        }
    }

	  // rethrows a checked exception without declaring it
	  @SuppressWarnings("unchecked")
	  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
	    throw (T) thrown;
	  }
}
