/*
 * Base for block encoders that turn each unitSize input bytes into encodedUnit output bytes,
 * optionally wrapped into lines. encode clears all state and hands the whole input to the
 * subclass's encodeBlock. It then calls encodeBlock again with length -1 and drains what the
 * subclass wrote into buffer, between readPos and writePos, through readFrom. Subclasses call
 * ensureCapacity before writing at writePos, and the buffer is dropped once fully read.
 */
package elvetia.gamebox;

public abstract class BlockCodec {
    protected final int lineLength;
    private final int lineSeparatorSize;
    private final int unitSize;
    private final int encodedUnit;
    protected byte[] buffer;
    private int readPos;
    protected int workPos;
    protected int writePos;
    protected int lineCount;
    protected boolean eof;

    protected BlockCodec(int unitSize, int encodedUnit, int lineLength, int lineSeparatorSize) {
        this.unitSize = unitSize;
        this.encodedUnit = encodedUnit;
        if (lineLength > 0 && lineSeparatorSize > 0) {

            // Line length is rounded down to whole encoded units, so 75 with encodedUnit 4 becomes
            // 72; zero disables wrapping.
            this.lineLength = lineLength / encodedUnit * encodedUnit;
        } else {
            this.lineLength = 0;
        }
        this.lineSeparatorSize = lineSeparatorSize;

    }

    abstract void encodeBlock(byte[] data, int offset, int length);

    private void reset() {
        this.buffer = null;
        this.readPos = 0;
        this.writePos = 0;
        this.workPos = 0;
        this.lineCount = 0;
        this.eof = false;
    }

    /**
     * The first call allocates getDefaultBufferSize() bytes and resets both positions; later calls
     * double the array and keep its contents, so 8192 grows to 16384.
     */
    private void growBuffer() {
        if (this.buffer == null) {
            this.buffer = new byte[getDefaultBufferSize()];
            this.writePos = 0;
            this.readPos = 0;
        } else {
            byte[] b = new byte[(this.buffer.length * 2)];
            System.arraycopy(this.buffer, 0, b, 0, this.buffer.length);
            this.buffer = b;
        }
    }

    int available() {
        if (this.buffer != null) {
            return this.writePos - this.readPos;
        }
        return 0;
    }

    /**
     * With no buffer, returns -1 once eof is set and 0 otherwise; after the last byte is taken the
     * buffer is released, so the next growBuffer starts over at position 0.
     */
    int readFrom(byte[] target, int offset, int readLen) {
        if (this.buffer == null) {
            return this.eof ? -1 : 0;
        } else {
            readLen = Math.min(available(), readLen);
            System.arraycopy(this.buffer, this.readPos, target, offset, readLen);
            this.readPos += readLen;
            if (this.readPos >= this.writePos) {
                this.buffer = null;
            }
            return readLen;
        }
    }

    protected void ensureCapacity(int capacity) {
        if (this.buffer == null || this.buffer.length < this.writePos + capacity) {
            growBuffer();
        }
    }

    protected boolean containsAlphabetOrPad(byte[] arrayOctet) {
        if (arrayOctet == null) {
            return false;
        } else {
            for (int i = 0; i < arrayOctet.length; i++) {
                // 61 is the pad character '='
                if (61 == arrayOctet[i] || isAlphabet(arrayOctet[i])) {
                    return true;
                }
            }
            return false;
        }
    }

    public long getEncodedLength(byte[] pObject) {
        // Rounds up to whole units, then adds one separator per started line. With unitSize 3,
        // encodedUnit 4, lineLength 76, separator 2 and 10 input bytes, that is 4 units or 16
        // bytes, plus 2 for one line, giving 18.
        long len = (((long) ((pObject.length + this.unitSize) - 1)) / ((long) this.unitSize)) * ((long) this.encodedUnit);
        if (this.lineLength > 0) {
            len += (((len + ((long) this.lineLength)) - 1) / ((long) this.lineLength)) * ((long) this.lineSeparatorSize);
        }
        return len;
    }

    public byte[] encode(byte[] pArray) {
        reset();
        if (pArray == null || pArray.length == 0) {
            // Null or empty input is returned as the same reference without calling encodeBlock.
            return pArray;
        }
        encodeBlock(pArray, 0, pArray.length);
        encodeBlock(pArray, 0, -1);
        byte[] buf = new byte[(this.writePos - this.readPos)];
        readFrom(buf, 0, buf.length);
        return buf;
    }

    protected abstract boolean isAlphabet(byte b);

    protected int getDefaultBufferSize() {
        return 8192;
    }
}
