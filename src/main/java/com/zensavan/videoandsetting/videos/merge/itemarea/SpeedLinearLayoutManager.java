/*
 * A LinearLayoutManager whose smooth scrolls run at a fixed pace of 140 ms per inch instead of the
 * scroller's default. Each smoothScrollToPosition call builds a new LinearSmoothScroller that
 * takes its direction from this manager and its timing from MILLISECONDS_PER_INCH.
 */
package com.zensavan.videoandsetting.videos.merge.itemarea;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 自定义线性布局管理器，可以控制平滑滚动时的速率
 */
public class SpeedLinearLayoutManager extends LinearLayoutManager {

    /**
     * Time to scroll one inch. At 420 dpi this gives 140 / 420 ≈ 0.33 ms per pixel, so 1200 px
     * takes about 400 ms.
     */
    private static final float MILLISECONDS_PER_INCH = 140f;

    public SpeedLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {
        LinearSmoothScroller linearSmoothScroller =
                new LinearSmoothScroller(recyclerView.getContext()) {
                    // returns the vector in the same direction scrolling from targetPosition to the current child
                    // positions. This effectively gets us the scroll vector for this position
                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        // Delegates to the manager so the vector follows its orientation and
                        // reverseLayout setting.
                        return SpeedLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                    }

                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        return  MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
                    }
                };
        // The target must be set before startSmoothScroll hands the scroller to the RecyclerView.
        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }

}
