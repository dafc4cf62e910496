/*
 * Declares what the app can do with one cloud device session: start and stop the game in a
 * container view, send messages and sensor input, record the screen, switch quality and audio, and
 * register listeners for play state, data, sensors, countdown and queue rank. The only logic here
 * is the stored game id and the bridge that turns the queue callback into onQueueQueryResult.
 */
package com.yd.elvetia.gameboxlib;

import android.app.Activity;

import elvetia.gamebox.DeviceInfo;
import elvetia.gamebox.GameParams;
import elvetia.gamebox.QueueManager;

import java.util.Map;

/**
 * One cloud device session as the app sees it. GameBoxManager builds the implementation
 * (elvetia.gamebox.GameDeviceControl); it also receives the queue session's results.
 */
public abstract class DeviceControl implements QueueManager.QueueQueryCallback {
    /**
     * Game id given at construction, readable by subclasses and through getGameId.
     */
    protected int gameId;

    public DeviceControl(int gameId) {
        this.gameId = gameId;
    }

    public int getGameId() {
        return gameId;
    }

    protected abstract GameParams getGameParams();

    protected abstract DeviceInfo getDeviceInfo();

    public abstract String getDeviceToken();

    public abstract boolean isReleased();

    public abstract void registerDataTransferListener(DataTransferListener listener);

    public abstract void registerQueueCallback(APICallback<QueueRankInfo> callback);

    public abstract void registerSensorSamplerListener(SensorSamplerListener listener);

    public abstract void sendMessageToDevice(Map<String, String> keyValues);

    public abstract void sendMessageToDevice(String msgIdentity, Map<String, String> keyValues);

    /**
     * Sensor input comes either as float samples or as raw bytes; both carry a type and an int
     * timestamp.
     */
    public abstract void sendSensorInputData(int type, int timestamp, float... values);

    public abstract void sendSensorInputData(int type, int timestamp, byte[] data);

    public abstract void setAudioSwitch(boolean enable);

    public abstract void setNoOpsTimeout(long maxTimeout, long waitTimeout);

    public abstract void setPlayListener(PlayListener listener);

    public abstract void setTimeCountDownListener(int thresHoldSeconds, TimeCountDownListener listener);

    public abstract void setVideoOrientation(int orientation);

    public abstract void startGame(Activity activity, int containerId, APICallback<String> callback);

    public abstract void startScreenRecord(String dir, String fileName);

    public abstract void stopGame();

    public abstract void stopScreenRecord();

    public abstract void switchQuality(String quality);

    public abstract void onQueueQueryResult(QueueManager.QueueStatus msgStatus, QueueManager.QueueOperateType operateType);

    /**
     * Forwards each queue status from QueueManager to onQueueQueryResult, so a subclass handles
     * queue results by implementing that method.
     */
    @Override
    public void onQueueStatus(QueueManager.QueueStatus status, QueueManager.QueueOperateType type) {
        onQueueQueryResult(status, type);
    }

    /**
     * Listeners are plain nested interfaces, each set through the matching setter or register
     * method above.
     */
    public interface PlayListener {
        void onPingUpdate(int ping);

        /** Returns false to let the SDK finish the activity. */
        boolean onNoOpsTimeout(int type, long timeout);

        void onScreenChange(int orientation);
    }

    public interface DataTransferListener {
        void onReceiveData(Map<String, String> payload);

        void onSendFailed(int code);
    }

    public interface SensorSamplerListener {
        void onSensorSamper(int id, int state);
    }

    public interface TimeCountDownListener {
        void countDown(int seconds);
    }
}
