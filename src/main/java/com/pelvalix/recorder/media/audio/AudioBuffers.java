package com.pelvalix.recorder.media.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Operations on 16-bit little-endian PCM held in ByteBuffers.
 */
public final class AudioBuffers {

    private AudioBuffers() {
    }

    private static short clamp(int v) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
    }

    /**
     * Copies as much of src as fits into dst. When dst is full it is flipped for reading and true
     * is returned; otherwise dst stays open for more and false is returned.
     */
    public static boolean append(ByteBuffer src, ByteBuffer dst) {
        int n = Math.min(src.remaining(), dst.remaining());
        if (n > 0) {
            ByteBuffer part = src.duplicate();
            part.limit(part.position() + n);
            dst.put(part);
            src.position(src.position() + n);
        }
        if (!dst.hasRemaining()) {
            dst.flip();
            return true;
        }
        return false;
    }

    /**
     * Scales size bytes of samples starting offset bytes after src's position by volume, clamped to
     * 16 bits, into dst. In place when dst is src; otherwise dst is filled from 0 and left ready to
     * read size bytes.
     */
    public static void applyVolume(ByteBuffer src, ByteBuffer dst, float volume, int offset, int size, int bits) {
        ByteBuffer in = src.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer out = dst.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int base = src.position() + offset;
        int outBase = dst == src ? base : 0;
        for (int i = 0; i + 1 < size; i += 2) {
            out.putShort(outBase + i, clamp(Math.round(in.getShort(base + i) * volume)));
        }
        if (dst != src) {
            dst.position(0);
            dst.limit(size);
        }
    }

    /**
     * Adds the samples of all buffers (each read from its position, none consumed) over the
     * shortest of them, clamped to 16 bits, into out from 0; out is left ready to read the result,
     * whose byte count is returned.
     */
    public static int mix(ByteBuffer[] buffers, ByteBuffer out) {
        int n = Integer.MAX_VALUE;
        for (ByteBuffer b : buffers) {
            n = Math.min(n, b.remaining());
        }
        n = Math.min(n, out.capacity()) & ~1;
        ByteBuffer o = out.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer[] in = new ByteBuffer[buffers.length];
        for (int k = 0; k < buffers.length; k++) {
            in[k] = buffers[k].duplicate().order(ByteOrder.LITTLE_ENDIAN);
        }
        for (int i = 0; i < n; i += 2) {
            int sum = 0;
            for (ByteBuffer b : in) {
                sum += b.getShort(b.position() + i);
            }
            o.putShort(i, clamp(sum));
        }
        out.position(0);
        out.limit(n);
        return n;
    }

    /**
     * The remaining samples of in with inChannels channels as outChannels channels (mono is copied
     * to each channel, several channels are averaged to mono). in is consumed; the result is
     * ready to read.
     */
    public static ByteBuffer convertChannels(ByteBuffer in, int inChannels, int outChannels) {
        ByteBuffer src = in.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        in.position(in.limit());
        if (inChannels == outChannels || inChannels <= 0 || outChannels <= 0) {
            return src;
        }
        int frames = src.remaining() / (2 * inChannels);
        ByteBuffer out = ByteBuffer.allocate(frames * 2 * outChannels).order(ByteOrder.LITTLE_ENDIAN);
        int base = src.position();
        for (int f = 0; f < frames; f++) {
            int sum = 0;
            for (int c = 0; c < inChannels; c++) {
                sum += src.getShort(base + (f * inChannels + c) * 2);
            }
            short mono = (short) (sum / inChannels);
            for (int c = 0; c < outChannels; c++) {
                short v = inChannels == 1 ? mono : c < inChannels ? src.getShort(base + (f * inChannels + c) * 2) : mono;
                out.putShort(outChannels == 1 ? mono : v);
            }
        }
        out.flip();
        return out;
    }

    /**
     * Widens size bytes of unsigned 8-bit PCM from src (at offset) to 16-bit into dst, which is
     * left ready to read.
     */
    public static void convert(ByteBuffer src, ByteBuffer dst, int offset, int size) {
        dst.clear();
        dst.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < size && dst.remaining() >= 2; i++) {
            dst.putShort((short) (((src.get(offset + i) & 0xFF) - 128) << 8));
        }
        dst.flip();
    }
}
