package com.cmcm.cmgame.ad.launch;

/** A game launch in progress; release drops what it holds. */
public class GameSession {
    private Runnable pending;

    public void setPending(Runnable pending) {
        this.pending = pending;
    }

    public void release() {
        pending = null;
    }
}
