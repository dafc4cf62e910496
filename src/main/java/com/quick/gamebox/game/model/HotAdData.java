/*
 * Content-free entry whose only role is its fixed data type 1022; start time and game type are
 * both 0.
 */
package com.quick.gamebox.game.model;

public class HotAdData implements GameData {
    @Override
    public int getDataType() {
        return 1022;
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
