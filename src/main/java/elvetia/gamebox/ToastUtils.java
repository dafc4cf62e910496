/*
 * Shows the text in a toast of Toast.LENGTH_SHORT duration.
 */
package elvetia.gamebox;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast 工具类
 */

public class ToastUtils {
    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
