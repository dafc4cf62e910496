/*
 * Draggable round floating record button that shows either an icon or the running record time, can
 * blink that time, and can tuck into a screen edge or fold into a small edge view. The constructor
 * inflates the layout, binds the views and makes the window a square of one dimension resource.
 * showRecording and showIcon switch between icon and time, and updateTime writes into the time
 * view. setBlinking drives a runnable on the content view's message queue that shares blinkText
 * and blinkCount with it. shrinkToEdge, showLittleView and restoreFullSize switch between the
 * three edge states, and each frame drawn by the wrapper is reported to FloatingWindowTracker.
 */
package com.zensavan.floatingwindow.center;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavan.R;
import com.zensavan.floatingwindow.DragFloatingWindow;
import com.zensavan.floatingwindow.FloatingWindowTracker;
import com.zensavan.theme.ThemeResourceManager;
import com.zensavan.util.TimeFormat;

public class CenterFloatingWindow extends DragFloatingWindow {

    private Context context;

    private View centerView;
    private View fullLayout;
    private ImageView iconView;
    private TextView timeView;

    private ViewStub littleStub;
    private View littleView;

    private ThemeResourceManager styler;

    public CenterFloatingWindow(Context context) {
        super(context);
        this.context = context;
        styler = ThemeResourceManager.getInstance();

        centerView = createContentView();
        setContentView(centerView);

        // These bind methods look views up in contentView, so they must run after setContentView.
        bindViews();
        bindTimeView();
        bindHalfLayout();

        int size = this.context.getResources().getDimensionPixelSize(R.dimen.durec_float_center_size);
        setWidth(size);
        setHeight(size);

    }

    private void bindViews() {
        fullLayout = contentView.findViewById(R.id.durec_float_center_layout_full);
        iconView = (ImageView) contentView.findViewById(R.id.durec_float_center_iconview);
        // This selector is the normal background; setCloseMode swaps it for the close image and
        // back.
        iconView.setBackground(context.getResources().getDrawable(R.drawable.durec_float_center_rec_selector));
    }

    public void setCloseMode(boolean isCloseMode) {
        if(isCloseMode) iconView.setBackground(context.getResources().getDrawable(R.mipmap.float_close));
        else iconView.setBackground(context.getResources().getDrawable(R.drawable.durec_float_center_rec_selector));
    }

    private void bindTimeView() {
        timeView = (TextView) contentView.findViewById(R.id.durec_float_record_time);
        timeView.setTextColor(context.getResources().getColor(R.color.theme_rec_time_view_text_color));
        // Starts the label at the formatted zero duration.
        resetTime();
    }

    private void bindHalfLayout() {
        littleStub = (ViewStub) contentView.findViewById(R.id.durec_float_center_layout_half);
    }

    public void resetTime() {
        timeView.setText(TimeFormat.formatDuration(0));
    }

    public void showRecording(){
        iconView.setVisibility(View.INVISIBLE);
        timeView.setVisibility(View.VISIBLE);
        fullLayout.setBackground(context.getResources().getDrawable(R.drawable.re_red_bg));
    }

    public void showIcon() {
        iconView.setVisibility(View.VISIBLE);
        timeView.setVisibility(View.INVISIBLE);
        // Resource 0 removes the red recording background set by showRecording.
        fullLayout.setBackgroundResource(0);
    }

    /**
     * Counts toggles of the current blink chain; after 6 toggles the next run ends the chain.
     */
    int blinkCount = 0;
    /**
     * Holds the time text captured when blinking starts, and is null when not blinking; the
     * runnable does nothing while it is null.
     */
    private CharSequence blinkText = null;
    // 交替显示和清空时间文本，切换数次后停止
    private Runnable blinkRunnable = new Runnable() {
        // Persists across chains; 6 toggles (even) leave it false, so each chain starts by showing
        // the text.
        boolean visible = false;
        @Override
        public void run() {
            // If setBlinking(false) already cleared blinkText, a run that was queued earlier exits
            // here without reposting.
            if(blinkText != null) {
                if(blinkCount > 5) {
                    blinkCount = 0;
                    // The chain always stops on the text, never on an empty frame.
                    timeView.setText(blinkText);
                    blinkText = null;
                    contentView.removeCallbacks(this);
                } else {
                    blinkCount++;
                    visible = !visible;
                    timeView.setText(visible ? blinkText : "");
                    // Example: runs 1 to 6 show, clear, show, clear, show, clear at 500 ms steps,
                    // and run 7 restores the text, about 3 s after start.
                    contentView.postDelayed(this, 500);
                }
            }
        }
    };
    public void setBlinking(boolean blinking) {
        if(blinking) {
            // Captures only once, so calling this again mid-blink keeps the real text instead of
            // an empty frame.
            if(blinkText == null) blinkText = timeView.getText();
            // Removing before posting keeps a single chain running, even after repeated calls.
            contentView.removeCallbacks(blinkRunnable);
            contentView.post(blinkRunnable);
        } else {
            // Restores the text in case blinking stopped on an empty frame.
            if(blinkText != null) timeView.setText(blinkText);
            blinkText = null;
            contentView.removeCallbacks(blinkRunnable);
        }
    }

    public void updateTime(long recordDuration, boolean forceUpdate) {
        // A forced update writes even when the window is hidden or the time view is invisible.
        if(forceUpdate) {
            timeView.setText(TimeFormat.formatDuration(recordDuration));
            return;
        }
        // Without force, the text changes only while the window is showing and the time view is
        // visible, so showIcon mode leaves it as it is.
        if(isShowing()) {
            if(timeView.getVisibility() == View.VISIBLE) timeView.setText(TimeFormat.formatDuration(recordDuration));
        }
    }

    @Override
    protected DraggableWrapper createDraggableWrapper(Context context) {
        return new CenterWrapper(this.context);
    }

    private class CenterWrapper extends DraggableWrapper {
        public CenterWrapper(Context context) {
            super(context);
            // Makes the view system call draw on this wrapper instead of skipping it, so the
            // override below runs.
            setWillNotDraw(false);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            // 中心悬浮窗绘制结束
            FloatingWindowTracker.onWindowDrawn();
        }
    }

    public void setContentClickListener(View.OnClickListener listener) {
        centerView.setOnClickListener(listener);
    }

    private View createContentView() {
        View view = LayoutInflater.from(context).inflate(R.layout.durec_float_window_center_view, null);
        view.setBackgroundColor(0x00001000);
        // A clickable root consumes taps, and setContentClickListener attaches its listener here.
        view.setClickable(true);
        return view;
    }


    public void showLittleView() {
        // 隐藏大悬浮窗
        contentView.setVisibility(View.VISIBLE);
        fullLayout.setVisibility(View.INVISIBLE);
        // 显示小悬浮窗
        if(littleView == null) {
            littleView = littleStub.inflate();
            FrameLayout littleViewFrame = (FrameLayout) littleView.findViewById(R.id.durec_float_little_view_frame);
            styler.applyAttribute(context, littleViewFrame, "background", R.mipmap.durec_floating_window_little_bg);
        }
        littleView.setVisibility(View.VISIBLE);
        // The small view is rotated to face whichever edge the window is on.
        littleView.setRotation(getEdgeRotation());
        setEdgeMargin(0);
        show();
    }

    /**
     * 将大圆悬浮窗缩减到小圆
     */
    public void shrinkToEdge() {
        // Resetting first clears any earlier scale and hides the small view, so the shrink always
        // starts from full size.
        restoreFullSize();
        Point pivot = computeEdgePivot();
        fullLayout.setPivotX(pivot.x);
        fullLayout.setPivotY(pivot.y);

        // The pivot lies on the attached edge, so the full layout shrinks to 80% toward that edge
        // while the edge side stays put.
        fullLayout.animate().scaleX(0.8f).scaleY(0.8f).setDuration(200).start();
        // Example: a 100 px wide window gets an edge margin of -20, pushing it 20 px past the
        // edge.
        setEdgeMargin((int) (-getWidth() * 0.2f));
    }

    private Point computeEdgePivot() {
        Point pivot = new Point();
        int position = getEdgeSide();
        // Side codes 0 to 3 are top, left, right, bottom; any other value leaves the pivot at (0,
        // 0).
        switch (position) {
            case 0:{
                // 吸附到顶边
                pivot.x = getWidth() / 2;
                pivot.y = 0;
                break;
            }
            case 1:{
                // 吸附到左边
                pivot.x = 0;
                pivot.y = getHeight() / 2;
                break;
            }
            case 2:{
                // 吸附到右边
                pivot.x = getWidth();
                pivot.y = getHeight() / 2;
                break;
            }
            case 3:{
                // 吸附到底边
                pivot.x = getWidth() / 2;
                pivot.y = getHeight();
                break;
            }
        }
        return pivot;
    }

    /**
     * 恢复为完整大小的悬浮窗
     */
    public void restoreFullSize() {
        contentView.setVisibility(View.VISIBLE);
        fullLayout.setVisibility(View.VISIBLE);
        // Undoes the 0.8 scale left by shrinkToEdge.
        fullLayout.setScaleX(1f);
        fullLayout.setScaleY(1f);
        if(littleView != null)
            littleView.setVisibility(View.INVISIBLE);
        setEdgeMargin(0);
        show();
    }

    public boolean isLittleViewShown() {
        return littleView != null && littleView.getVisibility() == View.VISIBLE;
    }

    public boolean isClickEnabled() {
        return contentView.isClickable();
    }

    public void setClickEnabled(boolean enabled) {
        contentView.setClickable(enabled);
    }

    public boolean isContentShown() {
        return contentView.isShown();
    }

    public void setWindowVisibility(int visibility) {
        contentView.setVisibility(visibility);
    }

    public void postDelayed(Runnable r, int delay) {
        contentView.postDelayed(r, delay);
    }

    public ViewPropertyAnimator animateWindow() {
        return contentView.animate();
    }

    public void setWindowAlpha(float alpha) {
        contentView.setAlpha(alpha);
    }

    public float getWindowAlpha() {
        return contentView.getAlpha();
    }

    public void showAt(int x, int y) {
        setPosition(x, y);
        refresh();
        // The window starts transparent and fades in to full opacity while it is placed and shown.
        setWindowAlpha(0);
        setWindowVisibility(View.VISIBLE);
        animateWindow().alpha(1.0f).start();

        super.show();
    }

    @Override
    protected void onHide() {
        super.onHide();
    }
}
