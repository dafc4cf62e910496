/*
 * A minimal row holder that keeps only its item view; because the constructor is protected, only
 * subclasses or package code create it.
 */
package com.quick.gamebox.video.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class AdItemHolder extends RecyclerView.ViewHolder  {
    protected AdItemHolder(View itemView) {
        super(itemView);
    }
}
