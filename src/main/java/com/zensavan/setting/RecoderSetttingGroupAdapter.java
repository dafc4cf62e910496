/*
 * Adapter with no rows: getItemCount returns 0, so RecyclerView never asks it to create or bind
 * holders. createRender returns null, and bindRender leaves the holder untouched.
 */
package com.zensavan.setting;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class RecoderSetttingGroupAdapter extends RecyclerView.Adapter {
    @Override
    public int getItemCount() {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRender(parent, viewType);
    }

    public SettingTitleItemRender createRender(final ViewGroup parent, final int viewType) {
        SettingTitleItemRender result = null;

        return result;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRender((SettingTitleItemRender) holder, position);
    }

    public void bindRender(final SettingTitleItemRender holder, final int position) {

    }
}
