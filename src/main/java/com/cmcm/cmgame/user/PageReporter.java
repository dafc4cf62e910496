/*
 * Sends a cmgame_page_view event naming the page and the game id.
 */
package com.cmcm.cmgame.user;

import com.cmcm.cmgame.report.EventReporter;

public class PageReporter {
    public static void reportPage(String page, String gameId) {
        EventReporter.getInstance().send("cmgame_page_view", "page", page, "game_id", gameId);
    }
}
