/*
 * Hides the soft keyboard from an activity's focused view and then clears that focus.
 */
package com.zensavan.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Releases the input method's hold on a closing activity.
 */
public class InputMethodUtil {
    public static void clear(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        // With no focused view there is no window token to hide from, so nothing happens.
        if (imm != null && focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            focus.clearFocus();
        }
    }
}
