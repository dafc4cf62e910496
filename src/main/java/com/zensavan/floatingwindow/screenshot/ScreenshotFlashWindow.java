package com.zensavan.floatingwindow.screenshot;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.zensavan.R;
import com.zensavan.floatingwindow.BaseFloatingWindow;
import com.zensavan.threading.ThreadHelper;

/**
 * Full-screen overlay that plays a fade, shrink and fly-away effect over the captured image, then
 * dismisses itself.
 */
public class ScreenshotFlashWindow extends BaseFloatingWindow {

    /**
     * Private constructor; instances are created through show.
     *
     * @param context The application context
     */
    private ScreenshotFlashWindow(Context context) {
        super(context);

        // Set the content view
        setContentView(createContentView());

        // Configure the window parameters for full screen
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Fills the screen so the cover view dims everything behind the image.
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        // Set window animations to none
        layoutParams.windowAnimations = 0;
    }

    /**
     * Creates the content view with animations for the screenshot effect.
     *
     * @return The content view
     */
    private View createContentView() {
        View contentView =
                LayoutInflater.from(context).inflate(R.layout.durec_screen_shot_window_content_layout, null);

        // Setup cover view animation (fade out)
        View coverView = contentView.findViewById(R.id.durec_cover);
        coverView.setVisibility(View.VISIBLE);
        coverView.setAlpha(0.5f);
        // Starting at 0.5, alphaBy(-0.5f) ends at 0. The cover fades out over 400 ms, alongside
        // the first image phase.
        coverView.animate().alphaBy(-0.5f).setDuration(400).start();

        // Setup screen image view animations
        ImageView screenImageView = contentView.findViewById(R.id.durec_screen_image);
        screenImageView.setAlpha(0.5f);

        // Phase 1 lasts 400 ms: the image fades from 0.5 to 0.2 and shrinks to 70%.
        ObjectAnimator animAlpha1 = ObjectAnimator.ofFloat(screenImageView, "alpha", 0.5f, 0.2f);
        ObjectAnimator animScaleX = ObjectAnimator.ofFloat(screenImageView, "scaleX", 1.0f, 0.7f);
        ObjectAnimator animScaleY = ObjectAnimator.ofFloat(screenImageView, "scaleY", 1.0f, 0.7f);

        AnimatorSet animSetTogether = new AnimatorSet();
        animSetTogether.playTogether(animAlpha1, animScaleX, animScaleY);
        animSetTogether.setDuration(400);

        // Second animation phase (move out and fade)
        ObjectAnimator animTransY = ObjectAnimator.ofFloat(screenImageView, "translationY", -2000.0f);
        // Phase 2 lasts 300 ms: the image moves 2000 px upward and fades from 0.2 to 0. Together
        // 400 + 300 = 700 ms, the same as the dismissal delay in show.
        ObjectAnimator animAlpha2 = ObjectAnimator.ofFloat(screenImageView, "alpha", 0.2f, 0.0f);

        AnimatorSet animSetTogether2 = new AnimatorSet();
        animSetTogether2.playTogether(animTransY, animAlpha2);
        animSetTogether2.setDuration(300);

        // Combine animations in sequence
        AnimatorSet animSet = new AnimatorSet();
        // The interpolator set on the parent set applies to every child animation.
        animSet.setInterpolator(new FastOutSlowInInterpolator());
        animSet.playSequentially(animSetTogether, animSetTogether2);
        // The animations start as the view is built, so they begin at about the same time as the
        // 700 ms timer in show.
        animSet.start();

        return contentView;
    }

    /**
     * 设置截屏图像
     *
     * @param bitmap 截屏位图
     */
    public void setScreenshotImage(Bitmap bitmap) {
        // Relies on contentView having been set in the constructor.
        ImageView screenImageView = contentView.findViewById(R.id.durec_screen_image);
        screenImageView.setImageBitmap(bitmap);
    }

    /**
     * Shows the screenshot flash effect with the provided screenshot image.
     *
     * @param context The application context
     * @param image   The screenshot image
     * @param onStop  Callback when the animation completes (can be null)
     */
    public static void show(Context context, Bitmap image, final Runnable onStop) {
        // Uses the application context, because the window outlives the scheduling call.
        final ScreenshotFlashWindow window = new ScreenshotFlashWindow(context.getApplicationContext());
        window.setScreenshotImage(image);
        window.show();

        prepareOverlay(context);

        // Schedule dismissal after animation completes (700ms)
        ThreadHelper.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Dismissed at 700 ms. onStop, if given, runs 50 ms later, at about 750 ms.
                window.dismiss();
                if (onStop != null) {
                    // Add a small delay before calling onStop
                    ThreadHelper.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onStop.run();
                        }
                    }, 50);
                }
            }
        }, 700);
    }

    /**
     * Does nothing.
     *
     * @param context The application context
     */
    private static void prepareOverlay(Context context) {
    }
}
