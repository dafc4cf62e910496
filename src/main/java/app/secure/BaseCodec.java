/*
 * Shared buffering for block codecs whose steps turn fixed-size input blocks into fixed-size
 * output blocks. Subclass steps write into the growable buffer at writePos. encode and decode
 * reset all state, run the step, then copy the produced bytes into a new array.
 */
package app.secure;

public abstract class BaseCodec {

    private final int unencodedSize;

    private final int encodedSize;

    protected final int lineLength;

    private final int lineSeparatorSize;

    protected byte[] buffer;

    protected int writePos;

    private int readPos;

    protected boolean eof;

    protected int modulus;

    protected int lineCount;

    protected final byte padByte = (byte) '=';

    protected BaseCodec(int unencodedBlockSize, int encodedBlockSize, int linesize, int lineSeparatorSize) {
        this.unencodedSize = unencodedBlockSize;
        this.encodedSize = encodedBlockSize;
        boolean useChunking = linesize > 0 && lineSeparatorSize > 0;
        // Chunking is off (0) unless both sizes are positive, and the line length is rounded down
        // to whole encoded blocks; for example, 75 with 4-byte blocks gives 72.
        this.lineLength = useChunking ? (linesize / encodedBlockSize) * encodedBlockSize : 0;
        this.lineSeparatorSize = lineSeparatorSize;
    }

    int available() {
        return buffer != null ? (writePos - readPos) : 0;
    }

    protected int getDefaultBufferSize() {
        return 8192;
    }

    /**
     * First use allocates the default 8192 bytes and resets both positions; later calls double the
     * array once, keeping its contents and positions.
     */
    private void resizeBuffer() {
        if (buffer == null) {
            buffer = new byte[getDefaultBufferSize()];
            writePos = 0;
            readPos = 0;
        } else {
            byte[] b = new byte[buffer.length * 2];
            System.arraycopy(buffer, 0, b, 0, buffer.length);
            buffer = b;
        }
    }

    protected void ensureCapacity(int minCapacity) {
        if (buffer == null || buffer.length < writePos + minCapacity) {
            resizeBuffer();
        }
    }

    /**
     * Drops the buffer once everything has been read, so the next write starts fresh; with no
     * buffer it returns -1 after eof, else 0.
     */
    int readOutput(byte[] c, int offset, int len) {
        if (buffer != null) {
            int available = Math.min(available(), len);
            System.arraycopy(buffer, readPos, c, offset, available);
            readPos += available;
            if (readPos >= writePos) {
                buffer = null;
            }
            return available;
        } else {
            return eof ? -1 : 0;
        }
    }

    abstract void encodeStep(byte[] in, int offset, int inlen);

    abstract void decodeStep(byte[] in, int offset, int inlen);

    protected abstract boolean isAlphabet(byte octet);

    private void reset() {
        buffer = null;
        writePos = 0;
        readPos = 0;
        modulus = 0;
        lineCount = 0;
        eof = false;
    }

    public byte[] encode(byte[] in) {
        this.reset();
        if (in == null || in.length == 0) {
            return in;
        }
        // The step is called twice: first over the data, then with length -1 after it.
        encodeStep(in, 0, in.length);
        encodeStep(in, 0, -1);
        byte[] outl = new byte[writePos];
        readOutput(outl, 0, outl.length);
        return outl;
    }

    public byte[] decode(byte[] in) {
        this.reset();
        if (in == null || in.length == 0) {
            return in;
        }
        decodeStep(in, 0, in.length);
        decodeStep(in, 0, -1);
        byte[] outl = new byte[writePos - readPos];
        readOutput(outl, 0, outl.length);
        return outl;
    }

    /**
     * True as soon as any single byte is the pad byte or an alphabet byte; null or empty input
     * gives false.
     */
    protected boolean isInAlphabet(byte[] arrayOctet) {
        if (arrayOctet == null) {
            return false;
        }
        for (int i = 0; i < arrayOctet.length; i++) {
            if (padByte == arrayOctet[i] || isAlphabet(arrayOctet[i])) {
                return true;
            }
        }
        return false;
    }

    public long estimateEncodedLength(byte[] in) {
        // Input is counted in whole blocks, rounded up: 10 bytes with 3-byte input and 4-byte
        // output blocks gives 16; with lineLength 76 and 2-byte separators, the one started line
        // adds 2, for 18.
        long len = (long) ((in.length + unencodedSize - 1) / unencodedSize) * encodedSize;
        if (lineLength > 0) {
            len += ((len + lineLength - 1) / lineLength) * lineSeparatorSize;
        }
        return len;
    }
}
