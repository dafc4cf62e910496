package elvetia.gamebox;

import com.yd.elvetia.gameboxlib.GameInfo;

/**
 * A queue session: the game, the device it waits for and the poll interval in seconds.
 */
public class PlayInfo {
    public GameInfo gameInfo;
    public DeviceInfo deviceInfo;
    public int queueUpdateInterval;

    public PlayInfo(GameInfo gameInfo, DeviceInfo deviceInfo, int queueUpdateInterval) {
        this.gameInfo = gameInfo;
        this.deviceInfo = deviceInfo;
        this.queueUpdateInterval = queueUpdateInterval;
    }
}
