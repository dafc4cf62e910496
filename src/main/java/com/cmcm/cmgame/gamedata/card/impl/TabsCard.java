/*
 * Binds a "tabs" card. It reads the TabsDescInfo stored for the container's source and the layout
 * id. For each tab it builds a title, a scene id and a page of cube layouts, parsing the tab's
 * desc JSON again as TabsDescInfo to get that page. It then gives the pager view the container
 * followed by the three lists.
 */
package com.cmcm.cmgame.gamedata.card.impl;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cmcm.cmgame.R;
import com.cmcm.cmgame.TabsPagerView;
import com.cmcm.cmgame.common.presenter.CardPresenter;
import com.cmcm.cmgame.cube.CubeContainer;
import com.cmcm.cmgame.cube.CubeItemView;
import com.cmcm.cmgame.gamedata.bean.BaseCardDescInfo;
import com.cmcm.cmgame.gamedata.bean.CubeLayoutInfo;
import com.cmcm.cmgame.gamedata.bean.TabsDescInfo;
import com.cmcm.cmgame.gamedata.card.CardHandlers;
import com.cmcm.cmgame.gamedata.holder.CubeItemHolder;
import com.cmcm.cmgame.gamedata.manager.GameDataManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Card "tabs": each tab (id = its scene, desc = {title, data: layouts}) is a cube list in a pager.
 */
public class TabsCard implements CardHandlers.CardHandler {

    @Override
    public int getLayoutId() {
        return R.layout.cmgame_sdk_item_tabs_card;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View itemView, CubeContainer container) {
        return new Holder(itemView);
    }

    static class Holder extends CubeItemHolder<CardPresenter<CubeItemView>> implements CubeItemView {
        private final TabsPagerView pagerView;

        Holder(View itemView) {
            super(itemView);
            pagerView = itemView.findViewById(R.id.cmgame_sdk_tabs_pager);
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
            // Without a tabs description or its data list, the bind returns before touching the
            // pager, which keeps whatever it showed last.
            if (!(data instanceof TabsDescInfo) || ((TabsDescInfo) data).getData() == null) {
                return;
            }
            // These three lists are parallel: entry i of each belongs to the same tab.
            List<String> titles = new ArrayList<>();
            List<String> scenes = new ArrayList<>();
            List<List<CubeLayoutInfo>> pages = new ArrayList<>();
            Gson gson = new Gson();
            for (CubeLayoutInfo tab : ((TabsDescInfo) data).getData()) {
                // A desc such as {"title":"Hot"} yields "Hot"; a tab with no desc, or a desc
                // without "title", falls back to the tab's id.
                String title = tab.getDesc() != null && tab.getDesc().has("title")
                        ? tab.getDesc().get("title").getAsString() : tab.getId();
                TabsDescInfo page = tab.getDesc() == null ? null : gson.fromJson(tab.getDesc(), TabsDescInfo.class);
                titles.add(title);
                scenes.add(tab.getId());
                // A tab with no parsable page still gets an empty list, so all three lists stay
                // the same length.
                pages.add(page == null || page.getData() == null ? new ArrayList<CubeLayoutInfo>() : page.getData());
            }
            pagerView.setCubeContext(container);
            pagerView.setTabs(titles, scenes, pages);
        }
    }
}
