/*
 * Holds the SDK's runtime configuration as a Gson-mapped bean: each annotated field takes its
 * value from the JSON key named in @SerializedName, and the nested classes carry per-ad-network
 * ids and template ad sizes. Every class here has a no-argument constructor, so Gson runs the
 * field initializers and any key missing from the JSON keeps the default written beside it.
 * Getters and a few setters expose the values, and GameConfigs reads them through the SDK's
 * current config instance.
 */
package com.cmcm.cmgame.gamedata;

import com.google.gson.annotations.SerializedName;

/**
 * 游戏的配置信息
 */
public class GameConfig {

    /**
     * The app id and host default to empty strings rather than null when absent from the JSON.
     */
    @SerializedName("appid")
    private String appId = "";

    @SerializedName("apphost")
    private String appHost = "";

    /**
     * Boolean switches keep their written default when the key is missing; for example, JSON
     * without defaultGameList leaves it true, while "defaultGameList": false turns it off.
     */
    @SerializedName("defaultGameList")
    private boolean defaultGameList = true;

    @SerializedName("quitGameConfirmFlag")
    private boolean quitGameConfirmFlag = true;

    /**
     * The three nested objects are created eagerly, so their getters return a non-null object
     * unless the JSON carries null for that key or a setter passes null.
     */
    @SerializedName("account_info")
    private AccountInfo accountInfo = new AccountInfo();

    @SerializedName("tt_info")
    private TtInfo ttInfo = new TtInfo();

    @SerializedName("gdt_info")
    private GdtInfo gdtInfo = new GdtInfo();

    /**
     * mute and screenOn default to false, so they change behavior only when the JSON sets them to
     * true.
     */
    @SerializedName("mute")
    private boolean mute = false;

    @SerializedName("screenOn")
    private boolean screenOn = false;

    @SerializedName("quitGameConfirmRecommand")
    private boolean quitGameConfirmRecommand = true;

    @SerializedName("quitGameConfirmTip")
    private String quitGameConfirmTip = "";

    @SerializedName("showVip")
    private boolean showVip = false;

    // 激励视频展示概率
    @SerializedName("rv_ad_p")
    private int rvAdP = -1;

    // banner展示概率
    @SerializedName("bn_ad_p")
    private int bnAdP = -1;

    // 插屏广告展示概率
    @SerializedName("exi_ad_p")
    private int exiAdP = -1;

    // 显示logo
    @SerializedName("showBaoQuLogo")
    private boolean showBrandLogo = true;

    // 显示游戏菜单按钮
    @SerializedName("showGameMenu")
    private boolean showGameMenu = true;

    // h5游戏支付开关
    @SerializedName("h5_pay")
    private boolean h5Pay = true;

    @SerializedName("show_login")
    private boolean showLogin = true;

    private AdSizeConfig adSizeConfig;
    /**
     * No method in this class sets initialized; it is false unless the JSON carries a key named
     * initialized.
     */
    private boolean initialized;
    /**
     * Likewise filled only from a JSON key named enabled, defaulting to true.
     */
    private boolean enabled = true;

    /**
     * Getters return the field as stored, with no copying or validation, so a setter call is seen
     * by every later reader of this instance.
     */
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppHost() {
        return appHost;
    }

    public void setAppHost(String appHost) {
        this.appHost = appHost;
    }

    public boolean isDefaultGameList() {
        return defaultGameList;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isQuitGameConfirmFlag() {
        return quitGameConfirmFlag;
    }

    public boolean isQuitGameConfirmRecommand() {
        return quitGameConfirmRecommand;
    }

    public String getQuitGameConfirmTip() {
        return quitGameConfirmTip;
    }

    /**
     * Only a setter is exposed for account info here; the whole object is replaced, not merged.
     */
    public void setAccountInfo(AccountInfo accountInfo) {
        this.accountInfo = accountInfo;
    }

    public TtInfo getTtInfo() {
        return ttInfo;
    }

    public void setTtInfo(TtInfo ttInfo) {
        this.ttInfo = ttInfo;
    }

    public GdtInfo getGdtInfo() {
        return gdtInfo;
    }

    public void setGdtInfo(GdtInfo gdtInfo) {
        this.gdtInfo = gdtInfo;
    }

    public boolean isMute() {
        return mute;
    }

    public boolean isScreenOn() {
        return screenOn;
    }

    public boolean isShowVip() {
        return showVip;
    }

    /**
     * Returns -1 when rv_ad_p is missing from the JSON; the setter lets code override the parsed
     * value.
     */
    public int getRvAdP() {
        return rvAdP;
    }

    public void setRvAdP(int rvAdP) {
        this.rvAdP = rvAdP;
    }

    /**
     * The banner value has a getter but no setter, so only the JSON can change it from -1.
     */
    public int getBnAdP() {
        return bnAdP;
    }

    public int getExiAdP() {
        return exiAdP;
    }

    public void setExiAdP(int exiAdP) {
        this.exiAdP = exiAdP;
    }

    public boolean isShowBrandLogo() {
        return showBrandLogo;
    }

    public boolean isShowGameMenu() {
        return showGameMenu;
    }

    public boolean isH5Pay() {
        return h5Pay;
    }

    public boolean isShowLogin() {
        return showLogin;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * May return null, since adSizeConfig has no default; GameConfigs checks for that.
     */
    public AdSizeConfig getAdSizeConfig() {
        return adSizeConfig;
    }

    /**
     * Groups the account fields under the account_info key; userId defaults to 0 and the tokens to
     * empty strings.
     */
    public static final class AccountInfo {

        @SerializedName("uid")
        private long userId = 0;

        @SerializedName("token")
        private String token = "";

        @SerializedName("gameToken")
        private String gameToken = "";

    }

    /**
     * 头条广告参数信息
     */
    public static final class TtInfo {

        /**
         * Each id defaults to an empty string, so a missing key yields "" rather than null from
         * the getters.
         */
        @SerializedName("reward_video_id")
        private String rewardVideoId = "";

        @SerializedName("banner_id")
        private String bannerId = "";

        @SerializedName("inter_id")
        private String interId = "";

        @SerializedName("inter_end_id")
        private String interEndId = "";

        // 头条全屏广告id
        @SerializedName("full_video_id")
        private String fullVideoId = "";

        // 头条原生自渲染广告id
        @SerializedName("native_banner_id")
        private String nativeBannerId = "";

        // 头条加载页原生自渲染广告id
        @SerializedName("loading_native_id")
        private String loadingNativeId = "";

        // 头条模板广告 Banner
        @SerializedName("express_banner_id")
        private String expressBannerId = "";

        // 头条模板广告 插屏
        @SerializedName("express_interaction_id")
        private String expressInteractionId = "";

        @SerializedName("gamelist_express_interaction_id")
        private String gameListExpressInteractionId = "";

        // 游戏列表 自渲染广告
        @SerializedName("gamelist_feed_id")
        private String gameListFeedId = "";

        // 游戏列表模板广告 模板广告
        @SerializedName("gamelist_express_feed_id")
        private String gameListExpressFeedId = "";

        // 加载页退出提示框广告id
        @SerializedName("gameload_exadid")
        private String gameLoadExAdId = "";

        // 退出提示中的广告
        @SerializedName("game_end_feed_ad_id")
        private String gameEndFeedAdId = "";

        // 退出提示中的模板广告
        @SerializedName("game_end_express_feed_ad_id")
        private String gameEndExpressFeedAdId = "";

        // express_banner_config
        @SerializedName("express_banner_config")
        private ExpressSize expressBannerConfig;

        // express_interaction_config
        @SerializedName("express_interaction_config")
        private ExpressSize expressInteractionConfig;

        // game_list_express_feed_config
        @SerializedName("game_list_express_feed_config")
        private ExpressSize gameListExpressFeedConfig;

        // game_quit_express_feed_config
        @SerializedName("game_quit_express_feed_config")
        private ExpressSize gameQuitExpressFeedConfig;

        public String getRewardVideoId() {
            return rewardVideoId;
        }

        /**
         * Setters on a few ids let code replace a parsed value after loading; the others can only
         * come from JSON.
         */
        public void setRewardVideoId(String rewardVideoId) {
            this.rewardVideoId = rewardVideoId;
        }

        public String getInterId() {
            return interId;
        }

        public String getFullVideoId() {
            return fullVideoId;
        }

        public void setFullVideoId(String fullVideoId) {
            this.fullVideoId = fullVideoId;
        }

        public String getNativeBannerId() {
            return nativeBannerId;
        }

        public String getLoadingNativeId() {
            return loadingNativeId;
        }

        public String getExpressBannerId() {
            return expressBannerId;
        }

        public String getExpressInteractionId() {
            return expressInteractionId;
        }

        public String getGameListExpressInteractionId() {
            return gameListExpressInteractionId;
        }

        public String getGameListFeedId() {
            return gameListFeedId;
        }

        public String getGameListExpressFeedId() {
            return gameListExpressFeedId;
        }

        public void setGameListExpressFeedId(String gameListExpressFeedId) {
            this.gameListExpressFeedId = gameListExpressFeedId;
        }

        /**
         * The four ExpressSize fields have no initializer, so these getters return null when their
         * objects are absent from the JSON.
         */
        public ExpressSize getExpressBannerConfig() {
            return expressBannerConfig;
        }

        public ExpressSize getExpressInteractionConfig() {
            return expressInteractionConfig;
        }

        public ExpressSize getGameListExpressFeedConfig() {
            return gameListExpressFeedConfig;
        }

        public ExpressSize getGameQuitExpressFeedConfig() {
            return gameQuitExpressFeedConfig;
        }

        public String getGameLoadExAdId() {
            return gameLoadExAdId;
        }

        public String getGameEndFeedAdId() {
            return gameEndFeedAdId;
        }

        public String getGameEndExpressFeedAdId() {
            return gameEndExpressFeedAdId;
        }

        public void setGameEndExpressFeedAdId(String content) {
            gameEndExpressFeedAdId = content;

        }
    }

    /**
     * Holds the GDT network ids under gdt_info, each defaulting to an empty string. Every field
     * has a getter, and all but interId have a setter.
     */
    public static final class GdtInfo {

        @SerializedName("app_id")
        private String appId = "";

        @SerializedName("reward_video_id")
        private String rewardVideoId = "";

        @SerializedName("banner_id")
        private String bannerId = "";

        @SerializedName("inter_id")
        private String interId = "";

        // 广点通加载页插屏广告id
        @SerializedName("game_load_inter_id")
        private String gameLoadInterId = "";

        @SerializedName("play_game_inter_id")
        private String playGameInterId = "";

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getRewardVideoId() {
            return rewardVideoId;
        }

        public void setRewardVideoId(String rewardVideoId) {
            this.rewardVideoId = rewardVideoId;
        }

        public String getBannerId() {
            return bannerId;
        }

        public void setBannerId(String bannerId) {
            this.bannerId = bannerId;
        }

        public String getInterId() {
            return interId;
        }

        public String getGameLoadInterId() {
            return gameLoadInterId;
        }

        public void setGameLoadInterId(String gameLoadInterId) {
            this.gameLoadInterId = gameLoadInterId;
        }

        public String getPlayGameInterId() {
            return playGameInterId;
        }

        public void setPlayGameInterId(String playGameInterId) {
            this.playGameInterId = playGameInterId;
        }
    }

    /**
     * Width and height come from express_width and express_height unconverted, and are 0 when
     * those keys are missing.
     */
    public static final class ExpressSize {

        @SerializedName("express_width")
        private int width;

        @SerializedName("express_height")
        private int height;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

    }
}
