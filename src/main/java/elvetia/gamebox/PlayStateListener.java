package elvetia.gamebox;

/**
 * Result of PlaySdkManager.init: the player library was checked, loaded and initialised, or
 * failed with 1000-1005.
 */
public interface PlayStateListener {
    void onInitSuccess();

    void onInitFail(int code, String message);
}
