/*
 * Formats an Android color int as a lowercase "#aarrggbb" string, alpha first, by splitting it
 * into its four 0–255 channels and hex-encoding each.
 */
package com.zensavan.util;

import android.graphics.Color;

public class ColorUtil {
    static char[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    public static String colorToHex(int color) {
        StringBuffer result = new StringBuffer();
        result.append("#");
        String alphaHex = Integer.toHexString(Color.alpha(color));
        String redHex = Integer.toHexString(Color.red(color));
        String greenHex = Integer.toHexString(Color.green(color));
        String blueHex = Integer.toHexString(Color.blue(color));
        // Integer.toHexString drops leading zeros, so any channel below 16 is padded to keep every
        // field two characters wide; for example 0x050A0B0C yields "#050a0b0c" rather than
        // "#5abc".
        if (alphaHex.length() == 1) {
            alphaHex = "0" + alphaHex;
        }
        if (redHex.length() == 1) {
            redHex = "0" + redHex;
        }
        if (greenHex.length() == 1) {
            greenHex = "0" + greenHex;
        }
        if (blueHex.length() == 1) {
            blueHex = "0" + blueHex;
        }
        result.append(alphaHex);
        result.append(redHex);
        result.append(greenHex);
        result.append(blueHex);
        return result.toString();
    }
}
