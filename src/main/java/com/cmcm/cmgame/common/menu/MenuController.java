package com.cmcm.cmgame.common.menu;

/** Items of the game page's menus. */
public class MenuController {
    public interface OnMenuItemClickListener {
        void onMoreGamesClick();

        void onFeedbackClick();

        void onLoginClick();

        void onExitClick();
    }
}
