/*
 * Holds one cloud device's state and stream settings. It is filled through setters and read back
 * for status, time used and queue details. toPlayJson turns it into the JSON entry used to play.
 * The stream fields from gop to sound have setters only; no method here reads them, and toString
 * leaves them out. getDeviceId and getPadCode return the same field.
 */
package elvetia.gamebox;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cloud device as /device/apply (and the queue, once it grants one) describes it.
 */
public class DeviceInfo {

    /**
     * GAME, with value 1, is the only constant.
     */
    public enum DeviceType {
        GAME(1);

        private final int value;

        DeviceType(int value) {
            this.value = value;
        }

        /** The value sent as "type". */
        public int getValue() {
            return value;
        }

        /**
         * Returns the constant itself.
         */
        public DeviceType getType() {
            return this;
        }
    }

    private DeviceType type;
    /**
     * The status code is stored as received; nothing here interprets it.
     */
    private int status;
    private String padCode;
    /**
     * toPlayJson sends this token as sessionId.
     */
    private String deviceToken;
    private int usedTime;
    private int totalTime;
    /**
     * Set through setRankInfo and read back through getQueueInfo.
     */
    private RankInfo rankInfo;
    private int gop;
    private int bitRate;
    private int compressionType;
    private int maxDescentFrame;
    private int minDescentFrame;
    private int maxFrameRate;
    private int minFrameRate;
    private int picQuality;
    private int resolution;
    private int sound;

    /**
     * The device list entry PlaySdkManager.play reads: padCode, the session (the device token)
     * and the user, who is not known to the SDK (0).
     */
    public String toPlayJson() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key. A missing padCode or token is
            // therefore left out of the JSON.
            json.put("padCode", padCode);
            json.put("sessionId", deviceToken);
            // userId is always sent as 0.
            json.put("userId", 0);
        } catch (JSONException e) {
            // The checked exception is rethrown unchecked, so callers need no try block.
            throw new RuntimeException(e);
        }
        return json.toString();
    }

    public DeviceType getType() {
        return type;
    }

    public void setType(DeviceType type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getPadCode() {
        return padCode;
    }

    public void setPadCode(String padCode) {
        this.padCode = padCode;
    }

    /** The device's id in reports and requests: its pad code. */
    public String getDeviceId() {
        return padCode;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public int getUsedTime() {
        return usedTime;
    }

    public void setUsedTime(int usedTime) {
        this.usedTime = usedTime;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public RankInfo getQueueInfo() {
        return rankInfo;
    }

    public void setRankInfo(RankInfo rankInfo) {
        this.rankInfo = rankInfo;
    }

    public void setGop(int gop) {
        this.gop = gop;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setCompressionType(int compressionType) {
        this.compressionType = compressionType;
    }

    public void setMaxDescentFrame(int maxDescentFrame) {
        this.maxDescentFrame = maxDescentFrame;
    }

    public void setMinDescentFrame(int minDescentFrame) {
        this.minDescentFrame = minDescentFrame;
    }

    public void setMaxFrameRate(int maxFrameRate) {
        this.maxFrameRate = maxFrameRate;
    }

    public void setMinFrameRate(int minFrameRate) {
        this.minFrameRate = minFrameRate;
    }

    public void setPicQuality(int picQuality) {
        this.picQuality = picQuality;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public void setSound(int sound) {
        this.sound = sound;
    }

    @Override
    public String toString() {
        // Leaves out the type, the token and the stream settings.
        return "DeviceInfo{status=" + status + ", padCode=" + padCode + ", usedTime=" + usedTime
                + ", totalTime=" + totalTime + ", rankInfo=" + rankInfo + '}';
    }
}
