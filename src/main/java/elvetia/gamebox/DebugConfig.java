package elvetia.gamebox;

/**
 * Switches the SDK's debug logging. Set from the system property "gamebox.sdk.debug".
 */
public class DebugConfig {
    public static boolean enabled = Boolean.getBoolean("gamebox.sdk.debug");
}
