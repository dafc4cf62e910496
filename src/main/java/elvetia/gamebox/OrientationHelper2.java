package elvetia.gamebox;

import android.content.res.Configuration;

/**
 * Orientation of the remote video (set by the session) and of the local screen mode, with
 * Configuration.ORIENTATION_* values.
 */
public class OrientationHelper2 {
    private static volatile int orientation = Configuration.ORIENTATION_PORTRAIT;
    private static volatile int screenMode = Configuration.ORIENTATION_PORTRAIT;

    public static int getOrientation() {
        return orientation;
    }

    public static void setOrientation(int value) {
        orientation = value;
    }

    public static int getScreenMode() {
        return screenMode;
    }

    public static void setScreenMode(int value) {
        screenMode = value;
    }
}
