/*
 * Feeds VideoModel items into UpCommonVideoItemHolder rows of a RecyclerView. addItems appends to
 * the public items list and clearItems empties it, each followed by a full refresh.
 * onBindViewHolder gives each holder this adapter, its model and the attention listener with its
 * position. Every position uses view type 1, so there is a single row layout.
 */
package com.quick.gamebox.up.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.video.adapter.VideoListAdapter;
import com.quick.gamebox.video.events.VideoModel;

import java.util.ArrayList;
import java.util.List;

public class UpVideoListAdapter extends RecyclerView.Adapter {
	public List<VideoModel> items = new ArrayList<VideoModel>();
	private RecyclerView recyclerView;
	public Context context;

	private VideoListAdapter.AttentionListener listener;

	public UpVideoListAdapter(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
		context = recyclerView.getContext();
	}

	public void setItemListener(VideoListAdapter.AttentionListener listener) {
		this.listener = listener;
	}


	@Override
	public int getItemViewType(int position) {
		return 1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder item = null;

		if (viewType == 1) {
			// Inflated with a null parent, so the root layout params of the item layout are not
			// resolved against the RecyclerView.
			View itemLayout = LayoutInflater.from(context).inflate(R.layout.layout_up_video_list_item , null);
			item = new UpCommonVideoItemHolder(context, itemLayout);
		}

		// Only view type 1 is ever produced by getItemViewType, so the null path is not reached.
		return item;
	}
	
	@Override  
	public void onBindViewHolder(final RecyclerView.ViewHolder holder,
			final int position) {
		// bind runs before setListener; bind fills in the row, and setListener stores the position
		// that the report dialog's follow action passes to the listener.
		if (holder instanceof UpCommonVideoItemHolder) {
			((UpCommonVideoItemHolder) holder).setAdapter(this);
			((UpCommonVideoItemHolder) holder).bind(position , getVideoModel(position));
			((UpCommonVideoItemHolder) holder).setListener(listener, position);
		}
	}


	/**
	 * Returns null for any position outside 0 to size − 1.
	 */
	public VideoModel getVideoModel(int position) {
		if (position >= 0 && position < items.size()) {
			return items.get(position);
		} else {
			return null;
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public void clearItems() {
		items.clear();
		notifyDataSetChanged();
	}

	/**
	 * Appends after the existing items; notifyDataSetChanged then rebinds every visible row, not
	 * only the new ones.
	 */
	public void addItems(List<VideoModel> itemList) {
		items.addAll(itemList);
		notifyDataSetChanged();
	}
	
}
