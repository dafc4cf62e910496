/*
 * Picture overlay that recenters items drifting out of view while drawing.
 */
package com.zensavan.videoandsetting.videos.merge.functions.decor;

import android.content.Context;

public class LpPictureDecorationView extends LpDecorationViewWrap<PictureDecorationItem> {

    public LpPictureDecorationView(Context context) {
        super(context);
    }

    @Override
    public void removeDecor(PictureDecorationItem item) {
        if (item == null) {
            return;
        }

        mDecorationItems.remove(item);
        setFocusedItem(null);
        refresh();
    }

    @Override
    protected void onSelectedItemMove() {
        super.onSelectedItemMove();
    }


    @Override
    protected boolean isAdjustPositionWhenItemOutOfBounds() {
        return true;
    }
}
