/*
 * A LinearSnapHelper that can be switched off through the public snapDisabled flag. While the flag
 * is set, it reports a zero snap distance on both axes.
 */
package com.quick.gamebox.game.view.cardsnap;

import android.view.View;

import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

public class CardLinearSnapHelper extends LinearSnapHelper {
    // 禁止滚动属性
    public boolean snapDisabled = false;
    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        // snapDisabled为true时，距离全返回为0
        if (snapDisabled) {
            return new int[]{0, 0};
        }
        // Otherwise the normal linear snap distance is used.
        return super.calculateDistanceToFinalSnap(layoutManager, targetView);
    }

}
