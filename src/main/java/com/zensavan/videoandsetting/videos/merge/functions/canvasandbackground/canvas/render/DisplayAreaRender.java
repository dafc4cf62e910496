/*
 * Resizes the player's display area on each render pass. When this renderer is enabled, the size
 * comes from the merge unit's canvas. Otherwise it comes from the item matching the given id,
 * falling back to a square as wide as the screen. The player's MergeRender is fetched on first use
 * and then reused by later calls.
 */
package com.zensavan.videoandsetting.videos.merge.functions.canvasandbackground.canvas.render;

import com.zensavan.util.AppContextHolder;
import com.zensavan.util.DeviceInfo;
import com.zensavan.util.Size;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.MergeRender;
import com.zensavan.videoandsetting.videos.merge.functions.common.render.Render;
import com.zensavan.videoandsetting.videos.merge.functions.common.utils.MergeCanvasUtils;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;

/**
 * 显示区宽高渲染器
 */
public class DisplayAreaRender extends Render {

    public static final String NAME = "DisplayAreaRender";

    private MergeRender mRender;

    public DisplayAreaRender(MergeMediaPlayer mediaPlayer) {
        super(mediaPlayer);
    }

    @Override
    public void renderItem(MergeUnit mergeUnit, long uniqueId) {
        // The MergeRender is looked up lazily, so the player must be able to supply it by the
        // first render call.
        if (mRender == null) {
            mRender = mPlayer.getMergeRender();
        }
        Size displayAreaSize;
        if (isEnable()) {
            displayAreaSize = MergeCanvasUtils.getCanvasSize(mergeUnit, mRender);
        } else {
            MergeItem mergeItem = mergeUnit.getItemById(uniqueId);
            if (mergeItem != null) {
                displayAreaSize = MergeCanvasUtils.decideItemSize(mergeItem, mRender);
            } else {
                // No item matches the id, so a square is used; for example, a screen width of 1080
                // gives a 1080 by 1080 display area.
                int screenSize = DeviceInfo.getScreenWidth(AppContextHolder.getContext());
                displayAreaSize = new Size(screenSize, screenSize);
            }
        }
        // Every branch ends here, so each call resizes the player once.
        mPlayer.resizeMediaPlayerDisplayArea(displayAreaSize.getWidth(), displayAreaSize.getHeight());
    }
}
