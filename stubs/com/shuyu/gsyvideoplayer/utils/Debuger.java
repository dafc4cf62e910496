// Stand-in for GSYVideoPlayer's Debuger (library not served): debug logging.
package com.shuyu.gsyvideoplayer.utils;

import android.util.Log;

public class Debuger {
    public static void printfLog(String tag, String log) {
        Log.d(tag, log);
    }
}
