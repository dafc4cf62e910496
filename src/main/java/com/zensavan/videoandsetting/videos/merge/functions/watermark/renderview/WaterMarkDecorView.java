/*
 * A frame layout holding the watermark image and a close button, pinned to the bottom-right of its
 * parent with right and bottom margins from dimension resources. Taps on either child go to a
 * single close listener. The tap is forwarded only when a listener is set and closing is enabled;
 * closing starts enabled. enableClose both toggles the flag and shows or hides the close button,
 * so owners call it to match the player's closable setting.
 */
package com.zensavan.videoandsetting.videos.merge.functions.watermark.renderview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zensavan.R;

public class WaterMarkDecorView extends FrameLayout implements View.OnClickListener {

    private static final String TAG = "WaterMarkDecorView";

    private ImageView mWaterMarkView;

    private ImageView mCloseBtn;

    private OnWaterMarkCloseClickListener mWaterMarkCloseClickListener;

    private boolean enableClose = true;

    public WaterMarkDecorView(Context context) {
        this(context, null);
    }

    public WaterMarkDecorView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public WaterMarkDecorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The params are set on this view itself, so a parent that adds it without its own params
        // uses this gravity and these margins.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        lp.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.durec_water_mark_margin);
        lp.bottomMargin = context.getResources().getDimensionPixelOffset(R.dimen.durec_water_mark_bottom_margin);
        setLayoutParams(lp);

        // Inflating with this view as root attaches the layout's children directly, which lets the
        // lookups below find the image and the button.
        inflate(context, R.layout.merge_watermark_layout, this);
        mWaterMarkView = findViewById(R.id.water_mark_id);
        mCloseBtn = findViewById(R.id.water_mark_close_id);

        mWaterMarkView.setOnClickListener(this);
        mCloseBtn.setOnClickListener(this);
    }

    public void setOnWaterMarkCloseClickListener(OnWaterMarkCloseClickListener waterMarkCloseClickListener) {
        mWaterMarkCloseClickListener = waterMarkCloseClickListener;
    }

    @Override
    public void onClick(View v) {
        // Both branches call the same listener, so tapping the watermark itself acts exactly like
        // tapping the close button.
        if (v == mCloseBtn) {
            if (mWaterMarkCloseClickListener != null && enableClose) {
                mWaterMarkCloseClickListener.onCloseClick();
            }
        } else if (v == mWaterMarkView) {
            if (mWaterMarkCloseClickListener != null && enableClose) {
                mWaterMarkCloseClickListener.onCloseClick();
            }
        }
    }

    /**
     * 能否允许关闭
     */
    public void enableClose(boolean closable) {

        // GONE hides the button without keeping its space, and the flag also blocks taps on the
        // watermark image from reaching the listener.
        mCloseBtn.setVisibility(closable ? View.VISIBLE : View.GONE);
        enableClose = closable;
    }

    /**
     * 容器大小变化时回调，目前不调整水印的大小
     *
     * @param width  容器的宽
     * @param height 容器的高
     */
    public void resizeWaterMark(int width, int height) {
    }

    public interface OnWaterMarkCloseClickListener {
        /**
         * 点击了水印关闭的按钮
         */
        void onCloseClick();
    }
}
