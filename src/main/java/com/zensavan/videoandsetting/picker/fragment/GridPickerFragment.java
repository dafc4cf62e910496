/*
 * Base for picker fragments that lay items out in a vertical staggered grid with spanCount columns
 * and the same margin on all four sides of every cell.
 */
package com.zensavan.videoandsetting.picker.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.zensavan.R;

public abstract class GridPickerFragment<T> extends PickerFragment {

    @Override
    protected RecyclerView.LayoutManager createLayoutManager(Context context, int spanCount) {
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(
                spanCount, StaggeredGridLayoutManager.VERTICAL);
        // Lets the manager move items between columns to close gaps left when cells differ in
        // height.
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        return layoutManager;
    }

    @Override
    protected void setRecyclerViewStyle(RecyclerView rv) {
        rv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view,
                                       RecyclerView parent, RecyclerView.State state) {
                // The margin is read on each call and applied to every side. Two neighbouring
                // cells therefore end up two margins apart, while an outer edge gets one.
                int margin = getResources()
                        .getDimensionPixelSize(R.dimen.durec_picture_list_image_margin);
                outRect.set(margin, margin, margin, margin);
            }
        });
    }
}
