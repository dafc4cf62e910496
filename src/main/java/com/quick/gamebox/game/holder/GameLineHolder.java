/*
 * Wraps a list row that carries no data and needs no binding; the constructor only passes the view
 * to RecyclerView.ViewHolder.
 */
package com.quick.gamebox.game.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GameLineHolder extends RecyclerView.ViewHolder {

    public GameLineHolder(View itemView) {
        super(itemView);
    }
}
