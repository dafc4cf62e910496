/*
 * Implements ShortcutListener with empty bodies, so callers that want no log events, results or
 * flag can pass it instead of writing their own listener.
 */
package com.cmcm.shortcut.core;

public class NoOpShortcutListener implements ShortcutListener {

    @Override
    public void logEvent(String event, String status, String des) {
        // do nothing.
    }

    @Override
    public void onResult(boolean result) {
        // do nothing.
    }

    @Override
    public void onResultDetailed(boolean result, String title, String content, String launcher) {
        // do nothing.
    }

    @Override
    public void onFlag(boolean the) {
        // do nothing
    }

}
