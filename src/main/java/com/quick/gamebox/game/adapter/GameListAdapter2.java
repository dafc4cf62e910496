/*
 * A BaseAdapter over its own list of SDK GameInfo. It fills each row with the game's name and icon
 * and binds a click that starts GameRunningActivity with that game. setData replaces the whole
 * list and redraws.
 */
package com.quick.gamebox.game.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.GameRunningActivity;
import com.yd.elvetia.gameboxlib.GameInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Rows of the SDK game list (HomeActivity): icon and name; a tap starts the cloud game for a
 * result (request 100), which HomeActivity uses to refresh that game.
 */
public class GameListAdapter2 extends BaseAdapter {
    private final Activity activity;
    /**
     * The adapter's own list; the constructor and setData copy entries in, so later changes to the
     * caller's collection do not show here.
     */
    private final List<GameInfo> games = new ArrayList<>();

    public GameListAdapter2(Activity activity, Collection<GameInfo> games) {
        this.activity = activity;
        // A null collection throws here, because addAll needs a non-null argument.
        this.games.addAll(games);
    }

    public void setData(Collection<GameInfo> data) {
        games.clear();
        games.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return games.size();
    }

    @Override
    public GameInfo getItem(int position) {
        return games.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The game's gid serves as the row id.
        return games.get(position).gid;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are reused when possible; both child views are looked up again on every bind.
        View view = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.item_game_search_result, parent, false);
        GameInfo game = games.get(position);
        ImageView icon = view.findViewById(R.id.result_game_icon);
        TextView name = view.findViewById(R.id.result_game_name);
        name.setText(game.name);
        // The placeholder shows until Glide finishes loading, and also while iconUrl is null.
        Glide.with(activity).load(game.iconUrl).placeholder(R.mipmap.gb_def_app_icon).into(icon);
        // The listener is set again on every bind, so a reused row opens the game it shows now and
        // not the one it showed before.
        view.setOnClickListener(v -> {
            Intent intent = new Intent(activity, GameRunningActivity.class);
            intent.putExtra("extra.game", game);
            // The game goes in the extra "extra.game", and 100 is the request code HomeActivity
            // checks when the result returns.
            activity.startActivityForResult(intent, 100);
        });
        return view;
    }
}
