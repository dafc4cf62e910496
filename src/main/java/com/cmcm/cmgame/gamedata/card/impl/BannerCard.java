package com.cmcm.cmgame.gamedata.card.impl;

import com.cmcm.cmgame.gamedata.card.GameCard;

/** Card "BannerCard": a game card of 1 column(s). */
public class BannerCard extends GameCard {
    public BannerCard() {
        super(1);
    }
}
