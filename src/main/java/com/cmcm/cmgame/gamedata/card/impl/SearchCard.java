package com.cmcm.cmgame.gamedata.card.impl;

import com.cmcm.cmgame.gamedata.card.GameCard;

/** Card "SearchCard": a game card of 1 column(s). */
public class SearchCard extends GameCard {
    public SearchCard() {
        super(1);
    }
}
