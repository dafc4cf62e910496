/*
 * Callbacks the player raises when a stream setting changes, one per setting, plus sensor input
 * events, each with raw int values.
 */
package elvetia.gamebox;

/**
 * Stream quality events of the player.
 */
public interface SwitchQualityListener {
    void onQualityChanged(int quality);

    void onResolutionChanged(int width, int height);

    void onBitrateChanged(int bitrate);

    void onFpsChanged(int fps);

    void onEncodeChanged(int encode);

    void onMaxIdrChanged(int idr);

    void onSensorInput(int type, int state);
}
