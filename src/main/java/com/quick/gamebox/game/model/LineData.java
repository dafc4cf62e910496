/*
 * Stateless divider entry identified by the fixed data type 1023, with start time and game type
 * both 0.
 */
package com.quick.gamebox.game.model;

/**
 * 分割线实体.
 */
public class LineData implements GameData {

    @Override
    public int getDataType() {
        return 1023;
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
