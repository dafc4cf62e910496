/*
 * Builds the rows of the recording-settings screen and reads and writes the values those rows
 * show, with MediaRecordParams as the store for most of them. populateSettingItems asks the two
 * section builders for their items, puts a header before each section that is not empty, and then
 * indexes every builder by its itemType. Clicking or toggling a row only forwards that row's id,
 * and the checked value for switches, to the SelectionListener. The options/select/current-label
 * helpers for resolution, bitrate, frame rate and countdown are meant to be used in pairs: a
 * select index refers to the same list that the matching options array was built from.
 */
package com.zensavan.setting;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import androidx.core.util.Pair;

import com.zensavan.Analytics;
import com.zensavan.R;
import com.zensavan.builder.ItemBuilder;
import com.zensavan.builder.SelectionListener;
import com.zensavan.config.DurecConfig;
import com.zensavan.config.WatermarkHelper;
import com.zensavan.media.MediaRecordParams;
import com.zensavan.permission.SystemUiCrashChecker;
import com.zensavan.ui.DuSwitchButton;
import com.zensavan.util.AppContextHolder;
import com.zensavan.util.PermissionPrefs;
import com.pelvalix.recorder.media.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class SettingItemFactory {
    public static void setAudioRecordEnabled(boolean isChecked) {
        MediaRecordParams.getInstance(AppContextHolder.getAppContext()).setShowTouches(isChecked);
    }

    /**
     * Appends the two sections to targetList in a fixed order, video first and then control, and
     * fills targetIds so that items can be found by itemType.
     */
    public static void populateSettingItems(Context ctx, List<ItemBuilder> targetList, SparseArray<ItemBuilder> targetIds, SelectionListener listener) {
        Context appCtx = ctx.getApplicationContext();
        List<ItemBuilder> videoItems = buildVideoSettingItems(appCtx, listener);
        // A header is added only when its section has at least one item, so a section never
        // appears as a header with nothing under it.
        if (videoItems.size() > 0) {
            targetList.add(ItemBuilder.newItemBuilder(R.id.setting_item_videosettings).setText(appCtx.getString(R.string.durec_video_settings)));
            targetList.addAll(videoItems);
        }
        List<ItemBuilder> controlItems = buildControlSettingItems(appCtx, listener);
        if (controlItems.size() > 0) {
            targetList.add(ItemBuilder.newItemBuilder(R.id.setting_item_controlsettings).setText(appCtx.getString(R.string.durec_control_settings)));
            targetList.addAll(controlItems);
        }
        // The loop covers the whole targetList, including entries that were in it before this
        // call. If two builders share an itemType, the later one replaces the earlier one in the
        // map.
        for (ItemBuilder item : targetList) {
            targetIds.put(item.itemType, item);
        }
    }

    /**
     * The order of the adds here is the order in which the rows appear. Each hint string is
     * computed once, when the row is built, so it shows the stored value at that moment.
     */
    private static List<ItemBuilder> buildVideoSettingItems(Context context, SelectionListener listener) {
        List<ItemBuilder> items = new ArrayList<>();
        
        items.add(ItemBuilder.createSwitchItem(R.id.setting_item_resolution)
            .setResId(R.drawable.durec_settings_resolution_selector)
            .setSwitchText(context.getString(R.string.durec_setting_resolution))
            .setHint(getCurrentResolutionLabel())
            .setClickListener(v -> onResolutionClick(listener, v)));

        items.add(ItemBuilder.createSwitchItem(R.id.setting_item_bitrate)
            .setResId(R.drawable.durec_settings_bitrate_selector)
            .setSwitchText(context.getString(R.string.durec_setting_bitrate))
            .setSummary(context.getString(R.string.durec_setting_item_bitrate_subtitle))
            .setHint(getCurrentBitrateLabel(context))
            .setClickListener(v -> onBitrateClick(listener, v)));

        items.add(ItemBuilder.createSwitchItem(R.id.setting_item_framerate)
            .setResId(R.drawable.durec_settings_framerate_selector)
            .setSwitchText(context.getString(R.string.durec_setting_framerate))
            .setSummary(context.getString(R.string.durec_setting_item_framerate_subtitle))
            .setHint(getCurrentFramerateLabel(context))
            .setClickListener(v -> onFramerateClick(listener, v)));

        items.add(ItemBuilder.createSwitchItem(R.id.setting_item_record_orientation)
            .setResId(R.drawable.durec_settings_record_video_orientation_selector)
            .setSwitchText(context.getString(R.string.durec_video_orientation))
            .setHint(getOrientationLabel(context))
            .setClickListener(v -> onOrientationClick(listener, v)));

        // The initial checked state comes from the stored audio flag. A toggle only reports the
        // new value through onAudioToggle and does not write it back here.
        items.add(ItemBuilder.createSwitchItem(R.id.setting_item_audioon)
            .setResId(R.drawable.durec_settings_mic_selector)
            .setEnabled(true)
            .setChecked(isAudioRecordEnabled())
            .setSwitchText(context.getString(R.string.durec_setting_record_audio))
            .setSummary(context.getString(R.string.durec_internal_audio_recording_not_allow))
            .setCheckedListener((sw, val) -> onAudioToggle(listener, sw, val)));

        items.add(ItemBuilder.createSwitchItem(R.id.setting_item_videolocation)
            .setResId(R.drawable.durec_settings_location_selector)
            .setSwitchText(context.getString(R.string.durec_setting_video_location))
            .setSummary(context.getString(R.string.settings_video_path))
            .setClickListener(v -> onVideoLocationClick(listener, v)));

        // This row is added only while the system UI check reports true, so the video section has
        // six or seven rows depending on it.
        if (SystemUiCrashChecker.isSystemUiAlertEnabled(context)) {
            items.add(ItemBuilder.createSwitchItem(R.id.setting_item_sysuicrash)
                .setResId(R.drawable.durec_settings_repair_system_ui_crash_selector)
                .setSwitchText(context.getString(R.string.durec_repair_system_ui_crash))
                .setSummary(context.getString(R.string.durec_allow_repair_system_ui_crash_prompt))
                .setBold(true)
                .setClickListener(v -> onSysUiCrashClick(listener, v)));
        }
        return items;
    }

    /* 分辨率点击 */
    private static void onResolutionClick(SelectionListener listener, View v) {
        listener.onSelected(R.id.setting_item_resolution);
    }

    /* 比特率点击 */
    private static void onBitrateClick(SelectionListener listener, View v) {
        listener.onSelected(R.id.setting_item_bitrate);
    }

    /* 帧率点击 */
    private static void onFramerateClick(SelectionListener listener, View v) {
        listener.onSelected(R.id.setting_item_framerate);
    }

    /* 方向点击 */
    private static void onOrientationClick(SelectionListener listener, View v) {
        listener.onSelected(R.id.setting_item_record_orientation);
    }

    /* 音频开关 */
    private static void onAudioToggle(SelectionListener listener, DuSwitchButton sw, boolean val) {
        // Passes the switch's new state to the listener with the row id. Saving the value is left
        // to the listener, for example through setAudioSourceInternal.
        listener.onCheckedChanged(R.id.setting_item_audioon, val);
    }

    /* 位置点击 */
    private static void onVideoLocationClick(SelectionListener listener, View v) {
        listener.onSelected(R.id.setting_item_videolocation);
    }

    /* 崩溃修复点击 */
    private static void onSysUiCrashClick(SelectionListener listener, View v) {
        listener.onSelected(R.id.setting_item_sysuicrash);
    }

    /**
     * Both control rows are always added, so the control header always appears.
     */
    private static List<ItemBuilder> buildControlSettingItems(Context context, SelectionListener listener) {
        List<ItemBuilder> items = new ArrayList<>();
        
        // The switch shows the inverse of isSfwwrEnabled(): it is checked when that flag is false.
        items.add(ItemBuilder.createSwitchItem(R.id.setting_item_hidefloatwhenrec)
            .setResId(R.drawable.durec_settings_record_selector)
            .setEnabled(true)
            .setChecked(!DurecConfig.getInstance(context).isSfwwrEnabled())
            .setSwitchText(context.getString(R.string.durec_setting_record_float_switch))
            .setSummary(context.getString(R.string.durec_setting_item_record_float_subtitle))
            .setCheckedListener((sw, val) -> onHideFloatToggle(listener, sw, val)));

        items.add(ItemBuilder.createSwitchItem(R.id.setting_item_countdown)
            .setResId(R.drawable.durec_settings_countdown_selector)
            .setSwitchText(context.getString(R.string.durec_setting_countdown))
            .setSummary(context.getString(R.string.durec_setting_item_countdown_subtitle))
            .setHint(getCurrentCountdownLabel(context))
            .setClickListener(v -> onCountdownClick(listener, v)));
        return items;
    }

    /* 悬浮在录屏时隐藏 */
    private static void onHideFloatToggle(SelectionListener listener, DuSwitchButton sw, boolean val) {
        listener.onCheckedChanged(R.id.setting_item_hidefloatwhenrec, val);
    }

    /* 倒计时 */
    private static void onCountdownClick(SelectionListener listener, View v) {
        listener.onSelected(R.id.setting_item_countdown);
    }

    /* 构建悬浮窗权限项 */
    static ItemBuilder buildWindowPermissionItem(Context context, final SelectionListener listener) {
        // Whether the button is enabled follows the stored "show window permission tip"
        // preference, which onWindowPermissionClick turns off.
        return ItemBuilder.createButtonItem(R.id.setting_item_window_permission)
                .setButtonText(context.getString(R.string.durec_setting_card_window_permission_title))
                .setResId(R.drawable.image_setting_notice_icon)
                .setEnabled(PermissionPrefs.getInstance(context).shouldShowWindowPermissionTip())
                .setClickListener(v -> onWindowPermissionClick(context, listener, v));
    }

    private static void onWindowPermissionClick(Context context, final SelectionListener listener, View v) {
        // The tip preference is cleared before the listener runs, so a row built after this click
        // starts out disabled. The analytics event is logged last, after the listener returns.
        PermissionPrefs.getInstance(context).setShowWindowPermissionTip(false);
        listener.onSelected(R.id.setting_item_window_permission);
        Analytics.getInstance().logEvent("flow_window_perssion_gudie_click");
    }

    /* 构建通知权限项 */
    static ItemBuilder buildNotifyPermissionItem(Context context, final SelectionListener listener) {
        return ItemBuilder.createButtonItem(R.id.setting_item_notify_permission)
                .setButtonText(context.getString(R.string.durec_setting_card_notify_permission_title, context.getString(R.string.app_name)))
                .setResId(R.drawable.durec_settings_notify_permission_icon)
                .setEnabled(PermissionPrefs.getInstance(context).shouldShowNotifyPermissionTip())
                .setClickListener(v -> onNotifyPermissionClick(context, listener, v));
    }

    private static void onNotifyPermissionClick(Context context, final SelectionListener listener, View v) {
        // Does the same as the window-permission click, clearing the tip flag and then notifying
        // the listener, but logs no analytics event.
        PermissionPrefs.getInstance(context).setShowNotifyPermissionTip(false);
        listener.onSelected(R.id.setting_item_notify_permission);
    }

    // 视频分辨率 列表
    static String[] getResolutionOptions() {
        // Each label is built from the pair's second value. For example, a pair (1280, 720) gives
        // "720p". Labels keep the order of getResolutionList so that selectResolution can use the
        // same index.
        List<Pair<Integer, Integer>> rtp = MediaRecordParams.getResolutionList();
        Pair<Integer, Integer>[] pairArray = new Pair[rtp.size()];
        rtp.toArray(pairArray);
        String[] result = new String[pairArray.length];

        for (int i = 0; i < pairArray.length; i++) {
            result[i] = pairArray[i].second + "p";
        }
        return result;
    }

    // 获取当前的视频 分辨率
    static String getCurrentResolutionLabel() {
        // Uses the stored resolution when one exists and otherwise falls back to getResolution().
        // If neither gives a pair with both values set, the label is empty.
        Pair selectRtv = MediaRecordParams.getInstance(AppContextHolder.getAppContext()).getStoredResolution();
        if (selectRtv == null) {
            selectRtv = MediaRecordParams.getInstance(AppContextHolder.getAppContext()).getResolution();
        }

        String rtstr = "";
        if (selectRtv != null && selectRtv.first != null && selectRtv.second != null) {
            // Uses the smaller of the two sides, so (1920, 1080) and (1080, 1920) both give
            // "1080p".
            rtstr = Math.min((int) selectRtv.first, (int) selectRtv.second) + "p";
        }

        return rtstr;
    }

    // 视频分辨率 选择
    static void selectResolution(int index) {

        // The index is a position in getResolutionList(), which is the list getResolutionOptions
        // uses. An index outside that list makes List.get throw.
        List<Pair<Integer, Integer>> pairList = MediaRecordParams.getResolutionList();
        MediaRecordParams.getInstance(AppContextHolder.getAppContext()).setVideoResolution(pairList.get(index));
        MediaRecordParams.getInstance(AppContextHolder.getAppContext()).setVideoResolution(pairList.get(index));
    }

    // 视频比特率
    static String[] getBitrateOptions(Context ctx) {
        // Formats each entry of getBitrateList() in list order, so a position in the returned
        // array matches the index selectBitrate expects.
        List<Integer> bitrateList = MediaRecordParams.getBitrateList();
        String[] bitrateArr = new String[bitrateList.size()];

        for (int i = 0; i < bitrateArr.length; i++) {
            bitrateArr[i] = formatBitrate(ctx, bitrateList.get(i));
        }
        return bitrateArr;
    }

    // 视频 比特率 选择
    static void selectBitrate(int index) {
        // Stores the bitrate found at the same index in getBitrateList(). An index out of range
        // makes List.get throw.
        List<Integer> bitrateList = MediaRecordParams.getBitrateList();
        MediaRecordParams.getInstance(AppContextHolder.getAppContext()).setVideoBitrate((int) bitrateList.get(index));
    }

    // 获取当前的比特率
    static String getCurrentBitrateLabel(Context ctx) {
        // Shows the stored bitrate in the same format as the option labels, so a stored 0 shows as
        // the auto-recommend text.
        int currentBitrate = MediaRecordParams.getInstance(AppContextHolder.getAppContext()).getStoredBitrate();
        return formatBitrate(ctx, currentBitrate);
    }

    // 转字符串格式
    private static String formatBitrate(Context context, int bitrate) {
        String str = "";
        // A value of 0 is shown as the localized auto-recommend label instead of a number.
        if (bitrate == 0) {
            str = context.getString(R.string.durec_auto_recommend);
        } else {
            // Whole megabit values are printed with integer division, for example 8000000 becomes
            // "8 Mbps".
            if (bitrate % 1000000 == 0) {
                str = bitrate / 1000000 + " Mbps";
            } else {
                // Other values are divided as a float, for example 2500000 becomes "2.5 Mbps".
                float bitrateInMbps = (float) bitrate / 1000000.0F;
                str = bitrateInMbps + " Mbps";
            }
        }
        return str;
    }

    // 视频 帧率
    static String[] getFramerateOptions(Context ctx) {
        // Formats each entry of getFrameRateList() in list order, so array positions match the
        // index selectFramerate expects.
        List<Integer> frameRateList = MediaRecordParams.getFrameRateList();
        String[] frameRateArr = new String[frameRateList.size()];

        for (int i = 0; i < frameRateArr.length; i++) {
            frameRateArr[i] = formatFramerate(ctx, frameRateList.get(i));
        }
        return frameRateArr;
    }

    // 视频录制界面选择帧率时 当前帧率
    static String getCurrentFramerateLabel(Context ctx) {
        int currentFrameRate = MediaRecordParams.getInstance(AppContextHolder.getAppContext()).getStoredFrameRate();
        return formatFramerate(ctx, currentFrameRate);
    }

    // 设置帧率
    static void selectFramerate(int index) {
        // Stores the frame rate found at the same index in getFrameRateList(). An index out of
        // range makes List.get throw.
        List<Integer> frames = MediaRecordParams.getFrameRateList();
        MediaRecordParams.getInstance(AppContextHolder.getAppContext()).setVideoFrameRate((int) frames.get(index));
    }

    // 转视频帧率 字符串
    private static String formatFramerate(Context context, int frameRate) {
        String framestr = "";
        // A value of 0 is shown as the auto-recommend label. Any other value is shown as, for
        // example, "30 FPS".
        if (frameRate == 0) {
            framestr = context.getString(R.string.durec_auto_recommend);
        } else {
            framestr = frameRate + " FPS";
        }
        return framestr;
    }

    // 倒计时
    private static int parseCountdown(Context context, String countdownStr) {
        // Reverses formatCountdown: "5s" gives 5. Null input, text that contains the first entry
        // of the countdown array, or text that still does not parse after the "s" is removed all
        // give 0.
        int mul = 0;
        if (countdownStr != null && !countdownStr.contains(context.getResources().getStringArray(R.array.durec_countdown)[0])) {
            try {
                // Every "s" is removed before parsing. A NumberFormatException is caught and
                // leaves the result at 0.
                mul = Integer.parseInt(countdownStr.replace("s", ""));
            } catch (NumberFormatException e) {
            }
        }

        Logger.log("settingdh", " countdown:" + mul);
        return mul;
    }

    // 倒计时字符串
    static String getCurrentCountdownLabel(Context ctx) {
        // Reads the stored countdown in seconds and turns it into the same text that the countdown
        // options use.
        int countDown = MediaRecordParams.getInstance(AppContextHolder.getAppContext()).getCountdown();
        return formatCountdown(ctx, countDown);
    }

    // 设置倒计时
    static void setCountdown(Context ctx, String countdownStr) {
        // Parses a displayed label such as "3s" into seconds and stores the number. A label that
        // does not parse stores 0.
        int seconds = parseCountdown(ctx, countdownStr);
        MediaRecordParams.getInstance(AppContextHolder.getAppContext()).setCountdown(seconds);
    }

    // 倒计时字符串呈现
    private static String formatCountdown(Context context, int countdown) {
        String str = "";
        if (countdown == 0) {
            // A countdown of 0 is shown as the first entry of the countdown string array. Any
            // other value is shown as, for example, "3s", which parseCountdown can read back.
            str = context.getResources().getStringArray(R.array.durec_countdown)[0];
        } else {
            str = countdown + "s";
        }
        return str;
    }

    static void setAudioSourceInternal(boolean enabled) {
        // Stores the audio flag that isAudioRecordEnabled reads, and so the initial checked state
        // of the audio switch when the rows are next built.
        MediaRecordParams.getInstance(AppContextHolder.getAppContext()).setAudioRecordEnabled(enabled);
    }

    // 是否采集音频
    static boolean isAudioRecordEnabled() {
        return MediaRecordParams.getInstance(AppContextHolder.getAppContext()).isAudioRecordEnabled();
    }

    // 水印显示
    static String getCommonWatermarkLabel(Context ctx) {
        // Chooses between the enabled and disabled watermark labels using WatermarkHelper's flag.
        return WatermarkHelper.isWatermarkEnabled() ? ctx.getString(R.string.durec_watermark_enabled) : ctx.getString(R.string.durec_watermark_disabled);
    }

    static String getFloatWatermarkLabel(Context ctx) {
        // Uses the same two labels as getCommonWatermarkLabel, but decides with DurecConfig's
        // isOssrEnabled() flag.
        return DurecConfig.getInstance(ctx).isOssrEnabled() ? ctx.getString(R.string.durec_watermark_enabled) : ctx.getString(R.string.durec_watermark_disabled);
    }

    // 横竖屏
    static String getOrientationLabel(Context ctx) {
        // Mode 102 maps to the landscape label and 103 to the portrait label. Every other value
        // shows the auto label.
        int orientation = MediaRecordParams.getInstance(AppContextHolder.getAppContext()).getOrientationMode();
        if (102 == orientation) {
            return ctx.getString(R.string.landscape);
        } else {
            return 103 == orientation ? ctx.getString(R.string.portrait) : ctx.getString(R.string.durec_auto);
        }
    }
}
