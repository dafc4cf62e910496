package com.quick.gamebox.game.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 等待队列中视频项Holder
 */
public class WatingVideoItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

	/**
	 * itemView is the row's view; RecyclerView.ViewHolder throws IllegalArgumentException for null.
	 */
	protected WatingVideoItemHolder(View itemView) {
		super(itemView);
	}

	@Override
	public void onClick(View v) {

	}
}
