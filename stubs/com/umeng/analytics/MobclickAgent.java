// Stand-in for Umeng analytics (not served): keeps the events it is given in memory.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MobclickAgent {
    private static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    public static void onEvent(Context context, String eventId) {
        EVENTS.add(eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        EVENTS.add(eventId + (map == null ? "" : map.toString()));
    }

    public static List<String> getEvents() {
        return new ArrayList<>(EVENTS);
    }
}
