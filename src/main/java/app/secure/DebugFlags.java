package app.secure;

/**
 * Logging switches of the secure preferences: enabled for general debug output, verbose for
 * timing and wait messages. Both follow the system property "secure.prefs.debug".
 */
public class DebugFlags {
    public static boolean enabled = Boolean.getBoolean("secure.prefs.debug");
    public static boolean verbose = enabled;
}
