/*
 * Callback contract for shortcut work: event logging, a plain or detailed result, and a flag.
 */
package com.cmcm.shortcut.core;

public interface ShortcutListener {

    void logEvent(String event, String status, String des);

    void onResult(boolean result);

    void onResultDetailed(boolean result, String title, String content, String launcher);

    void onFlag(boolean the);
}
