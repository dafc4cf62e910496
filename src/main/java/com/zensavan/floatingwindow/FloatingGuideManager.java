/*
 * Shows a one-time guide bubble anchored to a view from the caller, gated by a config flag that is
 * cleared once the bubble is shown. The bubble object is created at once but shown 200 ms later on
 * the main thread. The static guideWindow is shared by show, the delayed runnable and dismiss.
 */
package com.zensavan.floatingwindow;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;

import com.zensavan.R;
import com.zensavan.config.DurecConfig;
import com.zensavan.bubble.DismissNotifier;

public class FloatingGuideManager {
    private static DismissNotifier guideWindow;

    public static void show(final Context context, final ViewProvider provider) {

        final boolean shouldShowCoverGuide =
                DurecConfig.getInstance(context).isShowCoverGuide();
        if (shouldShowCoverGuide) {
            guideWindow = new DismissNotifier(context);
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable showCoverGuideRunnable =
                    () -> showGuideWindow(shouldShowCoverGuide, context, provider);
            handler.postDelayed(showCoverGuideRunnable, 200);
        }
    }

    private static void showGuideWindow(boolean shouldShowCoverGuide, Context context,
                                        ViewProvider provider) {
        // dismiss nulls guideWindow, so a runnable still pending after dismiss does nothing.
        if (null == guideWindow) {
            return;
        }

        if (shouldShowCoverGuide) {
            DismissNotifier.BubbleConfig.BubbleConfigBuilder builder =
                    new DismissNotifier.BubbleConfig.BubbleConfigBuilder();
            String text =
                    context.getResources().getString(R.string.durec_guide_for_record);
            // The anchor view is fetched when the runnable runs, after the delay, not when show is
            // called.
            builder.setText(text).setGravity(Gravity.TOP).setAnchor(provider.getView());
            guideWindow.show(builder.build());
            DurecConfig.getInstance(context).hideCoverGuide();
        }

        guideWindow.display();
    }

    public static void dismiss() {
        if (null != guideWindow) {
            guideWindow.dismiss();
            guideWindow = null;
        }
    }

    interface ViewProvider {
        View getView();
    }
}
