/*
 * A RecyclerView whose height is capped. The cap comes from the maxHeight XML dimension, or from a
 * default dimension resource when that is 0. During measuring, the height MeasureSpec is rewritten
 * to respect the cap before RecyclerView measures normally.
 */
package com.zensavan.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.R;

/**
 * 最大高度限制的RecyclerView。
 */
public class LpMaxHeightRecyclerView extends RecyclerView {

    /**
     * maxHeight <= 0 时禁用该功能。
     */
    private int maxHeight;

    public LpMaxHeightRecyclerView(Context context) {
        this(context, null);
    }

    public LpMaxHeightRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LpMaxHeightRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LpMaxHeightRecyclerView);
        maxHeight = a.getDimensionPixelOffset(R.styleable.LpMaxHeightRecyclerView_maxHeight, 0);
        a.recycle();
        // A missing or zero attribute falls back to the default resource, so the cap is off only
        // when the resulting value is negative or zero.
        if (maxHeight == 0) {
            maxHeight = context.getResources().getDimensionPixelOffset(R.dimen.durec_recycler_view_default_max_height);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (maxHeight > 0) {
            int desiredHeightSize = MeasureSpec.getSize(heightSpec);
            int heightMode = MeasureSpec.getMode(heightSpec);
            switch (heightMode) {
                case MeasureSpec.EXACTLY:
                    // Example: with maxHeight 500px, a parent offering EXACTLY 800px yields
                    // exactly 500px, while EXACTLY 300px stays 300px.
                    heightSpec = MeasureSpec.makeMeasureSpec(Math.min(desiredHeightSize, maxHeight), MeasureSpec.EXACTLY);
                    break;
                case MeasureSpec.AT_MOST:
                    heightSpec = MeasureSpec.makeMeasureSpec(Math.min(desiredHeightSize, maxHeight), MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.UNSPECIFIED:
                    // With no limit from the parent, AT_MOST maxHeight lets the list wrap its
                    // content but never grow beyond the cap.
                    heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                    break;
            }
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
