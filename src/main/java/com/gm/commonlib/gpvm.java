/*
 * Loads the native-gamesdk library and declares one native string function.
 */
package com.gm.commonlib;

public class gpvm {
    public static native String stringFromJNI(String appKey, int type);
    public static void loadNativeLibrary() {
        System.loadLibrary("native-gamesdk");//加载
    }
}
