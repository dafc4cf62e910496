/*
 * Parses the BQ game CMS entry into an AdIdData of ad unit IDs and shares it through one instance.
 * getConfig is overridden to hand back the same result typed as AdIdData, so both methods give the
 * parsed IDs.
 */
package com.quick.gamebox.cms;

import org.json.JSONException;
import org.json.JSONObject;

public class BqGameConfig extends CmsManagerBase {
    public BqGameConfig() {
        super(CmsChannel.BQ_GAME_CONFIG);
    }

    /**
     * Set lazily by getInstance; the public constructor can still build separate instances.
     */
    private static BqGameConfig instance;

    /**
     * Redirected to getAdIdData, which calls super.getConfig so that it does not recurse.
     */
    @Override
    public CmsResult getConfig() {
        return getAdIdData();
    }

    private String logTag = "CmsBQGameConfigManager";

    public static BqGameConfig getInstance() {
        if (instance == null) {
            synchronized (BqGameConfig.class) {
                if (instance == null) {
                    instance = new BqGameConfig();
                }
            }
        }
        return instance;
    }

    @Override
    protected CmsResult parseData(String dataStr, boolean isCached) {
        // A fresh AdIdData is returned even for bad JSON or a disabled entry, so the defaults in
        // AdIdData apply in those cases.
        AdIdData adIdData = new AdIdData();
        try {
            JSONObject rootObj = new JSONObject(dataStr);
            boolean enable = rootObj.optBoolean("enable");
            if (enable) {
                JSONObject datas = rootObj.optJSONObject("datas");
                if (datas != null) {
                    // When enabled, every field is overwritten. optString gives an empty string
                    // for a missing key, which replaces that field's default.
                    adIdData.csjRewardVideoId = datas.optString("csj_reward_video_id");
                    adIdData.csjFullVideoId = datas.optString("csj_fullvideo_id");
                    adIdData.csjGameEndFeedId = datas.optString("csj_game_end_feed_id");
                    adIdData.csjGameListFeedId = datas.optString("csj_gamelist_feed_id");
                    adIdData.gdtGameLoadId = datas.optString("gdt_gameload_id");
                    adIdData.gdtRewardVideoId = datas.optString("gdt_reward_video_id");
                    adIdData.gdtBannerId = datas.optString("gdt_banner_id");
                    adIdData.gdtGameInterId = datas.optString("gdt_game_inter_id");
                    adIdData.adRewardPriority = datas.optString("ad_reward_priority");
                    adIdData.adInterPriority = datas.optString("ad_inter_priority");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return adIdData;
    }

    /**
     * The cast holds because parseData in this class only ever returns an AdIdData.
     */
    public AdIdData getAdIdData() {
        return (AdIdData) super.getConfig();
    }
}
