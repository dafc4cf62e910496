/*
 * Turns dp into pixels, rounded: 3dp at density 1.5 gives 5.
 */
package com.quick.gamebox.view.floatmenu;

import android.content.Context;

public class UiUtils {
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
