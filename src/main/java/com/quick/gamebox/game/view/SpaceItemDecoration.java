/*
 * Gives item types 1 and 1022 a left inset chosen by layout position modulo 3; other item types
 * get no inset.
 */
package com.quick.gamebox.game.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

  int space;

  int spanCount;

  @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
      RecyclerView.State state) {
    super.getItemOffsets(outRect, view, parent, state);
    RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
    int viewType = layoutManager.getItemViewType(view);
    if (viewType == 1 || viewType == 1022) {
      // Uses integer division. Example: space 12 and spanCount 3 give total 16, so the left inset
      // is 12 when position % 3 is 1, 24 − 16 = 8 when it is 2, and 36 − 32 = 4 when it is 0.
      int total = (space * (spanCount + 1)) / spanCount;
      if (parent.getChildLayoutPosition(view) % 3 == 1) {
        outRect.left = space;
      } else if (parent.getChildLayoutPosition(view) % 3 == 0) {
        outRect.left = 3 * space - 2 * total;
      } else {
        outRect.left = 2 * space - total;
      }
    }
  }

  public SpaceItemDecoration(int space, int spanCount) {
    this.space = space;
    this.spanCount = spanCount;
  }
}
