/*
 * Builds a custom-view toast without showing it; the caller calls show.
 */
package com.zensavan.view.toast;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * Builds a toast showing the given view.
 */
public class ToastFactory {
    @SuppressWarnings("deprecation")
    public static Toast makeToast(Context context, View view, int duration) {
        // Uses the application context so the toast does not keep the caller's context, and falls
        // back when it is null.
        Toast toast = new Toast(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        toast.setView(view);
        toast.setDuration(duration);
        return toast;
    }
}
