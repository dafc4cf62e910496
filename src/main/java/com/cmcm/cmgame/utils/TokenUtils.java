/*
 * Checks game tokens and edits the token parameter in game URLs.
 */
package com.cmcm.cmgame.utils;

import android.text.TextUtils;

public class TokenUtils {
    public static boolean isValid(String token) {
        return !TextUtils.isEmpty(token);
    }

    /** The URL without an earlier game_token parameter. */
    public static String getBaseUrl(String url) {
        if (url == null) {
            return "";
        }
        // For a?x=1&game_token=abc&y=2 the first replace gives a?x=1&y=2. For a?game_token=abc it
        // gives a?, and the second replace trims the trailing ? to leave a.
        return url.replaceAll("([?&])game_token=[^&]*&?", "$1").replaceAll("[?&]$", "");
    }

    public static String appendParam(String url, String key, String value) {
        // The value is added as given, without URL encoding.
        return url + (url.contains("?") ? "&" : "?") + key + "=" + value;
    }
}
