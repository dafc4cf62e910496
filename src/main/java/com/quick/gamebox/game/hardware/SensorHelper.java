/*
 * Turns the cloud device's sampler requests into local capture and streams the results back
 * through the attached DeviceControl. onSensorSample routes each id and state pair to a start or
 * stop method. The gyroscope path registers this object as a sensor listener and forwards each
 * three-axis reading. The audio path starts an AudioRecord and a background thread that pushes PCM
 * chunks with an uptime timestamp. Until attach is called, and after release, readings are dropped
 * because deviceControl is null.
 */
package com.quick.gamebox.game.hardware;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import com.gc.brivitor.Player;
import com.quick.gamebox.game.dialog.LogHelper;
import com.yd.elvetia.gameboxlib.DeviceControl;

import java.util.Arrays;

/**
 * Feeds the cloud device the local inputs it asks for while a game plays. The device asks with
 * a sampler id and a state (non-zero start, 0 stop): 211 the microphone (PCM bytes), 213 the
 * gyroscope (three floats). Other ids, such as 212 (camera), are not captured here.
 */
public class SensorHelper implements SensorEventListener {
    public static final int SAMPLER_AUDIO = 211;
    public static final int SAMPLER_VIDEO = 212;
    public static final int SAMPLER_GYROSCOPE = 213;

    /**
     * 44100 Hz mono 16-bit PCM is two bytes per sample, so one second of audio is 88200 bytes.
     */
    private static final int SAMPLE_RATE = 44100;

    private final Context context;
    private final SensorManager sensorManager;
    private DeviceControl deviceControl;
    private boolean gyroscopeOn;
    /**
     * volatile because the capture thread polls it: clearing or replacing it is how that thread
     * learns to stop.
     */
    private volatile AudioRecord audioRecord;
    private Thread audioThread;

    public SensorHelper(Context context) {
        // The application context is kept so that holding this helper does not keep an activity
        // alive.
        this.context = context.getApplicationContext();
        this.sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void attach(DeviceControl deviceControl) {
        this.deviceControl = deviceControl;
    }

    public void onSensorSample(int id, int state) {
        // Any non-zero state starts capture; repeated starts are ignored by the guards in the
        // start methods, and stops can be repeated.
        boolean start = state != 0;
        switch (id) {
            case SAMPLER_GYROSCOPE:
                if (start) startGyroscope(); else stopGyroscope();
                break;
            case SAMPLER_AUDIO:
                if (start) startAudio(); else stopAudio();
                break;
            default:
                LogHelper.debug("SensorHelper", "sampler not supported: " + id);
                break;
        }
    }

    public void release() {
        stopGyroscope();
        stopAudio();
        deviceControl = null;
    }

    private void startGyroscope() {
        // Prevents a second registration, and also covers a device with no sensor service.
        if (gyroscopeOn || sensorManager == null) {
            return;
        }
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (sensor != null) {
            // registerListener returns false when the sensor cannot be used, which leaves
            // gyroscopeOn false so a later start can try again.
            gyroscopeOn = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    private void stopGyroscope() {
        if (gyroscopeOn && sensorManager != null) {
            // Unregisters this listener from all sensors, which here is only the gyroscope.
            sensorManager.unregisterListener(this);
        }
        gyroscopeOn = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Read once into a local so a concurrent release cannot null the field between the check
        // and the call.
        DeviceControl control = deviceControl;
        if (control != null && event.values.length >= 3) {
            // For sensor values the device control reads the second argument as the player's sensor type.
            control.sendSensorInputData(SAMPLER_GYROSCOPE, Player.SENSOR_TYPE_GYRO, event.values[0], event.values[1], event.values[2]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void startAudio() {
        // Does nothing while a recording is active or when RECORD_AUDIO is not granted; the device
        // then gets no audio for its request.
        if (audioRecord != null
                || context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // getMinBufferSize returns a negative error code for an unsupported format; taking the max
        // with 4096 keeps the buffer at 4096 bytes or more, which is about 46 ms at 88200 bytes a
        // second.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 4096);
        final AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // If starting fails, the record is released before the error is rethrown, so the outer
            // catch only logs. Both construction and start failures leave audioRecord null.
            try {
                record.startRecording();
            } catch (RuntimeException e) {
                record.release();
                throw e;
            }
        } catch (RuntimeException e) {
            LogHelper.debug("SensorHelper", "microphone unavailable: " + e);
            return;
        }
        audioRecord = record;
        final byte[] buffer = new byte[bufferSize];
        audioThread = new Thread(() -> {
            // Loops while this record is still the current one; a stop, or a new start, swaps the
            // field and ends the loop after the pending read returns. A negative read, such as one
            // after the record is released, also ends it.
            while (audioRecord == record) {
                int read = record.read(buffer, 0, buffer.length);
                DeviceControl control = deviceControl;
                if (read > 0 && control != null) {
                    // The buffer is reused on every pass, so only the bytes actually read are
                    // copied out before sending.
                    control.sendSensorInputData(SAMPLER_AUDIO, timestamp(), Arrays.copyOf(buffer, read));
                } else if (read < 0) {
                    break;
                }
            }
        }, "game-mic");
        audioThread.start();
    }

    private void stopAudio() {
        AudioRecord record = audioRecord;
        // Cleared before stopping so the capture thread sees the change and exits; the thread is
        // not joined.
        audioRecord = null;
        if (record != null) {
            try {
                record.stop();
            } catch (IllegalStateException ignored) {
            }
            record.release();
        }
        audioThread = null;
    }

    private static int timestamp() {
        // Uptime in milliseconds cast to int, so the value wraps after about 24.8 days of uptime.
        return (int) SystemClock.uptimeMillis();
    }
}
