package com.cmcm.cmgame.gamedata.card.impl;

import com.cmcm.cmgame.gamedata.card.GameCard;

/** Card "SubTabCard": a game card of 4 column(s). */
public class SubTabCard extends GameCard {
    public SubTabCard() {
        super(4);
    }
}
