package com.cmcm.cmgame.gamedata.card.impl;

import com.cmcm.cmgame.gamedata.card.GameCard;

/** Card "HalfCard": a game card of 2 column(s). */
public class HalfCard extends GameCard {
    public HalfCard() {
        super(2);
    }
}
