/*
 * Sends game list, game page, tab and cube events. The three report overloads pick their table
 * from their argument lists. The cube event is built with chained setters and then sent by the
 * no-argument report.
 */
package com.cmcm.cmgame.report;

import java.util.List;

/**
 * Game list and game page events.
 */
public class ReportEvent {
    /**
     * The cube fields keep their values after report, so a reused instance sends them again unless
     * they are set anew.
     */
    private int eventType;
    private String itemId;
    private String cubeId;
    private String source;

    public static String formatTypeTags(List<String> tags) {
        // Null gives an empty string. For example, [a, b] gives a,b, and an empty list gives an
        // empty string.
        if (tags == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String tag : tags) {
            // A comma goes before every tag except the first. An empty first tag leaves the
            // builder empty, so the next tag gets no comma.
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(tag);
        }
        return sb.toString();
    }

    public void report(int action, String gameName, int x, int y, String tags, String theme, int style,
                       int count, String tabId) {
        EventReporter.getInstance().send("cmgame_list", "action", action, "game_name", gameName, "x", x, "y", y,
                "tags", tags, "theme", theme, "style", style, "count", count, "tab_id", tabId);
    }

    /**
     * The coordinates arrive as short and are sent boxed as Short.
     */
    public void report(String gameName, String category, int action, short x, short y, int extra) {
        EventReporter.getInstance().send("cmgame_page", "game_name", gameName, "category", category,
                "action", action, "x", x, "y", y, "extra", extra);
    }

    public void report(String pageType, int action) {
        EventReporter.getInstance().send("cmgame_tab", "page", pageType, "action", action);
    }

    public ReportEvent setEventType(int eventType) {
        this.eventType = eventType;
        return this;
    }

    public ReportEvent setItemId(String itemId) {
        this.itemId = itemId;
        return this;
    }

    public ReportEvent setCubeId(String cubeId) {
        this.cubeId = cubeId;
        return this;
    }

    public ReportEvent setSource(String source) {
        this.source = source;
        return this;
    }

    public void report() {
        EventReporter.getInstance().send("cmgame_cube", "event", eventType, "item_id", itemId,
                "cube_id", cubeId, "source", source);
    }
}
