/*
 * Ad unit IDs and priorities from the BQ game CMS entry. These initial values stay when that entry
 * is disabled or has no datas block. The priorities are kept as strings.
 */
package com.quick.gamebox.cms;

public class AdIdData extends CmsResult {
    public String csjRewardVideoId = "YOUR_CSJ_REWARD_VIDEO_ID";
    public String csjFullVideoId = "YOUR_CSJ_FULL_VIDEO_ID";
    public String csjGameEndFeedId = "YOUR_CSJ_GAME_END_FEED_ID";
    public String csjGameListFeedId = "YOUR_CSJ_GAME_LIST_FEED_ID";
    public String gdtGameLoadId = "YOUR_GDT_GAME_LOAD_ID";
    public String gdtRewardVideoId = "YOUR_GDT_REWARD_VIDEO_ID";
    public String gdtBannerId = "";
    public String gdtGameInterId = "YOUR_GDT_GAME_INTER_ID";
    public String adRewardPriority = "50";
    public String adInterPriority = "20";
}
