package com.quick.gamebox.game.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 等待队列中视频项Holder
 */
public class WatingVideoItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

	/**
	 * RecyclerView.ViewHolder throws IllegalArgumentException for a null itemView, so this
	 * constructor never completes.
	 */
	protected WatingVideoItemHolder() {
		super(null);
	}

	@Override
	public void onClick(View v) {

	}
}
