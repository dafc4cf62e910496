/*
 * Owns one process-wide MediaMuxer that writes an MP4 file from separate audio and video streams,
 * with all state in static fields. reset closes any previous muxer and opens a new file. One track
 * of each kind is then registered, and the muxer starts only when both exist. writeFrame rebases
 * timestamps, holds back video until an SPS arrives and hands samples to writeSample; stopMuxer
 * finalizes the file. Type 1 means video and type 0 means audio throughout.
 */
package elvetia.gamebox;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Mp4Muxer {

    /**
     * An empty array used only as the monitor for stopMuxer, addTrack and the write inside
     * writeSample; reset does not take it.
     */
    private static int[] lock = new int[0];
    private static MediaMuxer muxer;
    private static boolean videoTrackAdded;
    private static boolean audioTrackAdded;
    private static boolean started;
    private static int videoTrackIndex;
    private static int audioTrackIndex;
    private static long firstTimestamp = 0;
    private static boolean keyFrameSeen = false;
    /**
     * Set by stopMuxer before it takes the lock; createOutputPath checks it to stop probing for a
     * free file name.
     */
    private static volatile boolean stopped;

    public static void reset() {
        videoTrackAdded = false;
        audioTrackAdded = false;
        started = false;
        firstTimestamp = 0;
        keyFrameSeen = false;
        stopped = false;
        // A failing stop is logged and release still runs in finally, so the old muxer is released
        // before it is replaced.
        if (muxer != null) {
            try {
                muxer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                muxer.release();
            }
            muxer = null;
        }
        try {
            String path = createOutputPath();
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            // If the file cannot be opened, muxer stays null, and addTrack and writeSample do
            // nothing until the next reset.
            e.printStackTrace();
        }
    }

    public static void stopMuxer() {
        stopped = true;
        synchronized (lock) {
            if (muxer != null) {
                try {
                    if (started) {
                        muxer.stop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    muxer.release();
                }
                muxer = null;
            }
        }
        videoTrackAdded = false;
        audioTrackAdded = false;
        started = false;
    }

    public static void addVideoTrack(MediaFormat format) {
        if (format != null) {
            addTrack(format, 1);
        }
    }

    public static void addAudioTrack(MediaFormat format) {
        if (format != null) {
            addTrack(format, 0);
        }
    }

    private static void addTrack(MediaFormat format, int type) {
        int track = -1;
        synchronized (lock) {
            // Tracks cannot be added after start, and a second format of a kind already added is
            // ignored, so each kind maps to exactly one track.
            if (muxer == null || format == null || started) {
                return;
            }
            if (type == 1 && videoTrackAdded) {
                return;
            }
            if (type == 0 && audioTrackAdded) {
                return;
            }
            track = muxer.addTrack(format);
            if (track != -1) {
                if (type == 1 && !videoTrackAdded) {
                    videoTrackIndex = track;
                    videoTrackAdded = true;
                } else if (type == 0 && !audioTrackAdded) {
                    audioTrackIndex = track;
                    audioTrackAdded = true;
                }
            }
            // Starting waits until both kinds exist; writeSample drops frames written before then
            // because started is still false.
            if (videoTrackAdded && audioTrackAdded) {
                startMuxerIfReady();
            }
        }
    }

    private static void startMuxerIfReady() {
        if (muxer != null && videoTrackAdded && audioTrackAdded && !started) {
            muxer.start();
            started = true;
        }
    }

    public static void writeSample(ByteBuffer byteBuf, int type, MediaCodec.BufferInfo bufferInfo) {
        int track = -1;
        // started is read without the lock, and the muxer is checked again inside it because
        // stopMuxer may null it between the two checks.
        if (byteBuf == null || !started) {
            return;
        }
        if (type == 1) {
            Log.d("SaveMp4File",
                    "size = " + bufferInfo.size + ", presentationTimeUs = " + bufferInfo.presentationTimeUs +
                            ", offset = " + bufferInfo.offset + ", flag =  " + bufferInfo.flags);
            track = videoTrackIndex;
        } else if (type == 0) {
            track = audioTrackIndex;
        }
        if (muxer != null && track != -1) {
            synchronized (lock) {
                if (muxer != null) {
                    try {
                        muxer.writeSampleData(track, byteBuf, bufferInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static void writeFrame(byte[] frame, int type, long presentationTimeUs) {
        if (!started || frame == null || frame.length <= 0) return;

        ByteBuffer buf = ByteBuffer.wrap(frame);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        // 校正时间戳
        if (firstTimestamp == 0) {
            // The first frame of either stream becomes time 0, and later frames subtract its
            // timestamp. For example, a first frame at 5000000 and a later one at 5033000 give 0
            // and 33000.
            firstTimestamp = presentationTimeUs;
            presentationTimeUs = 0;
        } else {
            long adjustedTime = presentationTimeUs - firstTimestamp;
            // A non-positive offset, such as a frame stamped earlier than the base, is replaced by
            // the current System.nanoTime in microseconds minus the base.
            if (adjustedTime <= 0) {
                adjustedTime = (System.nanoTime() / 1000) - firstTimestamp;
            }
            presentationTimeUs = adjustedTime;
        }

        if (type == 1) {

            // 查找第一个关键帧（SPS NAL单元）
            if (!keyFrameSeen) {
                // After a four-byte start code, the low five bits of byte 4 hold the H.264 NAL
                // unit type. Type 7 is an SPS, and every video frame is discarded until one
                // arrives.
                if ((frame[4] & 0X1F) == 7) { // SPS
                    keyFrameSeen = true;
                } else {
                    // 丢弃所有帧直到第一个关键帧到来
                    return;
                }
            }

            int frameType = frame[4] & 0x1F;
            boolean isKeyFrame = (frameType == 7); // SPS

            info.set(0, frame.length, presentationTimeUs, isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            writeSample(buf, 1, info);
        } else if (type == 0) {
            info.set(0, frame.length, presentationTimeUs, 0);
            writeSample(buf, 0, info);
        }
    }

    private static String createOutputPath() {
        // The directory comes from MediaCodecUtils.getUserAgent() and falls back to an MCI/AV
        // folder on external storage when that is empty; a missing trailing slash is added.
        String baseDir = MediaCodecUtils.getUserAgent();
        if (TextUtils.isEmpty(baseDir)) {
            baseDir = Environment.getExternalStorageDirectory() + "/MCI/AV/";
        } else if (!baseDir.endsWith("/")) {
            baseDir += "/";
        }
        if (!new File(baseDir).exists()) {
            new File(baseDir).mkdirs();
        }
        // With a non-empty name, a .mp4 suffix is stripped and name.mp4, name-1.mp4, name-2.mp4
        // and so on are tried until one does not exist. Probing stops at the current candidate
        // once stopped is set.
        String fileName = MediaCodecUtils.getDeviceModel();
        int index = 0;
        if (!TextUtils.isEmpty(fileName)) {
            while (true) {
                if (fileName.endsWith(".mp4")) {
                    fileName = fileName.substring(0, fileName.length() - 4);
                }
                String suffix = fileName;
                if (index > 0) {
                    suffix += "-" + index;
                }
                String fullName = baseDir + suffix + ".mp4";
                if (!new File(fullName).exists()) {
                    fileName = fullName;
                    break;
                } else {
                    if (stopped) {
                        fileName = fullName;
                        break;
                    }
                    index++;
                }
            }
        } else {
            fileName = baseDir + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()) + ".mp4";
        }
        new File(fileName);
        return fileName;
    }
}
