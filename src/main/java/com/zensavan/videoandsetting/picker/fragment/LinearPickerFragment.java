/*
 * Base for picker fragments that show items in one vertical list. The grid span count is ignored,
 * and the list gets bottom padding from a dimension resource.
 */
package com.zensavan.videoandsetting.picker.fragment;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.R;
import com.zensavan.videoandsetting.picker.entity.MediaItem;

public abstract class LinearPickerFragment<T extends MediaItem> extends PickerFragment {

    @Override
    protected RecyclerView.LayoutManager createLayoutManager(Context context, int spanCount) {
        return new LinearLayoutManager(context);
    }

    @Override
    protected void setRecyclerViewStyle(RecyclerView rv) {
        // setPadding replaces all four values, so any left, top or right padding from the layout
        // becomes zero.
        rv.setPadding(0, 0, 0,
                getResources().getDimensionPixelOffset(R.dimen.durec_picker_recyclerview_pb));
    }
}
