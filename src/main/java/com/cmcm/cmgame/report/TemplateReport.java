/*
 * Sends ad template events to the cmgame_ad_template table. The adSource argument is stored under
 * the field name source.
 */
package com.cmcm.cmgame.report;

/** Ad template events. */
public class TemplateReport {
    public void report(String gameName, String adId, String reason, byte action, String scene,
                       String title, String adType, String adSource) {
        EventReporter.getInstance().send("cmgame_ad_template", "game_name", gameName, "ad_id", adId,
                "reason", reason, "action", action, "scene", scene, "title", title, "ad_type", adType,
                "source", adSource);
    }
}
