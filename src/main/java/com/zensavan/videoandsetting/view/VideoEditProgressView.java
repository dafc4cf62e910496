/*
 * A full-cover overlay that shows a circular progress value, a message and a cancel button while a
 * video is cut or saved. Every public setter goes through runOnUI, so it may be called from a
 * worker thread: off the main thread the work is posted to this view, and on it the work runs at
 * once. Showing the view resets progress to 0 and enables cancel again, and a cancel click
 * disables the button until the next show.
 */
package com.zensavan.videoandsetting.view;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zensavan.Analytics;
import com.zensavan.R;

public class VideoEditProgressView extends FrameLayout {

    public VideoEditProgressView(Context context) {
        this(context, null);
    }

    public VideoEditProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoEditProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initViews(context);
    }

    /**
     * 初始化页面UI
     * @param context 视图上下文
     */
    private void initViews(Context context) {
        // This frame is the parent, so the layout's children attach here directly and the
        // findViewById calls below find them.
        inflate(context, R.layout.durec_share_cutting_layout, this);
        mCuttingCancel = findViewById(R.id.share_cutting_cancel);
        mCircleProgressView = (CircleProgressView) findViewById(R.id.share_cutting_progress);
        mCuttingProgressText = (TextView) findViewById(R.id.cutting_progress_text);
        mCuttingCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs first. The button is then disabled, so further taps do nothing
                // until setVisibility(VISIBLE) enables it again.
                if (mOnCancelClickListener != null) {
                    mOnCancelClickListener.onClick(v);
                }
                mCuttingCancel.setEnabled(false);
                Analytics.getInstance().logEvent("edit_saveing_page_cancle_click");
            }
        });
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only becoming visible resets the state. Hiding keeps the last progress and button state.
        if (visibility == View.VISIBLE) {
            mCircleProgressView.update(0);
            mCuttingCancel.setEnabled(true);
        }
    }

    /**
     * 设置提示文本
     * @param text 文本内容
     */
    public void setProgressText(final String text) {
        runOnUI(new Runnable() {
            @Override
            public void run() {
                mCuttingProgressText.setText(text);
            }
        });
    }

    /**
     * Resource-id variant. The TextView resolves the string when this runs on the UI thread.
     */
    public void setProgressText(final int resId) {
        runOnUI(new Runnable() {
            @Override
            public void run() {
                mCuttingProgressText.setText(resId);
            }
        });
    }

    /**
     * 设置裁剪进度
     * @param progress 进度
     */
    public void setProgress(final int progress) {
        runOnUI(new Runnable() {
            @Override
            public void run() {
                mCircleProgressView.update(progress);
            }
        });
    }

    public void show() {
        runOnUI(new Runnable() {
            @Override
            public void run() {
                // Goes through the overridden setVisibility, so progress returns to 0 and cancel
                // is enabled.
                setVisibility(VISIBLE);
            }
        });
    }

    public void hide() {
        runOnUI(new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
            }
        });
    }

    public boolean isShowing() {
        return this.getVisibility() == VISIBLE;
    }

    /**
     * Runs the cancel button's click handling as if it had been tapped.
     */
    public void performCancelClick() {
        mCuttingCancel.performClick();
    }

    private void runOnUI(Runnable r) {
        // Compares loopers. post queues r on this view's handler, so off the main thread it runs
        // after pending UI work, not at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(r);
        } else {
            r.run();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch, so views under the overlay cannot be tapped while it is shown.
        return true;
    }

    public void setOnCancelClickListener(View.OnClickListener listener) {
        mOnCancelClickListener = listener;
    }

    private Context mContext;

    /**
     * 取消裁剪按钮
     */
    private View mCuttingCancel;
    /**
     * 进度圈
     */
    private CircleProgressView mCircleProgressView;
    /**
     * 提示文本
     */
    private TextView mCuttingProgressText;
    /**
     * 取消保存点击回调
     */
    private View.OnClickListener mOnCancelClickListener;
}
