/*
 * Encodes recorded PCM audio to AAC through a MediaCodec. prepare() first sets up a recording
 * task, whose settled sample rate and channel count then build the codec format, so that order
 * matters. The base encoder's lifecycle hooks (start, stop, pause, resume, raw output, format
 * change) are forwarded to the current task. The task's callback sends each captured buffer back
 * into encode() and reports errors through the encoder's onError.
 */
package com.pelvalix.recorder.media.encode.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.pelvalix.recorder.media.util.AudioRecordWrapper;
import com.pelvalix.recorder.media.util.CodecCapability;
import com.pelvalix.recorder.media.util.CodecUtil;
import com.pelvalix.recorder.media.util.Logger;
import com.pelvalix.recorder.media.util.MediaBuffer;
import com.pelvalix.recorder.media.util.MediaFormatUtil;

import java.nio.ByteBuffer;

public class AudioEncoder extends com.pelvalix.recorder.media.encode.core.MediaEncoder {

    /**
     * Defaults kept when the constructor gets a non-positive value; a successful task prepare
     * overwrites both.
     */
    private int sampleRate = 44100;
    private int channelCount = 1;
    /**
     * Only the constructors set this, so when false audioRecordTask stays null and every lifecycle
     * hook does nothing.
     */
    private boolean recordAudio = true;
    private AudioRecordWrapper source = null;
    private AudioRecordTask audioRecordTask = null;
    /**
     * Links the recording task back to this encoder: each buffer the task delivers is handed to
     * encode(), and each task error goes to onError.
     */
    private AudioRecordTask.AudioCallback recordCallback = new AudioRecordTask.AudioCallback() {
        @Override
        public void onAudioBuffer(AudioRecordTask task, MediaBuffer buffer) {
            AudioEncoder.this.encode(buffer);
        }

        @Override
        public void onError(AudioRecordTask task, Exception e) {
            AudioEncoder.this.onError(e);
        }
    };

    public AudioEncoder(int sampleRate, int channelCount, boolean recordAudio) {
        // Non-positive arguments keep the defaults, e.g. (0, 2, true) gives 44100 Hz with 2
        // channels.
        if (sampleRate > 0) {
            this.sampleRate = sampleRate;
        }
        if (channelCount > 0) {
            this.channelCount = channelCount;
        }
        this.recordAudio = recordAudio;
    }

    /**
     * Rate and channel count are taken from the source during the first prepare. The first task's
     * thread releases the source when it ends, so a later prepare opens a record of its own at
     * that rate and channel count.
     */
    public AudioEncoder(AudioRecordWrapper source) {
        this.source = source;
        recordAudio = true;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public int getChannelCount() {
        return channelCount;
    }

    @Override
    public boolean prepare() {
        Logger.debug("MediaAudioEncoder", "prepare:");
        // Clears end-of-stream and output flags so a repeated prepare starts a fresh run.
        endOfStream = false;
        outputStarted = false;
        try {
            // Runs before the format is built because it replaces sampleRate and channelCount with
            // the values the recording task actually settled on.
            if (recordAudio && !prepareAudioRecord()) {
                Logger.error("MediaAudioEncoder", "Prepare AudioRecorder failed");
                return false;
            }
            MediaCodecInfo audioCodecInfo = CodecUtil.selectCodec("audio/mp4a-latm", true);
            if (audioCodecInfo == null) {
                Logger.error("MediaAudioEncoder", "Unable to find an appropriate codec for audio/mp4a-latm");
                return false;
            }
            Logger.debug("MediaAudioEncoder", "selected codec: " + audioCodecInfo.getName());
            // Also stores the format in the inherited field, which configure and the debug log
            // read.
            MediaFormat audioFormat = format = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channelCount);
            audioFormat.setInteger("aac-profile", 2);
            // A count of 1 gets mask 16; any other count, e.g. 2 or 6, gets 12.
            audioFormat.setInteger("channel-mask", channelCount == 1 ? 16 : 12);
            audioFormat.setInteger("bitrate", 128000);
            Logger.debug("MediaAudioEncoder", "format: " + format);
            // Any exception from creating, configuring or starting the codec is caught below and
            // makes prepare return false.
            codec = CodecCapability.createEncoder("audio/mp4a-latm");
            codec.configure(format, null, null, 1);
            codec.start();
            Logger.debug("MediaAudioEncoder", "prepare finishing");
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.debug("MediaAudioEncoder", "prepare error!");
            return false;
        }
    }

    private boolean prepareAudioRecord() {
        // Captured before the old task is replaced, so only the very first prepare can use the
        // supplied source.
        boolean firstTask = audioRecordTask == null;
        if (audioRecordTask != null) {
            audioRecordTask.stop();
        }
        if (source != null && firstTask) {
            audioRecordTask = new AudioRecordTask(source, recordCallback);
        } else {
            // Later tasks open their own record at the rate and channel count the previous prepare
            // left in the fields.
            audioRecordTask = new AudioRecordTask(sampleRate, channelCount, recordCallback);
        }
        if (audioRecordTask.prepare()) {
            this.sampleRate = audioRecordTask.getSampleRate();
            this.channelCount = audioRecordTask.getChannelCount();
            return true;
        }
        return false;
    }

    @Override
    protected void onFormatChanged(MediaFormat format) {
        if (audioRecordTask != null && format != null) {
            // The codec's max-input-size sizes the task's buffers; -1 is passed on when the format
            // lacks the key.
            audioRecordTask.setBufferSize(MediaFormatUtil.getInteger(format, "max-input-size", -1));
        }
    }

    @Override
    protected void onStart() {
        if (audioRecordTask != null) {
            audioRecordTask.start();
        }
    }

    @Override
    protected void onStop() {
        if (audioRecordTask != null) {
            audioRecordTask.stop();
        }
    }

    @Override
    protected void onPause() {
        if (audioRecordTask != null) {
            audioRecordTask.pause();
        }
    }

    @Override
    protected void onResume() {
        if (audioRecordTask != null) {
            audioRecordTask.resume();
        }
    }

    @Override
    protected void onEnableRawOutput() {
        if (audioRecordTask != null) {
            audioRecordTask.enableRawOutput();
        }
    }

    @Override
    protected void onDisableRawOutput() {
        if (audioRecordTask != null) {
            audioRecordTask.disableRawOutput();
        }
    }

    @Override
    protected void onOutputBuffer(int index, ByteBuffer byteBuffer, MediaCodec.BufferInfo info) {
        super.onOutputBuffer(index, byteBuffer, info);
    }

    @Override
    public void release() {
        // The base encoder is released first, then the supplied source, if any.
        super.release();
        if (source != null) {
            source.release();
        }
    }

    @Override
    public boolean isAudio() {
        return true;
    }
}
