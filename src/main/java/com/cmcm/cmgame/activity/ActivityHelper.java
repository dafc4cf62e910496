package com.cmcm.cmgame.activity;

/**
 * Where games are opened from: prepare() is called when the game list is shown.
 */
public class ActivityHelper {
    private static final ActivityHelper INSTANCE = new ActivityHelper();
    private long preparedAt;

    public static ActivityHelper getInstance() {
        return INSTANCE;
    }

    public void prepare() {
        preparedAt = System.currentTimeMillis();
        GameEventTracker.getInstance().setStartTime(0);
    }

    public long getPreparedAt() {
        return preparedAt;
    }
}
