/*
 * Maps card type strings to handler instances in CardHandlers through a static initializer, and
 * publishes the list of card type names.
 */
package com.cmcm.cmgame.gamedata;

import com.cmcm.cmgame.gamedata.card.CardHandlers;
import com.cmcm.cmgame.gamedata.card.impl.BannerCard;
import com.cmcm.cmgame.gamedata.card.impl.GameListCard;
import com.cmcm.cmgame.gamedata.card.impl.HalfCard;
import com.cmcm.cmgame.gamedata.card.impl.RankingCard;
import com.cmcm.cmgame.gamedata.card.impl.RewardCard;
import com.cmcm.cmgame.gamedata.card.impl.SearchCard;
import com.cmcm.cmgame.gamedata.card.impl.SubTabCard;
import com.cmcm.cmgame.gamedata.card.impl.TabsCard;
import com.cmcm.cmgame.gamedata.card.impl.ThreeOneCard;
import com.cmcm.cmgame.gamedata.card.impl.VideoCard;

/**
 * 各类卡片的注册表
 */
public class CardRegistry {
    static {
        // 注册卡片
        CardHandlers.register("banner", new BannerCard());
        // These run once, on first initialization of CardRegistry, each under a distinct type key.
        CardHandlers.register("card_three_one", new ThreeOneCard());
        CardHandlers.register("tabs", new TabsCard());
        CardHandlers.register("sub_tab", new SubTabCard());
        CardHandlers.register("card_video", new VideoCard());
        CardHandlers.register("ranking", new RankingCard());
        CardHandlers.register("card_reward", new RewardCard());
        CardHandlers.register("card_half", new HalfCard());
        CardHandlers.register("card_search", new SearchCard());
        CardHandlers.register("card_game_list", new GameListCard());
    }

    /**
     * An array is not a compile-time constant, so reading this field initializes the class and
     * runs the registrations above first. It also lists card_recent_play and flow_ad, which that
     * block does not register.
     */
    public static final String[] cardTypes = {
            "card_three_one",
            "tabs",
            "card_recent_play",
            "flow_ad",
            "banner",
            "sub_tab",
            "card_video",
            "card_half",
            "ranking",
            "card_reward",
            "card_search",
            "card_game_list"
    };

}
