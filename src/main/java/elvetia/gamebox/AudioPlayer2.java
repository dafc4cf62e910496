/*
 * Plays 16-bit stereo 44.1 kHz PCM through a streaming AudioTrack, fed from a queue of byte-array
 * chunks. enqueue() may be called from any thread. A player thread started in the constructor
 * waits on the queue's monitor while the queue is empty and writes chunks to the track once play()
 * has started it. A starved flag holds back notifications until more than 7 chunks are buffered,
 * and more than 10 chunks causes the oldest 7 to be dropped. release() stops and frees the track,
 * then interrupts the player thread.
 */
package elvetia.gamebox;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

public class AudioPlayer2 implements Runnable {
    private AudioTrack audioTrack;
    private Thread playerThread;
    private Semaphore startSignal = new Semaphore(1);
    private boolean stopped = false;
    private boolean playing = false;
    private boolean starved = true;
    private ConcurrentLinkedQueue<byte[]> dataQueue = new ConcurrentLinkedQueue<byte[]>();
    private int lowWater = 7;
    private int highWater = 10;

    /**
     * If getMinBufferSize reports ERROR_BAD_VALUE, neither a track nor a thread is created. The
     * track buffer is a fixed 8192 bytes. acquire() takes the semaphore's only permit without
     * blocking, and release() gives it back.
     */
    public AudioPlayer2() {
        int mMinInputBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        if (mMinInputBufferSize == AudioTrack.ERROR_BAD_VALUE) {
            return;
        }
        synchronized (this) {
            if (audioTrack == null) {
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
                        AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        8192, AudioTrack.MODE_STREAM);
            }
        }
        try {
            startSignal.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (playerThread == null) {
            playerThread = new Thread(this);
            playerThread.start();
        }
    }

    public void play() {
        if (audioTrack != null && !playing) {
            if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                return;
            }
            audioTrack.play();
            playing = true;
        }
    }

    /**
     * Example: the 8th chunk makes the size 8 > 7, which clears starved and notifies the player.
     * The 11th chunk makes it 11 > 10, so 7 are polled and 4 remain. starved stays false after the
     * drop until run() finds the queue empty.
     */
    public synchronized void enqueue(byte[] data) {

        dataQueue.add(data);

        if (dataQueue.size() > lowWater) {
            starved = false;
        }
        //超过高水位时丢弃部分旧数据
        if (dataQueue.size() > highWater) {
            DecoderLog.log("soundDataQueue.full");
            for (int i = 0; i < lowWater; i++) {
                dataQueue.poll();
            }
        }
        if (!starved) {
            synchronized (dataQueue) {
                dataQueue.notify();
            }
        }
    }

    /**
     * Flags are set before the interrupt. The woken player thread then sees stopped and returns.
     * The track is released under its own monitor, so it cannot happen during a write in run().
     */
    public void release() {
        playing = false;
        stopped = true;
        startSignal.release();
        if (audioTrack != null) {
            synchronized (audioTrack) {
                if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    audioTrack.stop();
                }
                audioTrack.release();
            }
            audioTrack = null;
        }
        if (playerThread != null) {
            playerThread.interrupt();
        }
    }

    @Override
    public void run() {
        byte[] playData;
        // The interrupt from release() lands in the empty catch and then the stopped check. If the
        // track is not playing and play() has not been called, the thread returns for good. play()
        // must therefore come before the first chunks reach this point.
        while (!stopped) {
            if (dataQueue != null && dataQueue.size() == 0) {
                DecoderLog.log("soundDataQueue.empty");
                starved = true;
                synchronized (dataQueue) {
                    try {
                        dataQueue.wait();
                    } catch (InterruptedException e) {
                        // 打断
                    }
                }
            }
            if (stopped) {
                return;
            }

            AudioTrack track = audioTrack;
            if (track != null) {
                synchronized (track) {
                    if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        playData = dataQueue.poll();
                        if (playData != null && playData.length > 0) {
                            track.write(playData, 0, playData.length);
                        }
                    } else {
                        if (playing && !stopped) {
                            continue;
                        } else {
                            return;
                        }
                    }
                }
            }
        }
    }
}
