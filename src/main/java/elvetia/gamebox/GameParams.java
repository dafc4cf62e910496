package elvetia.gamebox;

import com.yd.elvetia.gameboxlib.GameInfo;

/**
 * What one session plays: the game, the user (the SDK's cuid) and the play time the device allows.
 */
public class GameParams {
    private final GameInfo gameInfo;
    private final String userId;
    private final int playTimeSeconds;

    public GameParams(GameInfo gameInfo, String userId, int playTimeSeconds) {
        this.gameInfo = gameInfo;
        this.userId = userId;
        this.playTimeSeconds = playTimeSeconds;
    }

    public GameInfo getGameInfo() {
        return gameInfo;
    }

    public int getGameId() {
        return gameInfo.getGameId();
    }

    public String getUserId() {
        return userId;
    }

    public long getPlayTimeSeconds() {
        return playTimeSeconds;
    }
}
