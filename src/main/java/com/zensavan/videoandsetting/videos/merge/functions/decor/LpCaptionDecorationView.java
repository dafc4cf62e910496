/*
 * Caption editing view for text decorations built on the wrapper view: removal also clears focus
 * and redraws, moves of the selected item are reported, and items that go out of bounds are
 * repositioned.
 */
package com.zensavan.videoandsetting.videos.merge.functions.decor;

import android.content.Context;

import com.zensavan.videoandsetting.videos.merge.functions.caption.renderview.SubtitleReporter;

/**
 * 字幕编辑View
 */

public class LpCaptionDecorationView extends LpDecorationViewWrap<TextDecorationItem> {


    /**
     * @param ctx                上下文
     */
    public LpCaptionDecorationView(Context ctx) {
        super(ctx);
    }

    /**
     * 移除指定的字幕项
     *
     * @param decor
     */
    @Override
    public void removeDecor(TextDecorationItem decor) {
        if (decor == null){
            return;
        }
        mDecorationItems.remove(decor);
        // Focus is cleared whichever item was removed, so the handle frame cannot stay on a
        // removed caption.
        setFocusedItem(null);
        refresh();
    }

    @Override
    protected void onSelectedItemMove() {
         super.onSelectedItemMove();
        SubtitleReporter.reportSubtitleItemMove();
    }

    @Override
    protected boolean isAdjustPositionWhenItemOutOfBounds() {
        return true;
    }

}
