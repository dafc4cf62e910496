/*
 * Singleton that reports each step of opening a game. track sends a load-step event carrying the
 * game name, the milliseconds since startTime, and the first-packet and refresh flags, then hands
 * the same step and JSON to the host's listener. trackGameStart records the name that later steps
 * carry. The setters only store values that the next track call reads.
 */
package com.cmcm.cmgame.activity;

import com.cmcm.cmgame.GameEventListener;
import com.cmcm.cmgame.report.EventReporter;
import com.cmcm.cmgame.utils.AppContext;

/**
 * Steps of opening a game (tap, first packet, start, webview, page finish, exit...). Each step is
 * reported with the time since the tap, and the host's event listener hears it.
 */
public class GameEventTracker {
    private static final GameEventTracker INSTANCE = new GameEventTracker();
    private long startTime;
    private boolean firstPacketUsed;
    private boolean enabled = true;
    private boolean refreshing;
    private String gameName;

    public static GameEventTracker getInstance() {
        return INSTANCE;
    }

    public void setStartTime(long time) {
        startTime = time;
    }

    public void setFirstPacketUsed(boolean used) {
        firstPacketUsed = used;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public void trackGameStart(String name, String version, String url, String deviceId) {
        gameName = name;
        EventReporter.getInstance().send("cmgame_game_start", "game_name", name, "version", version,
                "url", url, "device", deviceId);
    }

    public void track(String step) {
        // A startTime of 0, as ActivityHelper.prepare sets, reports cost 0 instead of the
        // milliseconds since the epoch.
        long cost = startTime == 0 ? 0 : System.currentTimeMillis() - startTime;
        // Assembled by concatenation; e.g. cost 1500 gives
        // {"game_name":"X","cost":1500,"first_packet":false,"refresh":false}. Before
        // trackGameStart runs, the name prints as null.
        String params = "{\"game_name\":\"" + gameName + "\",\"cost\":" + cost + ",\"first_packet\":"
                + firstPacketUsed + ",\"refresh\":" + refreshing + "}";
        EventReporter.getInstance().send("cmgame_load_step", "step", step, "params", params, "enabled", enabled);
        GameEventListener listener = AppContext.getGameEventListener();
        // The listener is optional; without one, only the report is sent.
        if (listener != null) {
            listener.onResult(step, params);
        }
    }
}
