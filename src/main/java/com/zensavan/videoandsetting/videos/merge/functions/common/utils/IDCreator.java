/*
 * Hands out ids 1, 2, 3 and so on from one static counter.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.utils;

public class IDCreator {
    private static int sCurrentId = 0;

    public static int getId() {
        return ++sCurrentId;
    }
}
