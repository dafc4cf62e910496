/*
 * Row holder for guide entries in the casual game list. The constructor looks up the name, play
 * count, icon container and group views once, so binding needs no further lookups. bind only calls
 * reset, which has an empty body, so neither the passed data nor the position changes these views.
 */
package com.quick.gamebox.game.adapter;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.model.GameData;

public class CasUalGuideHolder extends RecyclerView.ViewHolder {
    private View rootView;
    private TextView nameView;
    private TextView playCountView;
    private FrameLayout iconContainer;
    private ConstraintLayout groupLayout;
    private Context context;

    public CasUalGuideHolder(@NonNull View itemView, Context context) {
        super(itemView);
        this.rootView = itemView;
        this.nameView = itemView.findViewById(R.id.casual_game_name);
        this.playCountView = itemView.findViewById(R.id.casual_game_play_count);
        this.iconContainer = itemView.findViewById(R.id.casual_game_icon);
        this.groupLayout = itemView.findViewById(R.id.casual_game_group);
        // The context comes from the adapter's parent view at row creation.
        this.context = context;
    }

    public void bind(GameData gameData, int position) {
        reset();
    }

    private void reset() {

    }
}
