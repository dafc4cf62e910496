package com.cmcm.cmgame.misc.ui;

import com.cmcm.cmgame.gamedata.bean.GameUISettingInfo;

/** The game list's look, read from GameView's attributes. */
public class UiSettingsManager {
    private static final GameUISettingInfo SETTING_INFO = new GameUISettingInfo();

    public static GameUISettingInfo getSettingInfo() {
        return SETTING_INFO;
    }
}
