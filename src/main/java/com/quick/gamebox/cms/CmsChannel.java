/*
 * Holds a process-wide environment string and the fixed channel key strings. The environment is a
 * plain static field that starts as "prod" and can be changed at any time by setEnvironment.
 */
package com.quick.gamebox.cms;

/**
 * The CMS channel keys, one per remote config; each manager loads the channel it is built with.
 */
public class CmsChannel {
    /**
     * A plain static field, shared by every caller in the process.
     */
    private static String environment = "prod";

    /** "prod" or "test"; set before any manager loads. */
    public static void setEnvironment(String env) {
        // Any string is accepted; nothing here checks it against "prod" or "test".
        environment = env;
    }

    public static String getEnvironment() {
        return environment;
    }

    /**
     * Each value is the lower-case form of its constant name. These names also appear as the
     * upper-case strings the ad controllers pass to AdIdResolver.resolveAdId.
     */
    public static final String ACCELERATE_TIME = "accelerate_time";
    public static final String AK_GUIDE_DIALOG = "ak_guide_dialog";
    public static final String BQ_GAME_CONFIG = "bq_game_config";
    public static final String CASUAL_CHANGE_TIMES = "casual_change_times";
    /**
     * Matches the slot string used by CasualGameRenderAdController, although that controller
     * passes "LAUNCH_RENDER_AD".
     */
    public static final String CASUAL_GAME_RENDER_AD = "casual_game_render_ad";
    public static final String CASUAL_LOADING_AD = "casual_loading_ad";
    public static final String CASUAL_SPLASH_AD = "casual_splash_ad";
    public static final String CASUAL_VIDEO_AD = "casual_video_ad";
    public static final String CLOUD_GAME_HOT_RENDER_AD = "cloud_game_hot_render_ad";
    public static final String CLOUD_GAME_RECOM_RENDER_AD = "cloud_game_recom_render_ad";
    public static final String CLOUD_GAME_TIMEOUT = "cloud_game_timeout";
    public static final String COUNTDOWN = "countdown";
    /**
     * Its name is the string EveryDayAdController resolves its rewarded slot with.
     */
    public static final String EVERY_DAY_EXCITATION_AD = "every_day_excitation_ad";
    /**
     * Its name is the config that EveryDayAdController's class comment names as the source of the
     * task totals and the trial duration.
     */
    public static final String EVERY_DAY_TASK = "every_day_task";
    /**
     * Its name is the string ExitDialogAdController resolves its slot with.
     */
    public static final String EXIT_GAME_DIALOG_AD = "exit_game_dialog_ad";
    public static final String GAME_AD_CLICK = "game_ad_click";
    public static final String GAME_TAB_AB_TEST = "game_tab_ab_test";
    public static final String GUIDE_NOTIFY = "guide_notify";
    public static final String HOT_SEARCH = "hot_search";
    public static final String ID_SWITCH = "id_switch";
    public static final String INVITE = "invite";
    public static final String IP_SOCKET_AB_TEST = "ip_socket_ab_test";
    public static final String LAUNCH_AB_TEST = "launch_ab_test";
    public static final String LAUNCH_AD = "launch_ad";
    /**
     * Its name is the string CasualGameRenderAdController resolves with.
     */
    public static final String LAUNCH_RENDER_AD = "launch_render_ad";
    public static final String NEW_WEAL_EXCITATION_AD = "new_weal_excitation_ad";
    public static final String NOTIFICATION_AB_TEST = "notification_ab_test";
    public static final String QUEUE_PAGE_EXCITATION_AD = "queue_page_excitation_ad";
    public static final String QUEUE_PAGE_PATCH_AD = "queue_page_patch_ad";
    public static final String RATE_DIALOG = "rate_dialog";
    public static final String RECORDER_NO_PERMISSION_AD = "recorder_no_permission_ad";
    public static final String RECORDER_VIDEO_LIST_AD = "recorder_video_list_ad";
    public static final String SHARE_GUIDE = "share_guide";
    public static final String SPLASH_AD = "splash_ad";
    public static final String SPLASH_TIME = "splash_time";
    public static final String VERSION_UPDATE = "version_update";
    public static final String VIDEO_DURATION = "video_duration";
    public static final String VIDEO_PUBLISH = "video_publish";
    /**
     * Its name is the string FindVideoAdController resolves with.
     */
    public static final String VIDEO_STREAM_AD = "video_stream_ad";
    /**
     * Its name is the string FindVideoRenderAdController resolves with.
     */
    public static final String VIDEO_STREAM_RENDER_AD = "video_stream_render_ad";
    public static final String WALLPAPER_ABTEST = "wallpaper_abtest";
    public static final String WALLPAPER_DIALOG_ABTEST = "wallpaper_dialog_abtest";
}
