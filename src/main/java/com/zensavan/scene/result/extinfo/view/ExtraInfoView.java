/*
 * Abstract frame that hosts one content view and renders an ExtraInfoData through the subclass
 * hook bindData. Callers set the content first with either setContentView overload, then pass data
 * through setExtraInfoData. That method moves to the main thread before binding, so subclasses can
 * touch views directly.
 */
package com.zensavan.scene.result.extinfo.view;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.zensavan.scene.result.extinfo.data.ExtraInfoData;
import com.zensavan.threading.ThreadHelper;

public abstract class ExtraInfoView extends FrameLayout {
    protected View contentView;
    protected ExtraInfoData extraInfoData; // 拓展位背后的 ExtraInfoData 实体类
    private OnHandledListener onHandledListener;

    public ExtraInfoView(Context context) {
        super(context);
    }

    public ExtraInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExtraInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Clearing the children first means each call replaces the previous content instead of
     * stacking on it.
     */
    public void setContentView(final int layoutResID) {
        removeAllViews();
        contentView = inflate(getContext(), layoutResID, this);
    }

    /**
     * A null view just empties the frame and leaves contentView null.
     */
    public void setContentView(View view) {
        removeAllViews();
        if (view != null) {
            addView(view);
        }
        contentView = view;
    }

    public void setExtraInfoData(final ExtraInfoData data) {
        // The data is stored before the main-thread hop, so getExtraInfoData can already return
        // the new data while a posted bindData is still waiting to run.
        extraInfoData = data;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ThreadHelper.runOnMain(new Runnable() {
                @Override
                public void run() {
                    bindData(data);
                }
            });
        } else {
            bindData(data);
        }
    }

    public ExtraInfoData getExtraInfoData() {
        return extraInfoData;
    }

    public void setOnHandledListener(OnHandledListener listener) {
        onHandledListener = listener;
    }

    protected abstract void bindData(ExtraInfoData data);

    public interface OnHandledListener {
    }
}
