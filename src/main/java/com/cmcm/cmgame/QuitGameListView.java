/*
 * A two-slot list of recommended games. setShowData stores game ids, updateViews fills slot one
 * and slot two from GameInfoCache, and a click on a slot or its start button reports the id at the
 * matching list position to the QuitGameStartListener. Slot i shows the id at position i, so only
 * the first two ids can appear.
 */
package com.cmcm.cmgame;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.cmgame.common.image.ImageLoader2;
import com.cmcm.cmgame.gamedata.GameInfoCache;
import com.cmcm.cmgame.gamedata.bean.GameInfo;

import java.util.ArrayList;
import java.util.List;

public class QuitGameListView extends LinearLayout implements View.OnClickListener {

    private ViewGroup itemOneLayout;
    private ImageView icon1;
    private TextView name1;
    private TextView desc1;
    private TextView startBtn1;

    private ViewGroup itemTwoLayout;
    private ImageView icon2;
    private TextView name2;
    private TextView desc2;
    private TextView startBtn2;

    /**
     * Order matters: index 0 belongs to slot one and index 1 to slot two, both in updateViews and
     * in onClick.
     */
    private List<String> gameIds = new ArrayList<>();//显示的游戏列表id
    private QuitGameStartListener gameStartListener = null;//游戏开始监听

    public QuitGameListView(Context context) {
        this(context, null);
    }

    public QuitGameListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // attachToRoot true makes the layout children of this LinearLayout, so the returned view
        // is this view and the lookups below search it.
        View view = inflater.inflate(R.layout.cmgame_sdk_quit_game_list_ver_layout, this,true);
        itemOneLayout = view.findViewById(R.id.cmgame_sdk_game_item_one_layout);
        icon1 = view.findViewById(R.id.cmgame_sdk_iv_quit_game_icon);
        name1 = view.findViewById(R.id.cmgame_sdk_tv_quit_game_name);
        desc1 = view.findViewById(R.id.cmgame_sdk_tv_quit_game_desc);
        startBtn1 = view.findViewById(R.id.cmgame_sdk_tv_quit_game_start_btn);

        itemTwoLayout = view.findViewById(R.id.cmgame_sdk_game_item_two_layout);
        icon2 = view.findViewById(R.id.cmgame_sdk_iv_quit_game_icon2);
        name2 = view.findViewById(R.id.cmgame_sdk_tv_quit_game_name2);
        desc2 = view.findViewById(R.id.cmgame_sdk_tv_quit_game_desc2);
        startBtn2 = view.findViewById(R.id.cmgame_sdk_tv_quit_game_start_btn2);

        itemOneLayout.setOnClickListener(this);
        itemTwoLayout.setOnClickListener(this);
        startBtn1.setOnClickListener(this);
        startBtn2.setOnClickListener(this);

    }

    private void updateViews() {
        // With no ids, both slots keep whatever visibility they already had.
        if (gameIds.size() <= 0) {
            return;
        }

        // Both slots are hidden first, so a slot whose game is not in the cache stays hidden.
        itemOneLayout.setVisibility(GONE);
        itemTwoLayout.setVisibility(GONE);
        for (int i = 0; i < gameIds.size(); i++) {
            GameInfo gameInfo = GameInfoCache.getGameInfo(gameIds.get(i));
            if (gameInfo != null) {
                // Position, not the count of games shown, picks the slot: for ids [a, b] where a
                // is not cached, slot one stays hidden and b appears in slot two.
                if (i >= 2) break;

                if (i == 0) {
                    itemOneLayout.setVisibility(VISIBLE);
                    // This ImageLoader2 is the imported common.image class, which takes precedence
                    // over the same-named interface in this package.
                    ImageLoader2.load(getContext(), gameInfo.getIconUrlSquare(), icon1);
                    name1.setText(gameInfo.getName());
                    desc1.setText(gameInfo.getSlogan());
                } else {
                    itemTwoLayout.setVisibility(VISIBLE);
                    ImageLoader2.load(getContext(), gameInfo.getIconUrlSquare(), icon2);
                    name2.setText(gameInfo.getName());
                    desc2.setText(gameInfo.getSlogan());
                }
            }
        }
    }

    public void setShowData(List<String> data) {
        // A null or empty list keeps the previous ids, but the views are still refreshed.
        if (data != null && data.size() > 0) {
            gameIds.clear();
            gameIds.addAll(data);
        }
        updateViews();
    }

    public void setGameStartListener(QuitGameStartListener startListener) {
        gameStartListener = startListener;
    }

    @Override
    public void onClick(View v) {
        // Slot one and its button report the first id, and slot two and its button the second,
        // matching the positions the slots were filled from.
        if (v.getId() == R.id.cmgame_sdk_tv_quit_game_start_btn
                || v.getId() == R.id.cmgame_sdk_game_item_one_layout
        ) {
            if (gameStartListener != null) {
                gameStartListener.onStart(gameIds.get(0));
            }
        } else if (v.getId() == R.id.cmgame_sdk_tv_quit_game_start_btn2
                || v.getId() == R.id.cmgame_sdk_game_item_two_layout) {
            if (gameStartListener != null) {
                gameStartListener.onStart(gameIds.get(1));
            }
        }
    }

}
