/*
 * Shows or removes a watermark overlay on the merge player, depending on whether this render is
 * enabled and the current unit asks for a watermark. The constructor registers this render for
 * overlay layout changes, and each change stores the latest overlay width and height. That way a
 * watermark view created later can be sized at once. The decor view is created lazily on first
 * display and dropped when it is no longer needed. A close tap marks the unit's watermark as
 * user-closed and removes the overlay, but only when the guide gate reports the guide should not
 * show again.
 */
package com.zensavan.videoandsetting.videos.merge.functions.watermark.render;

import android.view.View;

import com.zensavan.util.AppContextHolder;
import com.zensavan.util.GuideGate;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.Render;
import com.zensavan.videoandsetting.videos.merge.functions.watermark.renderview.WaterMarkDecorView;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;

public class WaterMarkRender extends Render implements View.OnLayoutChangeListener {

    private WaterMarkDecorView mWaterMarkView;

    /**
     * Index 0 holds the overlay width and index 1 the height; both stay 0 until the first real
     * layout change, which is why the display path checks them before resizing.
     */
    private int[] mOverLaySize = new int[2];

    public static final String NAME = "WaterMarkRender";

    public WaterMarkRender(MergeMediaPlayer player) {
        super(player);
        mPlayer.addOnOverlaySizeChangeListener(this);
    }

    @Override
    public void renderWhenDataChanged(MergeUnit data) {
        if (isEnable() && data.shouldDisplayWatermark()) {
            if (mWaterMarkView == null) {
                mWaterMarkView = new WaterMarkDecorView(mPlayer.getContext());
                //点击水印
                mWaterMarkView.setOnWaterMarkCloseClickListener(() -> onCloseWaterMarkClick(data));
            }

            mWaterMarkView.enableClose(mPlayer.getWatermarkClosable());
            //如果说播放器的窗口宽高大于零，说明已经被设置过了,那么直接设置给WaterMark窗口
            if (mOverLaySize[0] > 0 && mOverLaySize[1] > 0) {
                mWaterMarkView.resizeWaterMark(mOverLaySize[0], mOverLaySize[1]);
            }

            mPlayer.addOverlayView(mWaterMarkView);
        } else {
            //不需要展示水印时，移除掉水印View
            if (mWaterMarkView != null) {
                mPlayer.removeOverlayView(mWaterMarkView);
                // Clearing the field makes the next display build a new view and register a new
                // close listener for the data passed then.
                mWaterMarkView = null;
            }
        }
    }

    private void onCloseWaterMarkClick(MergeUnit data) {
        if (!GuideGate.shouldShowGuideAgain(AppContextHolder.getContext())){
            data.waterMarkInfo.userClose = true;
            mPlayer.removeOverlayView(mWaterMarkView);
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a real change of bounds updates the cache; for example left 0, right 1080, top 0,
        // bottom 1920 stores 1080 by 1920.
        if (left != oldLeft || right != oldRight || top != oldTop || bottom != oldBottom) {
            mOverLaySize[0] = right - left;
            mOverLaySize[1] = bottom - top;
            if (mWaterMarkView != null) {
                mWaterMarkView.resizeWaterMark(mOverLaySize[0], mOverLaySize[1]);
            }
        }
    }
}
