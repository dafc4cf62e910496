package com.cmcm.cmgame.gamedata.card.impl;

import com.cmcm.cmgame.gamedata.card.GameCard;

/** Card "GameListCard": a game card of 4 column(s). */
public class GameListCard extends GameCard {
    public GameListCard() {
        super(4);
    }
}
