/*
 * Returns the text of the latest toast recorded by Robolectric: its plain text when set, otherwise
 * the tv_toast TextView inside its custom view, and null when there is no toast or neither gives
 * text.
 */
package com.quick.gamebox.game;

import android.widget.TextView;
import android.widget.Toast;

import com.quick.gamebox.cloudgame.streaming.R;

import org.robolectric.shadows.ShadowToast;

/** Text of the latest toast, whether a plain one or the app's custom-view toast. */
public final class Toasts {
    private Toasts() {
    }

    public static String latest() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        // When no text was set on the toast, as with a custom-view toast, this is null and the
        // code falls through to the view.
        String text = ShadowToast.getTextOfLatestToast();
        if (text != null) {
            return text;
        }
        TextView view = toast.getView() == null ? null : toast.getView().findViewById(R.id.tv_toast);
        return view == null ? null : view.getText().toString();
    }
}
