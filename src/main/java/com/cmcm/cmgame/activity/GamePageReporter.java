/*
 * Sends a page-started report with the game name, url and the x5 flag.
 */
package com.cmcm.cmgame.activity;

import com.cmcm.cmgame.report.EventReporter;

class GamePageReporter {
    static void reportPageStarted(String gameName, String url, boolean x5) {
        EventReporter.getInstance().send("cmgame_page_start", "game_name", gameName, "url", url, "x5", x5);
    }
}
