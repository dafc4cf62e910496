/*
 * Keeps, per notification tag, the list of ids that NotificationHelper cancels together. Single
 * map operations are atomic through ConcurrentHashMap, but the stored lists get no extra
 * synchronization from this class.
 */
package com.zensavan.notification2;

import com.zensavan.util.RecorderLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按tag记录notification的id
 */

class NotificationTagRegistry {
    final static Map<String, List<Integer>> tagToIds = new ConcurrentHashMap<>();

    static List<Integer> getIds(String tag) {
        return tagToIds.get(tag);
    }

    /**
     * 根据tag移除所有的notification
     */
    static void removeByTag(String tag) {
        if (null != tagToIds.get(tag)) {
            tagToIds.remove(tag);
            RecorderLog.logInfo("dnime", "Remove by tag:" + tag);
        } else {
            RecorderLog.logInfo("dnime", "Map doesnot contain the tag:" + tag);
        }
    }

    /**
     * 根据tag和id移除notification
     */
    static void removeId(String tag, Integer id) {
        List<Integer> ids = tagToIds.get(tag);
        if (null != ids) {
            RecorderLog.logInfo("dnime", "Remove notification id by tag : " + tag + ", id:" + id);
            // The id is an Integer, so remove matches by value and logs true or false instead of
            // removing by index.
            RecorderLog.logInfo("dnime", "Remove notification id : " + ids.remove(id));
        } else {
            RecorderLog.logInfo("dnime", "Map doesnot contain the tag:" + tag);
        }
    }
}
