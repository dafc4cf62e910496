/*
 * Lets one part of the app pass a list of preview paths to another through a static map keyed by
 * string. Lists are stored by reference and stay until cleared, and an unknown key returns null.
 */
package com.zensavan.videoandsetting.picker.adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 按键名静态存储媒体预览路径列表。
 **/
public class MediaPreviewDataStorage {
    private static Map<String, ArrayList<String>> sPreviewDataMap = new HashMap<>();

    public static ArrayList<String> getPreviewDataList(String key) {
        return sPreviewDataMap.get(key);
    }

    public static void setPreviewDataList(String key, ArrayList<String> values) {
        sPreviewDataMap.put(key, values);
    }

    public static void clearPreviewDataList(String key) {
        sPreviewDataMap.remove(key);
    }

    public static void clearAllPreviewDataList() {
        sPreviewDataMap.clear();
    }
}
