package com.cmcm.cmgame.gamedata.card.impl;

import com.cmcm.cmgame.gamedata.card.GameCard;

/** Card "VideoCard": a game card of 2 column(s). */
public class VideoCard extends GameCard {
    public VideoCard() {
        super(2);
    }
}
