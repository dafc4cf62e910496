package com.cmcm.cmgame.gamedata.card.impl;

import com.cmcm.cmgame.gamedata.card.GameCard;

/** Card "ThreeOneCard": a game card of 3 column(s). */
public class ThreeOneCard extends GameCard {
    public ThreeOneCard() {
        super(3);
    }
}
