/*
 * Common contract for list entries: a data type, a start time and a game type.
 */
package com.quick.gamebox.game.model;

public interface GameData {
    public int getDataType();
    public long getAppStartTime();
    public int getGameType();
}
