/*
 * Tracks heads-up windows by integer id, so there is at most one window per id and any window can
 * be dismissed by its id alone.
 */
package com.zensavan.notification.view;

import com.zensavan.util.HeadsUpWindow;

import java.util.HashMap;
import java.util.Map;

/**
 * 维护全局的悬浮任务
 */
public class NotificationRegistry {

    private static NotificationRegistry instance;
    private Map<Integer, Entry> entries = new HashMap<>();

    public static class Entry {
        public int id;
        public HeadsUpWindow view;
    }

    public static NotificationRegistry getInstance() {
        synchronized (NotificationRegistry.class) {
            if (instance == null) {
                instance = new NotificationRegistry();
            }

            return instance;
        }
    }

    public void register(NotificationRegistry.Entry entry) {
        // Registering an id that is already taken first dismisses the old window, so the new
        // window replaces it.
        Entry item = entries.get(entry.id);
        if (item != null) {
            cancel(entry.id);
        }

        entries.put(entry.id, entry);
    }

    public void cancel(int id) {
        Entry item = entries.get(id);
        if (item != null) {
            item.view.dismiss();
            // Removing the entry after dismissing it means a second cancel for the same id does
            // nothing.
            entries.remove(id);
        }
    }
}
