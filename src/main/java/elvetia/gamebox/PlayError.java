/*
 * An immutable record of one connect or play failure: code, message, whether it happened on the
 * first connect, the network, and the caller's disconnect and reconnect counts. ReportSender
 * copies these fields into an error report.
 */
package elvetia.gamebox;

/**
 * A connect or play failure reported to PlayCallback.onPlayError.
 */
public class PlayError {
    private final int errorCode;
    private final String errorMessage;
    private final boolean firstConnect;
    /**
     * Either text given by the caller or the decimal form of a NetworkUtil type, e.g. "177" when
     * there is no network.
     */
    private final String network;
    private final int disconnectCount;
    private final int reconnectCount;

    public PlayError(int errorCode, String errorMessage, boolean firstConnect, String network,
                     int disconnectCount, int reconnectCount) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.firstConnect = firstConnect;
        this.network = network;
        this.disconnectCount = disconnectCount;
        this.reconnectCount = reconnectCount;
    }

    /** networkType as NetworkUtil.getNetworkType gives it. */
    public PlayError(int errorCode, String errorMessage, boolean firstConnect, int networkType,
                     int disconnectCount, int reconnectCount) {
        // Converts the numeric type to text, so both constructors store the same form.
        this(errorCode, errorMessage, firstConnect, String.valueOf(networkType), disconnectCount, reconnectCount);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returns the same text as getErrorMessage.
     */
    public String getDescription() {
        return errorMessage;
    }

    public boolean isFirstConnect() {
        return firstConnect;
    }

    public String getNetwork() {
        return network;
    }

    public int getDisconnectCount() {
        return disconnectCount;
    }

    public int getReconnectCount() {
        return reconnectCount;
    }

    @Override
    public String toString() {
        // Lists every field, including the network text, for logging.
        return "PlayError{code=" + errorCode + ", message=" + errorMessage + ", firstConnect=" + firstConnect
                + ", network=" + network + ", disconnect=" + disconnectCount + ", reconnect=" + reconnectCount + '}';
    }
}
