/*
 * Shows a seconds countdown in a small square system overlay window at the screen center. start
 * adds the view to the window manager, shows the first number with a scale-in and posts
 * tickRunnable; each tick lowers the count, fades the old number out and, when the fade ends,
 * scales the new one in. When the count reaches zero, or stop is called, the window is removed,
 * pending ticks are dropped and the listener is told the countdown finished. The showing flag
 * guards window add and removal and makes late ticks do nothing.
 */
package com.zensavan.floatingwindow.other;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zensavan.R;
import com.zensavan.theme.ThemeResourceManager;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.permission.AppPermissionChecker;
import com.zensavan.view.FontTextView;

public class DuCountdownView extends FrameLayout {
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private TextView countdownText;
    private Animation scaleAnimation, alphaAnimation;
    private boolean showing = false;
    private int remainingSeconds = 0;
    private ThemeResourceManager settings;
    private CountdownListener listener;
    /**
     * Main-looper handler, so ticks and the view updates they cause run on the UI thread wherever
     * start is called.
     */
    private final Handler tickHandler = new Handler(Looper.getMainLooper());

    /**
     * 倒计时每隔1s倒计时一次
     */
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // A tick that runs after stop sees showing false and ends here.
            if (!showing) {
                return;
            }
            // Decrements before the fade, so the fade runs on the old text and its end callback
            // writes the new value. With start(3): 2 at 800 ms, 1 at 1800 ms, and at 2800 ms the
            // count hits 0 and stop closes the window.
            remainingSeconds--;
            if (remainingSeconds > 0) {
                fadeOutCountdown();
                tickHandler.postDelayed(this, 1000);
            } else {
                stop();
            }
        }
    };

    public DuCountdownView(Context context) {
        super(context);
        windowManager = (WindowManager)getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        windowParams = createWindowParams();
        initViews();
        initAnimations();
    }

    private void fadeOutCountdown() {
        countdownText.startAnimation(alphaAnimation);
    }

    private void updateCountdown() {
        countdownText.setText(String.valueOf(remainingSeconds));
        countdownText.startAnimation(scaleAnimation);
    }

    private WindowManager.LayoutParams createWindowParams() {
        WindowManager.LayoutParams p = new WindowManager.LayoutParams();
        p.type = AppPermissionChecker.getInstance().getWindowType(getContext());
        p.format = PixelFormat.RGBA_8888;
        // Not focusable and not touchable, so the overlay takes neither key focus nor touches from
        // what lies beneath.
        p.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        // A square window sized from one dimension resource.
        p.width = getResources().getDimensionPixelSize(R.dimen.durec_countdown_size);
        p.height = getResources().getDimensionPixelSize(R.dimen.durec_countdown_size);
        p.gravity = Gravity.CENTER;
        p.windowAnimations = R.style.durec_common_dialog_anim;
        return p;
    }

    private void initViews() {
        settings = ThemeResourceManager.getInstance();
        countdownText = new FontTextView(getContext());
        Resources res = getResources();
        countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                res.getDimensionPixelSize(R.dimen.durec_countdown_text_size));
        int borderWidth = res.getDimensionPixelSize(R.dimen.durec_countdown_shadow_radius);
        // Shadow radius and x offset equal the dimension; the y offset is twice it.
        countdownText.setShadowLayer(
                borderWidth,
                borderWidth,
                borderWidth * 2,
                ThemeResourceManager.getInstance().getColor(R.color.theme_rec_count_down_bg)
        );
		countdownText.setTextColor(ThemeResourceManager.getInstance().getColor(R.color.theme_rec_count_down));
        countdownText.setGravity(Gravity.CENTER);
        countdownText.setAlpha(0.8f);
        ViewGroup.LayoutParams contentParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		addView(countdownText, contentParams);
    }

    private void initAnimations() {
        // 从0缩放到1
        scaleAnimation = new ScaleAnimation(
                0.0f, 1.0f,
                0.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(500);

        // 从1渐变到0
        alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(200);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            /**
             * 渐变之后开启缩放动画
             */
            @Override
            public void onAnimationEnd(Animation animation) {
                // Chains the two animations: each fade-out is followed by the new number scaling
                // in over 500 ms.
                updateCountdown();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * 启动一次倒计时
     * @param countdownTime 倒计时的秒数
     */
    public synchronized void start(int countdownTime) {
        // Only a first start adds the window; calling start while showing just restarts the count.
        if (!showing) {
            showing = true;
            countdownText.clearAnimation();
            countdownText.setVisibility(VISIBLE);
            try {
                windowManager.addView(this, windowParams);
            } catch (Exception e) {
            }
        }
        remainingSeconds = countdownTime;
        // Drops any tick from a previous start so two tick chains never run at once.
        tickHandler.removeCallbacks(tickRunnable);
        updateCountdown();
        // The first tick comes 800 ms after the first number appears; later ticks are 1000 ms
        // apart.
        tickHandler.postDelayed(tickRunnable, 800);
        // 启动动画之后再开始倒计时
    }

    public synchronized void stop() {
        if (showing) {
            showing = false;
            countdownText.clearAnimation();
            countdownText.setVisibility(View.GONE);
            try {
                windowManager.removeView(this);
            } catch (Exception e) {
            }
        }
        // Runs even when not showing, so every stop call, repeated ones included, notifies the
        // listener.
        tickHandler.removeCallbacks(tickRunnable);
        if (listener != null) {
            listener.onCountdownFinished();
        }
    }

    public void setListener(CountdownListener listener) {
        this.listener = listener;
    }

    public interface CountdownListener {

        void onCountdownFinished();
    }
}
