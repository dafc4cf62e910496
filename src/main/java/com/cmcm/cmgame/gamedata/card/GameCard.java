/*
 * Binds a card of game tiles into a list row. The handler supplies the layout and builds a Holder
 * with a fixed column count. On bind, the Holder looks up the card description by the container's
 * source and the layout id, resolves each listed game id through the game info cache, gives each
 * found game a row and column point, and hands the list to a nested grid adapter that binds one
 * tile holder per game. A missing or non-game description hides the title and empties the grid.
 */
package com.cmcm.cmgame.gamedata.card;

import android.graphics.Point;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cmcm.cmgame.R;
import com.cmcm.cmgame.common.presenter.CardPresenter;
import com.cmcm.cmgame.cube.CubeContainer;
import com.cmcm.cmgame.cube.CubeItemView;
import com.cmcm.cmgame.gamedata.GameInfoCache;
import com.cmcm.cmgame.gamedata.bean.BaseCardDescInfo;
import com.cmcm.cmgame.gamedata.bean.CubeLayoutInfo;
import com.cmcm.cmgame.gamedata.bean.GameCardDescInfo;
import com.cmcm.cmgame.gamedata.bean.GameInfo;
import com.cmcm.cmgame.gamedata.holder.CubeItemHolder;
import com.cmcm.cmgame.gamedata.holder.GameItemHolder;
import com.cmcm.cmgame.gamedata.manager.GameDataManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A card of games: a title (with an optional action) over a grid of game tiles taken from the
 * card description's game ids. Kinds differ by their number of columns.
 */
public class GameCard implements CardHandlers.CardHandler {
    /**
     * Fixed at construction and passed to every Holder; it sets both the grid's span count and the
     * row and column points stored for each game.
     */
    private final int columns;

    public GameCard(int columns) {
        this.columns = columns;
    }

    @Override
    public int getLayoutId() {
        return R.layout.cmgame_sdk_item_game_card;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View itemView, CubeContainer container) {
        return new Holder(itemView, columns);
    }

    static class Holder extends CubeItemHolder<CardPresenter<CubeItemView>> implements CubeItemView {
        private final TextView titleView;
        private final RecyclerView gridView;
        private final GameGridAdapter adapter = new GameGridAdapter();

        Holder(View itemView, int columns) {
            super(itemView);
            titleView = itemView.findViewById(R.id.cmgame_sdk_card_title);
            gridView = itemView.findViewById(R.id.cmgame_sdk_card_recycler);
            // Uses the same column count as adapter.columns below, so the points computed in
            // onBindItem match where tiles actually appear.
            gridView.setLayoutManager(new GridLayoutManager(itemView.getContext(), columns));
            // Turning off nested scrolling keeps the inner grid out of the outer list's scroll
            // handling.
            gridView.setNestedScrollingEnabled(false);
            gridView.setAdapter(adapter);
            adapter.columns = columns;
        }

        @Override
        protected CardPresenter<CubeItemView> createPresenter() {
            // The presenter's onBind is empty; all binding for this card happens in onBindItem.
            return new CardPresenter<CubeItemView>(this) {
                @Override
                public void onBind(CubeLayoutInfo layoutInfo, int position) {
                }
            };
        }

        @Override
        protected void onBindItem(CubeLayoutInfo item, CubeContainer container, int position) {
            BaseCardDescInfo data = GameDataManager.getInstance().getCardData(container.getSource(), item.getId());
            // The grid is still cleared on this path, so a recycled holder never keeps the games
            // of the card it showed before.
            if (!(data instanceof GameCardDescInfo)) {
                titleView.setVisibility(View.GONE);
                adapter.setGames(container, item.getId(), new ArrayList<GameInfo>());
                return;
            }
            final GameCardDescInfo desc = (GameCardDescInfo) data;
            titleView.setVisibility(TextUtils.isEmpty(desc.getTitle()) ? View.GONE : View.VISIBLE);
            titleView.setText(desc.getTitle());
            // The listener is set only when the action has a non-empty target; otherwise null is
            // set, which removes a listener left from an earlier bind.
            titleView.setOnClickListener(desc.getAction() == null || TextUtils.isEmpty(desc.getAction().getTarget())
                    ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUri(Uri.parse(desc.getAction().getTarget()));
                }
            });
            List<GameInfo> games = new ArrayList<>();
            if (desc.getData() != null) {
                // Ids with no cached game are skipped and so take no slot. With 4 columns and ids
                // [a, unknown, b, c, d, e], the found games get points (0,0), (0,1), (0,2), (0,3),
                // (1,0); x is the row (index / columns) and y is the column (index % columns).
                for (String id : desc.getData()) {
                    GameInfo game = GameInfoCache.getGameInfo(id);
                    if (game != null) {
                        int index = games.size();
                        Point point = new Point(index / adapter.columns, index % adapter.columns);
                        // The same Point object is stored on both the description and the game.
                        desc.putGamePoint(id, point);
                        game.setPoint(point);
                        games.add(game);
                    }
                }
            }
            // The layout id is passed as the theme name that each tile holder receives.
            adapter.setGames(container, item.getId(), games);
        }
    }

    /**
     * Keeps its own list of games plus the container and theme name from the last setGames; every
     * tile bind uses those last values.
     */
    static class GameGridAdapter extends RecyclerView.Adapter<GameItemHolder> {
        private final List<GameInfo> games = new ArrayList<>();
        private CubeContainer container;
        private String themeName = "";
        /**
         * Defaults to 4 until the Holder constructor sets the card's real column count.
         */
        int columns = 4;

        void setGames(CubeContainer container, String themeName, List<GameInfo> list) {
            this.container = container;
            // A null theme name is stored as an empty string, so tile holders always receive a
            // non-null name.
            this.themeName = themeName == null ? "" : themeName;
            games.clear();
            // The elements are copied into the adapter's own list, and the whole grid is redrawn
            // by notifyDataSetChanged.
            games.addAll(list);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public GameItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cmgame_sdk_item_game, parent, false);
            return new GameItemHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull GameItemHolder holder, int position) {
            holder.setCubeContainer(container);
            holder.setThemeName(themeName);
            holder.bindGame(games.get(position));
        }

        @Override
        public void onViewRecycled(@NonNull GameItemHolder holder) {
            holder.recycle();
        }

        @Override
        public int getItemCount() {
            return games.size();
        }
    }
}
