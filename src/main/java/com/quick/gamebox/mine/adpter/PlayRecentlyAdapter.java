/*
 * Binds the recently played games list to RecyclerView rows, each with an icon and a name. Every
 * item is matched by its runtime type. Apps and NewSmallData load their icon URL through Glide.
 * CasUalAppData sets its drawable logo directly. Any other GameData subtype binds as an empty row.
 */
package com.quick.gamebox.mine.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.model.Apps;
import com.quick.gamebox.game.model.CasUalAppData;
import com.quick.gamebox.game.model.GameData;
import com.quick.gamebox.game.model.NewSmallData;

import java.util.List;

/**
 * The mine tab's "recently played" row: icon and name of cloud, casual and small games.
 */
public class PlayRecentlyAdapter extends RecyclerView.Adapter<PlayRecentlyAdapter.Holder> {
    /**
     * The caller's list is kept by reference. Changes to it show only after the caller notifies
     * the adapter.
     */
    private final List<GameData> games;
    private final Context context;

    public PlayRecentlyAdapter(List<GameData> games, Context context) {
        this.games = games;
        this.context = context;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_play_recently, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        GameData game = games.get(position);
        // Rows are recycled, so the old name and icon are cleared first. Clearing Glide also
        // cancels a pending load that would otherwise land in this reused row later.
        holder.name.setText(null);
        Glide.with(context).clear(holder.icon);
        holder.icon.setImageDrawable(null);
        if (game instanceof Apps) {
            Apps apps = (Apps) game;
            holder.name.setText(apps.getName());
            Glide.with(context).load(apps.getLogo()).placeholder(R.drawable.empty_drawable).into(holder.icon);
        } else if (game instanceof CasUalAppData) {
            CasUalAppData casual = (CasUalAppData) game;
            // A casual game with no app bean stays a blank row instead of throwing.
            if (casual.getAppBean() != null) {
                holder.name.setText(casual.getAppBean().getName());
                // This logo is already a drawable, so it is set directly and needs no placeholder.
                holder.icon.setImageDrawable(casual.getAppBean().getLogo());
            }
        } else if (game instanceof NewSmallData) {
            NewSmallData small = (NewSmallData) game;
            holder.name.setText(small.getName());
            Glide.with(context).load(small.getIconUrl()).placeholder(R.drawable.empty_drawable).into(holder.icon);
        }
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty rather than failing.
        return games == null ? 0 : games.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        Holder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.play_recently_icon);
            name = itemView.findViewById(R.id.play_recently_name);
        }
    }
}
