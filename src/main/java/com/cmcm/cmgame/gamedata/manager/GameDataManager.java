/*
 * Keeps one shared map of parsed card descriptions keyed "source/layoutId". putLayouts parses each
 * layout's desc JSON into a class chosen by its view type. For "tabs" it also recurses into each
 * tab's page layouts, using the tab id as their source. getCardData reads with the same key. Both
 * methods lock the single instance, and the lock is reentrant, so the recursive call does not
 * block.
 */
package com.cmcm.cmgame.gamedata.manager;

import com.cmcm.cmgame.cube.videogroup.VideoGroupInfo;
import com.cmcm.cmgame.gamedata.bean.BaseCardDescInfo;
import com.cmcm.cmgame.gamedata.bean.CubeLayoutInfo;
import com.cmcm.cmgame.gamedata.bean.GameCardDescInfo;
import com.cmcm.cmgame.gamedata.bean.TabsDescInfo;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Card descriptions of the layouts shown, by source (scene) and layout id, parsed by view type.
 */
public class GameDataManager {
    private static final GameDataManager INSTANCE = new GameDataManager();
    /**
     * For example, source "main" and layout id "12" give the key "main/12"; a later put with the
     * same key replaces the entry.
     */
    private final Map<String, BaseCardDescInfo> cards = new HashMap<>();
    private final Gson gson = new Gson();

    public static GameDataManager getInstance() {
        return INSTANCE;
    }

    public synchronized void putLayouts(String source, List<CubeLayoutInfo> layouts) {
        if (layouts == null) {
            return;
        }
        for (CubeLayoutInfo layout : layouts) {
            // Null layouts and layouts with no desc are skipped, so no entry is stored for them.
            if (layout == null || layout.getDesc() == null) {
                continue;
            }
            BaseCardDescInfo desc;
            // The view type picks the class: "card_half" parses as VideoGroupInfo, "tabs" as
            // TabsDescInfo, and any other value, null included, as GameCardDescInfo.
            if ("card_half".equals(layout.getView())) {
                desc = gson.fromJson(layout.getDesc(), VideoGroupInfo.class);
            } else if ("tabs".equals(layout.getView())) {
                TabsDescInfo tabs = gson.fromJson(layout.getDesc(), TabsDescInfo.class);
                desc = tabs;
                if (tabs.getData() != null) {
                    for (CubeLayoutInfo tab : tabs.getData()) {
                        TabsDescInfo pages = tab.getDesc() == null ? null : gson.fromJson(tab.getDesc(), TabsDescInfo.class);
                        if (pages != null) {
                            // Page layouts are stored under "tabId/layoutId" before the tab card's
                            // own entry is put under "source/layoutId".
                            putLayouts(tab.getId(), pages.getData());
                        }
                    }
                }
            } else {
                desc = gson.fromJson(layout.getDesc(), GameCardDescInfo.class);
            }
            cards.put(source + "/" + layout.getId(), desc);
        }
    }

    public synchronized BaseCardDescInfo getCardData(String source, String layoutId) {
        return cards.get(source + "/" + layoutId);
    }
}
