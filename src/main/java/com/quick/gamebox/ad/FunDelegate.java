package com.quick.gamebox.ad;

/**
 * Default ad slot ids handed to the ad SDK when no remote id applies.
 */
public class FunDelegate {
    public static String fullVideoAdUnitId = "YOUR_CASUAL_FULL_VIDEO_AD_ID";
}
