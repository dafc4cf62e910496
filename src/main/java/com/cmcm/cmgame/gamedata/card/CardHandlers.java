package com.cmcm.cmgame.gamedata.card;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cmcm.cmgame.cube.CubeContainer;

import java.util.HashMap;
import java.util.Map;

/**
 * Card kinds by layout view type ("banner", "tabs", "card_game_list"...).
 */
public class CardHandlers {
    private static final Map<String, CardHandler> HANDLERS = new HashMap<>();

    /** One kind of card: its layout and the holder that binds it. */
    public interface CardHandler {
        int getLayoutId();

        RecyclerView.ViewHolder createViewHolder(View itemView, CubeContainer container);
    }

    public static synchronized void register(String viewType, CardHandler handler) {
        HANDLERS.put(viewType, handler);
    }

    public static synchronized CardHandler get(String viewType) {
        return HANDLERS.get(viewType);
    }
}
