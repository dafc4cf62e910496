package com.quick.gamebox.video.holder;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Its only constructor is protected, so only subclasses can create one.
 */
public class AdItemHolder extends RecyclerView.ViewHolder  {
    protected AdItemHolder() {
        super(null);
    }
}
