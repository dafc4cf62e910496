/*
 * Shows search or favorite results in a RecyclerView, where entries of show type 100 render as
 * section headers and all other entries as game cards. setData replaces the list and refreshes it,
 * and getItemViewType hands each entry's show type to onCreateViewHolder, which picks the layout.
 * Binding a card looks back through the list for the nearest header with findTitle and builds
 * report parameters from it. It then reports a show event at once and sets a click handler that
 * calls the listener, reports the click when a keyword is set and passes the click to
 * ClickTracker.
 */
package com.cmcm.cmgame.search;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cmcm.cmgame.R;
import com.cmcm.cmgame.common.image.ImageLoader2;
import com.cmcm.cmgame.gamedata.bean.GameInfo;
import com.cmcm.cmgame.report.EventReporter;
import com.cmcm.cmgame.utils.ClickTracker;

import java.util.ArrayList;

/**
 * 搜索游戏结果的适配器
 */
public class GameSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnGameClickListener listener;
    /**
     * Whether this is null decides both the page name in the report parameters and whether clicks
     * are reported, and setData may set it to null.
     */
    private String keyword = "";
    /**
     * Owned by the adapter: setData clears it and copies the caller's entries in, so later changes
     * to the caller's list do not show until setData runs again.
     */
    private ArrayList<GameInfo> games = new ArrayList<>();
    /**
     * Chooses between the two header layouts and has no effect on game cards.
     */
    private boolean defaultStyle;

    /**
     * @param listener 点击游戏回调事件
     */
    public GameSearchAdapter(boolean defaultStyle, OnGameClickListener listener) {
        this.listener = listener;
        this.defaultStyle = defaultStyle;
    }

    public void setData(ArrayList<GameInfo> _games, String _keyword) {
        keyword = _keyword;
        games.clear();
        games.addAll(_games);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The entry's show type is used directly as the view type, so any value other than 100
        // falls through to the card layout in onCreateViewHolder.
        return games.get(position).getShowType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view;
        switch (viewType) {
            case 100:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(defaultStyle ?
                                R.layout.cmgame_sdk_search_title_layout :
                                R.layout.cmgame_sdk_search_title_layout2,
                        null);
                return new TitleViewHolder(view);
            case 0:
            default:
                view =
                        LayoutInflater.from(viewGroup.getContext())
                                .inflate(R.layout.cmgame_sdk_search_item_layout, null);
                return new GameViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final GameInfo game = games.get(position);

        if (holder instanceof TitleViewHolder) {
            TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
            titleViewHolder.titleView.setText(game.getName());

        } else if (holder instanceof GameViewHolder) {
            GameViewHolder viewHolder = (GameViewHolder) holder;

            ImageLoader2.load(viewHolder.icon.getContext(), game.getIconUrlSquare(), viewHolder.icon);
            viewHolder.title.setText(game.getName());
            StringBuilder tagText = new StringBuilder();
            // Joins the type tags with " | " and puts no separator after the last, so tags a, b, c
            // give "a | b | c" and an empty tag list gives empty text.
            for (int idx = 0; idx < game.getTypeTagList().size(); idx++) {
                tagText.append(game.getTypeTagList().get(idx));
                if (idx < game.getTypeTagList().size() - 1) {
                    tagText.append(" | ");
                }
            }

            // Uses the holder's current adapter position, and findTitle indexes the list with it,
            // so it must be a valid index at bind time.
            int pos = holder.getAdapterPosition();
            final String title = findTitle(pos);
            // 有分组标题时位置往前挪一位
            if (!TextUtils.isEmpty(title)) {
                // Shifts the position back by one when a header exists, so for the list [header,
                // A, B], binding B reports position 1 instead of 2.
                pos--;
            }
            // Style is fixed to "v2" and section index to 0, and the same object is reused by the
            // show report below and by the click handler.
            final EventReporter.EventParams params =
                    new EventReporter.EventParams(
                            keyword != null ? "search_page" : "favorite_page", title, "v2", 0, pos);

            viewHolder.tag.setText(tagText);
            viewHolder.desc.setText(game.getSlogan());

            viewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onGameClick(game);
                    }
                    // The click is reported to EventReporter only on the search page, while
                    // ClickTracker receives every click.
                    if (keyword != null) {
                        EventReporter.getInstance().reportClick(game.getGameId(), keyword, game.getTypeTagList(),
                                params.page, params.sectionTitle, params.style, params.sectionIndex,
                                params.position);
                    }
                    ClickTracker.track(game, params);
                }
            });

            // Runs on every bind, so a row that scrolls back into view and is rebound reports
            // another show.
            EventReporter.getInstance().reportShow(game.getGameId(), keyword, game.getTypeTagList(),
                    params.page, params.sectionTitle, params.style, params.sectionIndex, params.position);
        }
    }

    /**
     * Scans backward from pos, including pos itself, and returns the name of the first header
     * found, or an empty string when no header lies at or above pos.
     */
    private String findTitle(int pos) {
        for (int i = pos; i >= 0; i--) {
            if (games.get(i).getShowType() == 100) {
                return games.get(i).getName();
            }
        }
        return "";
    }

    @Override
    public int getItemCount() {
        return games.size();
    }

    /**
     * 点击游戏回调事件
     */
    public interface OnGameClickListener {

        /**
         * 点击后的具体执行
         *
         * @param game 本条游戏数据
         */
        void onGameClick(GameInfo game);
    }

    private static class TitleViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        TitleViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.cmgame_sdk_tvTitle);
        }
    }

    /**
     * 游戏卡片类型的 ViewHolder
     */
    public static class GameViewHolder extends RecyclerView.ViewHolder {

        private View root;
        private ImageView icon;
        private TextView title;
        private TextView tag;
        private TextView desc;
        private TextView playButton;

        GameViewHolder(View root) {
            super(root);
            this.root = root;

            icon = root.findViewById(R.id.game_icon_img);
            title = root.findViewById(R.id.game_title_tv);
            tag = root.findViewById(R.id.game_tag_tv);
            desc = root.findViewById(R.id.game_desc_tv);
            playButton = root.findViewById(R.id.play_btn);
        }
    }
}
