package elvetia.gamebox;

/**
 * Tokens of the SDK. The static part keeps the account token set by SdkConfig.setAccessToken;
 * an instance keeps one session's user and device token.
 */
public class TokenManager {
    private static volatile int tokenType;
    private static volatile String token;

    private String userId;
    private String deviceToken;

    public static void setTokenType(int type) {
        tokenType = type;
    }

    public static int getTokenType() {
        return tokenType;
    }

    public static void setToken(String value) {
        token = value;
    }

    public static String getToken() {
        return token;
    }

    /** The session's device token, or null without a session. */
    public static String getDeviceToken(TokenManager manager) {
        return manager == null ? null : manager.deviceToken;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }
}
