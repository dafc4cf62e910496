/*
 * Renders a mixed game list in which each item's data type picks the cell: 1024 group, 1023 line,
 * 1 hot, 1022 and 1021 ad cells, and any other value a GameRecomHolder row. setItems copies the
 * items into the adapter's own list and redraws everything. onCreateViewHolder maps the type to a
 * layout and holder, and onBindViewHolder casts the item to the class that holder needs. The
 * constructor's Activity is handed to the hot and recommendation holders when they bind.
 */
package com.quick.gamebox.game.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.holder.CloudGameHotAdHolder;
import com.quick.gamebox.game.holder.CloudGameReAdHolder;
import com.quick.gamebox.game.holder.GameGroupHolder;
import com.quick.gamebox.game.holder.GameHotHolder;
import com.quick.gamebox.game.holder.GameLineHolder;
import com.quick.gamebox.game.holder.GameRecomHolder;
import com.quick.gamebox.game.model.Apps;
import com.quick.gamebox.game.model.GameData;
import com.quick.gamebox.game.model.Group;
import com.quick.gamebox.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class GameListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<GameData> items = new ArrayList<>();
    private Activity activity;

    public GameListAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setItems(List<GameData> items) {
        // Clearing and then copying means the adapter never shares the caller's list, so the
        // caller's later edits don't reach it. A null argument throws at addAll.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public List<GameData> getItems() {
        // When non-empty, this returns the adapter's own list, so changes made through it alter
        // what is shown without a notify call. When empty, it returns a new, detached list.
        return items.size() > 0 ? items : new ArrayList<>();
    }



    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1024) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game_group, parent, false);
            return new GameGroupHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game_hot, parent, false);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // A hot tile is a third of the shorter screen side minus dpToPx(64) wide. For example,
            // a min side of 1080 and dpToPx(64) of 192 give (1080 - 192) / 3 = 296 pixels, with
            // integer division dropping any remainder.
            int minSide = ScreenUtils.getMinSide() - ScreenUtils.dpToPx(64);
            params.width = minSide / 3;
            params.height = RecyclerView.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(params);
            return new GameHotHolder(view, parent.getContext());
        } else if (viewType == 1023) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game_groupline, parent, false);
            return new GameLineHolder(view);
        } else if (viewType == 1022) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_cloud_game_hot_ad, parent, false);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Same width rule as the type 1 hot tile above, so the hot ad tile matches it.
            int minSide = ScreenUtils.getMinSide() - ScreenUtils.dpToPx(64);
            params.width = minSide / 3;
            params.height = RecyclerView.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(params);
            return new CloudGameHotAdHolder(view, parent.getContext());
        } else if (viewType == 1021) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_cloud_game_recom_ad, parent, false);
            return new CloudGameReAdHolder(view, parent.getContext());
        }
        // Types without a branch, including 0 or any unknown value, use the item_game_others
        // layout with a GameRecomHolder.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game_others, parent, false);
        return new GameRecomHolder(view, parent.getContext());
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The casts rely on the data type matching the item class: a type 1024 item must be a
        // Group and a type 1 item an Apps, or a ClassCastException is thrown. Line holders get no
        // data, and the two ad holders get only the position.
        if (holder instanceof GameGroupHolder) {
            ((GameGroupHolder) holder).bind((Group) items.get(position));
        } else if (holder instanceof GameHotHolder) {
            ((GameHotHolder) holder).bind((Apps) items.get(position), activity, position, holder);
        } else if (holder instanceof GameRecomHolder) {
            ((GameRecomHolder) holder).bind(items.get(position), activity);
        } else if (holder instanceof GameLineHolder) {
        } else if (holder instanceof CloudGameHotAdHolder) {
            ((CloudGameHotAdHolder) holder).bind(position);
        } else if (holder instanceof CloudGameReAdHolder) {
            ((CloudGameReAdHolder) holder).bind(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getDataType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
