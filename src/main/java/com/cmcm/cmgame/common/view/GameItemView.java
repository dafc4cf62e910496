/*
 * A game tile that carries its game and where it sits (theme, tab, and its two indices in the
 * list) as plain fields set by whoever builds it. refreshData restyles the name from the shared UI
 * settings.
 */
package com.cmcm.cmgame.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.cmcm.cmgame.gamedata.bean.GameInfo;
import com.cmcm.cmgame.gamedata.bean.GameUISettingInfo;
import com.cmcm.cmgame.misc.ui.UiSettingsManager;

import android.widget.TextView;

import com.cmcm.cmgame.R;

/**
 * A game tile of the list; knows its game and where it sits (theme, tab, row and column).
 */
public class GameItemView extends LinearLayout {
    private GameInfo gameInfo;
    private String themeName;
    private String styleVer;
    private String tabId;
    /**
     * Both indices default to 0 until their setters run, which cannot be told apart from a tile
     * that really sits at index 0.
     */
    private int recycleViewIndexX;
    private int recycleViewIndexY;

    public GameItemView(Context context) {
        super(context);
    }

    public GameItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGameInfo(GameInfo gameInfo) { this.gameInfo = gameInfo; }
    public GameInfo getGameInfo() { return gameInfo; }
    public void setThemeName(String themeName) { this.themeName = themeName; }
    public String getThemeName() { return themeName; }
    public void setStyleVer(String styleVer) { this.styleVer = styleVer; }
    public void setTabId(String tabId) { this.tabId = tabId; }
    public String getTabId() { return tabId; }
    public void setRecycleViewIndexX(int x) { recycleViewIndexX = x; }
    public void setRecycleViewIndexY(int y) { recycleViewIndexY = y; }
    public int getRecycleViewIndexX() { return recycleViewIndexX; }
    public int getRecycleViewIndexY() { return recycleViewIndexY; }

    /** Applies the list's title colour and size to the game name. */
    public void refreshData() {
        TextView name = findViewById(R.id.cmgame_sdk_gameNameTv);
        GameUISettingInfo settings = UiSettingsManager.getSettingInfo();
        // With no name view, or a configured colour of 0, the current text colour is kept. Only
        // the colour is applied here; the text size is not touched.
        if (name != null && settings.getCategoryTitleColor() != 0) {
            name.setTextColor(settings.getCategoryTitleColor());
        }
    }
}
