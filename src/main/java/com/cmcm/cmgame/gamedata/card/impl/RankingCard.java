package com.cmcm.cmgame.gamedata.card.impl;

import com.cmcm.cmgame.gamedata.card.GameCard;

/** Card "RankingCard": a game card of 1 column(s). */
public class RankingCard extends GameCard {
    public RankingCard() {
        super(1);
    }
}
