/*
 * Copies text to the system clipboard as a plain-text clip with the given label, using the
 * application context.
 */
package com.zensavan.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Puts shared text on the clipboard.
 */
public class AnalyticsLogger {
    public static void copyText(String label, String text) {
        Context context = AppContextHolder.getContext();
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service nothing is copied and no error is raised.
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText(label, text));
        }
    }
}
