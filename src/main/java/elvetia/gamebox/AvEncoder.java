/*
 * Connects an audio encoder and a video encoder to the static Mp4Muxer through one shared
 * callback. The constructor builds both encoders, registers the callback on each and resets the
 * muxer, which opens a new output file. The format callbacks then add the video and audio tracks,
 * and the muxer starts only once both exist. Callers set the video frame source, start each
 * encoder on the shared pool and feed PCM audio, then end with stopEncoding, which tears down both
 * encoders and closes the muxer.
 */
package elvetia.gamebox;

import android.media.MediaFormat;
import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AvEncoder {

    private static final String TAG = "d";

    private VideoEncoder videoEncoder;
    private AacEncoder audioEncoder;
    /**
     * Static and shared by all instances. The first constructor run after startup or after
     * releaseExecutor creates it with four fixed threads and room for three queued tasks; the
     * default abort policy rejects any submission beyond that.
     */
    private static ThreadPoolExecutor encodeExecutor;

    private EncoderCallback listener = new EncoderCallback() {
        @Override
        public void onInputFormatReady(MediaFormat format) {
            Mp4Muxer.addVideoTrack(format);
        }

        @Override
        public void onEncodedData(byte[] array, long ts) {
            Log.d(TAG, "onReceiveAudioFrame length = " + array.length + ", timeStamp = " + ts);
            // onEncodedData payloads go to muxer type 0, the audio track; payloads of two bytes or
            // fewer are dropped.
            if (array != null && array.length > 2) {
                Mp4Muxer.writeFrame(array, 0, ts);
            }
        }

        @Override
        public void onRawData(byte[] array, long ts) {
            // Video goes to type 1 and must exceed four bytes, because Mp4Muxer.writeFrame reads
            // frame[4] for the NAL unit type.
            if (array != null && array.length > 4) {
                Log.d(TAG, "onReceiveVideoFrame length = " + array.length + ", timeStamp = " + ts);
                Mp4Muxer.writeFrame(array, 1, ts);
            }
        }

        @Override
        public void onFormatChanged(MediaFormat audioFormat) {
            Mp4Muxer.addAudioTrack(audioFormat);
        }
    };

    public AvEncoder(int width, int height) {

        // 创建音频编码器
        audioEncoder = new AacEncoder();

        videoEncoder = new VideoEncoder(width, height);

        if (encodeExecutor == null) {
            encodeExecutor = new ThreadPoolExecutor(4, 4, 60L, TimeUnit.SECONDS, new ArrayBlockingQueue(3));
        }

        setup();
    }

    /**
     * Nulling the field makes the next constructor build a new pool; shutdown lets tasks already
     * submitted finish.
     */
    public static void releaseExecutor() {
        if (encodeExecutor != null) {
            encodeExecutor.shutdown();
            encodeExecutor = null;
        }
    }

    private void setup() {

        Log.d(TAG, "init entry");

        // 给音频编码器设置接口回调
        if (audioEncoder != null) {
            audioEncoder.setCallback(listener);
        }

        // 给视频编码器设置接口回调
        if (videoEncoder != null) {
            videoEncoder.setCallback(listener);
        }

        // 重置Muxer，创建用来写入数据的MediaMuxer实例
        Mp4Muxer.reset();

        Log.d(TAG, "init end");
    }

    // 启动视频编码器
    public void startVideoEncoding() {
        Log.d(TAG, "startVideoEnc entry");
        if (videoEncoder != null) {
            videoEncoder.start(encodeExecutor);
        }
        Log.d(TAG, "startVideoEnc end");
    }

    // 设置视频帧的来源
    public void setVideoParams(VideoDecoder frameSource) {
        if (videoEncoder != null) {
            videoEncoder.setFrameSource(frameSource);
        }
    }

    // 向音频编码器送入数据
    public void feedAudio(byte[] pcmData) {
        if (pcmData != null && pcmData.length > 0) {
            if (audioEncoder != null) {
                audioEncoder.enqueueInput(pcmData);
            }
        }
    }

    // 启动音频编码器
    public void startAudioEncoding() {
        Log.d(TAG, "startAudioEnc entry");
        if (audioEncoder != null) {
            audioEncoder.start(encodeExecutor);
        }
        Log.d(TAG, "startAudioEnc end");
    }

    // 停止音视频编码
    public void stopEncoding() {
        // Each encoder is nulled after teardown, so later start or feed calls on this instance do
        // nothing.
        Log.d(TAG, "stopEnc entry");
        if (audioEncoder != null) {
            audioEncoder.stop();
            audioEncoder = null;
        }
        if (videoEncoder != null) {
            videoEncoder.release();
            videoEncoder = null;
        }
        // 停止混合器
        Mp4Muxer.stopMuxer();
        Log.d(TAG, "stopEnc end");
    }
}
