package com.quick.gamebox.game.model;

public class RecommendAdData implements GameData {
    @Override
    public int getDataType() {
        return 1021;
    }

    @Override
    public long getAppStartTime() {
        return 0;
    }

    @Override
    public int getGameType() {
        return 0;
    }
}
