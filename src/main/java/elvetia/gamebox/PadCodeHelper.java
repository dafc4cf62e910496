package elvetia.gamebox;

import org.json.JSONObject;

/**
 * Reads the pad code of a device entry and keeps the entry's operator and channel for the login
 * data sent to the player.
 */
public class PadCodeHelper {
    private static final PadCodeHelper INSTANCE = new PadCodeHelper();
    private String operatorId = "";
    private int channelId;

    public static PadCodeHelper getInstance() {
        return INSTANCE;
    }

    public String getPadCode(JSONObject device) {
        operatorId = device.optString("operatorId", "");
        channelId = device.optInt("channelId", 0);
        return device.optString("padCode", "");
    }

    public String getOperatorId() {
        return operatorId;
    }

    public int getChannelId() {
        return channelId;
    }
}
