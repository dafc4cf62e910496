/*
 * Declares the events a playback session reports to its listener: connection, state and time
 * changes, errors, resolution, frame rate and orientation changes, and pass-through messages.
 */
package elvetia.gamebox;

/**
 * 播放回调接口
 */
public interface PlayCallback {
    void onConnected();

    void onStatusChanged(int state);

    void onErrorDetail(int errorCode, int event_type, String detail);

    void onTimeUpdate(int eventType, long time);

    void onDataChanged(String data, int code);

    void onPlayError(PlayError playError);

    void onResolutionChanged(int width, int height);

    void onFrameRateChanged(int type, int data);

    void onScreenChange(int screenDirect);

    void onTransparentMsg(int type, String data, String binderService);

}
