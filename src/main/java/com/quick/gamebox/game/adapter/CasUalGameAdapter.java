/*
 * Shows a list of casual game entries in a RecyclerView and picks a row holder from each entry's
 * data type. setApps swaps the whole list and redraws every row. refreshItemByPkg uses indexOfPkg
 * to find one row by package name and redraws only that row. All row types inflate the same
 * item_casual_game layout; only the holder class differs.
 */
package com.quick.gamebox.game.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.holder.CasUalGameHolder;
import com.quick.gamebox.game.model.CasUalAppData;

import java.util.ArrayList;
import java.util.List;

public class CasUalGameAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<CasUalAppData> apps = new ArrayList();

    public void setApps(List<CasUalAppData> items) {
        // The caller's list is kept by reference, not copied, so later edits the caller makes to
        // it are seen here without any notify call.
        this.apps = items;
        notifyDataSetChanged();
    }

    /**
     * Nothing is redrawn when the package is empty or not in the list.
     */
    public void refreshItemByPkg(String pkg) {
        int index = indexOfPkg(pkg);
        if (index != -1) {
            notifyItemChanged(index);
        }
    }

    /**
     * A linear scan that returns the first row whose non-empty package equals pkg, or -1. For a
     * list whose rows 0 and 2 both hold pkg, the result is 0.
     */
    public int indexOfPkg(String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return -1;
        }

        for (int i = 0; i < apps.size(); i++) {
            String curPkg = apps.get(i).getAppBean().getPkg();
            if (!TextUtils.isEmpty(curPkg) && curPkg.equals(pkg)) {
                return i;
            }
        }

        return -1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 2 gets the guide holder; type 1 and any other value fall through to the game
        // holder.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_casual_game, parent, false);
            return new CasUalGameHolder(view, parent.getContext());
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_casual_game, parent, false);
            return new CasUalGuideHolder(view, parent.getContext());
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_casual_game, parent, false);
        return new CasUalGameHolder(view, parent.getContext());
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CasUalGameHolder) {
            ((CasUalGameHolder) holder).bind(apps.get(position), position);
        } else if (holder instanceof CasUalGuideHolder) {
            ((CasUalGuideHolder) holder).bind(apps.get(position), position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The value from getDataType decides which holder onCreateViewHolder builds for this row.
        return apps.get(position).getDataType();
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }
}
