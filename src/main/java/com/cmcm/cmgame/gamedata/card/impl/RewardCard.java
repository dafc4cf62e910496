package com.cmcm.cmgame.gamedata.card.impl;

import com.cmcm.cmgame.gamedata.card.GameCard;

/** Card "RewardCard": a game card of 4 column(s). */
public class RewardCard extends GameCard {
    public RewardCard() {
        super(4);
    }
}
