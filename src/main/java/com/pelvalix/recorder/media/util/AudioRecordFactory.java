/*
 * Finds an AudioRecord setup that the device can actually open and start. It tries audio sources,
 * PCM encodings, sample rates and channel masks from fixed preference tables until
 * tryCreateAudioRecord returns an initialized wrapper. Both createAvailableAudioRecord overloads
 * nest their loops the same way: source outermost, then encoding, rate and channel. So an earlier
 * source beats any rate or channel preference. The chosen wrapper is then started as a probe,
 * returned only if it reaches RECORDSTATE_RECORDING, and released otherwise; the caller owns any
 * returned wrapper.
 */
package com.pelvalix.recorder.media.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

public class AudioRecordFactory {

    /**
     * Source preference order: every rate and channel is tried with MIC before DEFAULT is tried.
     */
    private static final int[] audioSources = new int[]{
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.DEFAULT,
            MediaRecorder.AudioSource.CAMCORDER,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            MediaRecorder.AudioSource.VOICE_RECOGNITION
    };

    /**
     * Preference order, not sorted; 44100 is tried first and is also the rate the second overload
     * uses when none is given.
     */
    private static final int[] sampleRates = new int[]{
            44100,
            32000,
            16000,
            22050,
            11025,
            8000,
            48000,
            47250
    };

    private static final int[] encodings = new int[]{
            AudioFormat.ENCODING_PCM_16BIT
    };

    /**
     * Index 0 (mono) is the default for channel counts below 1.
     */
    private static final int[] channelMasks = new int[]{
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.CHANNEL_IN_STEREO
    };

    /**
     * Returns the values of a that also occur in b, in a's order, so the tables here decide
     * preference, not the caller. The result can't exceed min(a.length, b.length), because each
     * element of a is stored at most once (break) and only if b holds it. Example:
     * a={44100,32000,16000} and b={8000,16000,44100} give {44100,16000}, trimmed by copyOf from
     * length 3 to 2.
     */
    private static int[] intersect(int[] a, int[] b) {
        int[] ret = new int[Math.min(a.length, b.length)];
        int i, j, k;
        i = 0;
        for (j = 0; j < a.length; j++) {
            for (k = 0; k < b.length; k++) {
                if (a[j] == b[k]) {
                    ret[i] = a[j];
                    i++;
                    break;
                }
            }
        }

        if (i != ret.length) {
            return Arrays.copyOf(ret, i);
        }
        return ret;
    }

    /**
     * Only caller rates and channels that also appear in the tables are searched; others, such as
     * 96000, are dropped without notice. An empty overlap returns null before any AudioRecord is
     * built.
     */
    public static AudioRecordWrapper createAvailableAudioRecord(int[] sampleRates,
                                                                int[] channelCounts,
                                                                int bufSizeInBytes,
                                                                boolean startRecord) {
        if (sampleRates == null || sampleRates.length <= 0 ||
                channelCounts == null || channelCounts.length <= 0) {
            logMessage("Request AudioRecord parameters error!");
            return null;
        }

        // Counts below 1 and exactly 1 give mono, anything above 1 gives stereo, so {0,2} becomes
        // {MONO,STEREO}.
        int[] channels = new int[channelCounts.length];
        for (int i = 0; i < channelCounts.length; i++) {
            channels[i] = channelCounts[i] < 1 ?
                    channelMasks[0] :
                    (channelCounts[i] == 1 ?
                            AudioFormat.CHANNEL_IN_MONO :
                            AudioFormat.CHANNEL_IN_STEREO);
        }

        int[] rateArray = intersect(AudioRecordFactory.sampleRates, sampleRates);
        int[] channelArray = intersect(AudioRecordFactory.channelMasks, channels);

        if (rateArray.length <= 0 || channelArray.length <= 0) {
            logMessage("Check AudioRecord parameters failed!");
            return null;
        }

        int bufferSize = bufSizeInBytes;
        AudioRecordWrapper audioRecord = null;

        // The label lets the innermost success leave all four loops at once, keeping the first
        // working combination.
        loop:
        for (int source : audioSources) {
            for (int encode : encodings) {
                for (int rate : rateArray) {
                    for (int channel : channelArray) {
                        audioRecord = tryCreateAudioRecord(source,
                                rate,
                                channel,
                                encode,
                                bufferSize);
                        if (audioRecord != null)
                            break loop;
                    }
                }
            }
        }

        // An initialized record is still started and its state checked. If the state isn't
        // RECORDING or startRecording throws, the code releases it and returns null rather than
        // trying the next combination.
        if (audioRecord != null) {
            try {
                audioRecord.startRecording();
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    // With startRecord false the record is stopped but kept, so the caller gets a
                    // verified, idle record.
                    if (!startRecord) {
                        audioRecord.stop();
                    }
                    logMessage("Start AudioRecord successfully!");
                    return audioRecord;
                }
            } catch (Exception e) {
                logMessage("Start AudioRecord failed! error:" + e.getMessage());
            }
            audioRecord.release();
            logMessage("Start AudioRecord failed!");
        }

        return null;
    }


    /**
     * Tries the exact requested rate and channel with every source first, then falls back to the
     * full tables. A non-positive rate with a positive count uses 44100, and a non-positive count
     * uses mono. If both are non-positive, the first phase is skipped. The rate is not checked
     * against the table.
     */
    public static AudioRecordWrapper createAvailableAudioRecord(int expectedSR,
                                                                int expectedCC,
                                                                int bufSizeInBytes,
                                                                boolean startRecord) {
        logMessage("getAvailableAudioRecord sr:" + expectedSR + " channel:" + expectedCC + " bufSize:" + bufSizeInBytes + " startRecord:" + startRecord);

        int bufferSize = bufSizeInBytes;
        AudioRecordWrapper audioRecord = null;

        int rate = expectedSR;
        // -1 matches no channel mask, so when the first phase is skipped the fallback below
        // excludes nothing.
        int channel = -1;

        if (expectedSR > 0 || expectedCC > 0) {
            if (rate <= 0) {
                rate = sampleRates[0];
            }
            if (expectedCC > 0) {
                channel = expectedCC > 1 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            } else {
                channel = channelMasks[0];
            }

            loop:
            for (int source : audioSources) {
                for (int encode : encodings) {
                    audioRecord = tryCreateAudioRecord(source,
                            rate,
                            channel,
                            encode,
                            bufferSize);
                    if (audioRecord != null)
                        break loop;
                }
            }
        }

        if (audioRecord == null) {
            logMessage("Construct requested AudioRecord failed, try other configurations.");

            // try to get a available AudioRecord object
            loop:
            for (int source : audioSources) {
                for (int encode : encodings) {
                        for (int sampleRate : sampleRates) {
                            for (int channelMask : channelMasks) {
                                // Skips only the pair the first phase already tried. Example: if
                                // 48000 stereo fails, the fallback tries 44100 mono, 44100 stereo
                                // and so on, leaving out 48000 stereo.
                                if (sampleRate != rate || channelMask != channel) {
                                    audioRecord = tryCreateAudioRecord(source,
                                            sampleRate,
                                            channelMask,
                                            encode,
                                            bufferSize);
                                    if (audioRecord != null)
                                        break loop;
                                }
                        }
                    }
                }
            }
        }

        if (audioRecord != null) {
            try {
                audioRecord.startRecording();
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    if (!startRecord) {
                        audioRecord.stop();
                    }
                    logMessage("Start AudioRecord successfully!");
                    return audioRecord;
                }
            } catch (Exception e) {
                logMessage("Start AudioRecord failed! error:" + e.getMessage());
            }
            audioRecord.release();
            logMessage("Start AudioRecord failed!");
        }

        return null;
    }

    /**
     * Returns the wrapper only when its state is STATE_INITIALIZED; otherwise it releases it.
     * Construction exceptions are logged, so every failure reaches the caller as null.
     */
    private static AudioRecordWrapper tryCreateAudioRecord(int source,
                                                           int rate,
                                                           int channel,
                                                           int encode,
                                                           int bufSize) {
        AudioRecordWrapper audioRecord = null;
        try {
            int bufferSize = AudioRecordWrapper.getMinBufferSize(rate, channel, encode);
            // A negative minimum means the platform rejects this rate, mask and encoding, so
            // construction is not attempted.
            if (bufferSize < 0) {
                logMessage("Get AudioRecord min buffer size failed! <source:" + source +
                        " sr:" + rate +
                        " af:" + encode +
                        " channel:" + channel +
                        " bufSize:" + bufSize +
                        ">");
                return null;
            }
            // A positive bufSize at or above the platform minimum is used as is. Below it, the
            // size becomes twice the smallest multiple of bufSize strictly above the minimum.
            // Example: minimum 3584 and bufSize 1024 give 3584/1024+1 = 4, then 4*1024*2 = 8192. A
            // bufSize of 0 or less keeps the minimum.
            if (bufSize > 0) {
                if (bufSize < bufferSize) {
                    bufferSize = bufferSize / bufSize + 1;
                    bufferSize = bufferSize * bufSize * 2;
                } else {
                    bufferSize = bufSize;
                }
            }
            // Copied back so later log lines, including a constructor failure in catch, show the
            // size actually passed.
            bufSize = bufferSize;
            audioRecord = new AudioRecordWrapper(source,
                    rate,
                    channel,
                    encode,
                    bufferSize);
        } catch (Exception e) {
            logMessage("Construct AudioRecord failed! err:" + e.getMessage() +
                    " <source:" + source +
                    " sr:" + rate +
                    " af:" + encode +
                    " channel:" + channel +
                    " bufSize:" + bufSize +
                    ">");
            audioRecord = null;

        }
        if (audioRecord != null) {
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                logMessage("Construct AudioRecord successfully! <source:" + source +
                        " sr:" + rate +
                        " af:" + encode +
                        " channel:" + channel +
                        " bufSize:" + bufSize +
                        ">");
            } else {
                logMessage("Construct AudioRecord failed! <source:" + source +
                        " sr:" + rate +
                        " af:" + encode +
                        " channel:" + channel +
                        " bufSize:" + bufSize +
                        ">");
                audioRecord.release();
                audioRecord = null;
            }
        }
        return audioRecord;
    }

    /**
     * Logs every message through Logger at debug level under one fixed tag.
     */
    private static void logMessage(String message) { Logger.debug("arut", message); }
}
