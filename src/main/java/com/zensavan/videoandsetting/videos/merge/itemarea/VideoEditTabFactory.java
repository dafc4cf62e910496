/*
 * Builds the fixed menu entries for the editing tabs. Each entry is a map from the KEY_* strings
 * to an ID_* constant, a drawable or mipmap resource id, a string resource id and boolean flags.
 * Each getter allocates a new list and new maps on every call, so callers may change them without
 * affecting later calls. The video, publish, image and intro menus differ only in which tools they
 * list and, for publish, which icons they use.
 */
package com.zensavan.videoandsetting.videos.merge.itemarea;

import com.zensavan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoEditTabFactory {

    /**
     * Map keys read by consumers; KEY_NEW_FUNC_ID is not set by any getter here.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_ICON = "icon";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MARK_VISIBLE = "mark";
    public static final String KEY_FUNC_ENABLE = "new_func_enable";
    public static final String KEY_NEW_FUNC_ID = "new_func_id";

    /**
     * Tool ids stored under KEY_ID; each value is distinct, so consumers can switch on them.
     */
    public static final int ID_TRIM = 1000;
    public static final int ID_REMOVE_MIDDLE = 1001;
    public static final int ID_ADD_MUSIC = 1002;
    public static final int ID_ADD_CAPTION = 1003;
    public static final int ID_CANVAS_AND_BACKGROUND = 1004;
    public static final int ID_CROP = 1005;
    public static final int ID_ROTATE = 1006;
    public static final int ID_SPEED = 1007;
    public static final int ID_INTRO_OUTRO = 1008;
    public static final int ID_ADD_PICTURE = 1009;
    public static final int ID_IMAGE_DURATION = 1010;
    public static final int ID_SPLIT = 1011;
    public static final int ID_MOSAIC = 1012;
    public static final int ID_FRAME = 1013;
    public static final int ID_FILTER = 1014;
    public static final int ID_REVERSE = 1015;

    public enum NewFuncId {
        CANVAS_AND_BACKGROUND_V215,  //画布和背景
        VIDEO_FRAME_V215,  //视频边框
        VIDEO_FILTER_V215,  //滤镜
    }

    /**
     * Video clip menu, in order: trim, speed, add music.
     */
    public static List<Map<String, Object>> getVideoFunctionData() {
        List<Map<String, Object>> menus = new ArrayList<>();

        // Values are autoboxed: ids and resource ids become Integer and flags become Boolean, so
        // readers must cast from Object.
        Map<String, Object> map = new HashMap<>(3);
        map.put(KEY_ID, ID_TRIM);
        map.put(KEY_ICON, R.drawable.durec_edit_video_trim_selector);
        map.put(KEY_TITLE, R.string.durec_common_trim);
        map.put(KEY_MARK_VISIBLE, false);
        map.put(KEY_FUNC_ENABLE, true);
        menus.add(map);

        // The speed entry has no KEY_MARK_VISIBLE, so get on that key returns null instead of
        // false.
        map = new HashMap<>(3);
        map.put(KEY_ID, ID_SPEED);
        map.put(KEY_ICON, R.drawable.durec_edit_video_speed_selector);
        map.put(KEY_TITLE, R.string.durec_edit_speed);
        map.put(KEY_FUNC_ENABLE, true);
        menus.add(map);

        map = new HashMap<>(3);
        map.put(KEY_ID, ID_ADD_MUSIC);
        map.put(KEY_ICON, R.drawable.durec_edit_video_add_music_selector);
        map.put(KEY_TITLE, R.string.durec_add_music);
        map.put(KEY_MARK_VISIBLE, false);
        map.put(KEY_FUNC_ENABLE, true);
        menus.add(map);

        return menus;
    }

    /**
     * Same three ids, titles and order as getVideoFunctionData, but with mipmap icons instead of
     * selector drawables.
     */
    public static List<Map<String, Object>> getPublishEditFuction() {
        List<Map<String, Object>> menus = new ArrayList<>();

        Map<String, Object> map = new HashMap<>(3);
        map.put(KEY_ID, ID_TRIM);
        map.put(KEY_ICON, R.mipmap.durec_trim_icon_white);
        map.put(KEY_TITLE, R.string.durec_common_trim);
        map.put(KEY_MARK_VISIBLE, false);
        map.put(KEY_FUNC_ENABLE, true);
        menus.add(map);

        map = new HashMap<>(3);
        map.put(KEY_ID, ID_SPEED);
        map.put(KEY_ICON, R.mipmap.durec_speed_icon_white);
        map.put(KEY_TITLE, R.string.durec_edit_speed);
        map.put(KEY_FUNC_ENABLE, true);
        menus.add(map);

        map = new HashMap<>(3);
        map.put(KEY_ID, ID_ADD_MUSIC);
        map.put(KEY_ICON, R.mipmap.durec_music_icon_white);
        map.put(KEY_TITLE, R.string.durec_add_music);
        map.put(KEY_MARK_VISIBLE, false);
        map.put(KEY_FUNC_ENABLE, true);
        menus.add(map);

        return menus;
    }

    /**
     * Image clip menu: duration, crop, add music. Crop, like speed in the video menus, lacks
     * KEY_MARK_VISIBLE.
     */
    public static List<Map<String, Object>> getImageFunctionData() {
        List<Map<String, Object>> menus = new ArrayList<>();

        Map<String, Object> map = new HashMap<>(1);
        map.put(KEY_ID, ID_IMAGE_DURATION);
        map.put(KEY_ICON, R.drawable.durec_edit_media_duration_selector);
        map.put(KEY_TITLE, R.string.durec_common_duration);
        map.put(KEY_MARK_VISIBLE, false);
        map.put(KEY_FUNC_ENABLE, true);
        menus.add(map);

        map = new HashMap<>(3);
        map.put(KEY_ID, ID_CROP);
        map.put(KEY_ICON, R.drawable.durec_edit_video_crop_selector);
        map.put(KEY_TITLE, R.string.durec_common_crop);
        map.put(KEY_FUNC_ENABLE, true);
        menus.add(map);

        map = new HashMap<>(3);
        map.put(KEY_ID, ID_ADD_MUSIC);
        map.put(KEY_ICON, R.drawable.durec_edit_video_add_music_selector);
        map.put(KEY_TITLE, R.string.durec_add_music);
        map.put(KEY_MARK_VISIBLE, false);
        map.put(KEY_FUNC_ENABLE, true);
        menus.add(map);

        return menus;
    }

    /**
     * Intro menu: only duration and add music, both with the mark off and enabled.
     */
    public static List<Map<String, Object>> getIntroFunctionData() {
        List<Map<String, Object>> menus = new ArrayList<>();
        Map<String, Object> map = new HashMap<>(5);
        map.put(KEY_ID, ID_IMAGE_DURATION);
        map.put(KEY_ICON, R.drawable.durec_edit_media_duration_selector);
        map.put(KEY_TITLE, R.string.durec_common_duration);
        map.put(KEY_MARK_VISIBLE, false);
        map.put(KEY_FUNC_ENABLE, true);
        menus.add(map);

        map = new HashMap<>(5);
        map.put(KEY_ID, ID_ADD_MUSIC);
        map.put(KEY_ICON, R.drawable.durec_edit_video_add_music_selector);
        map.put(KEY_TITLE, R.string.durec_add_music);
        map.put(KEY_MARK_VISIBLE, false);
        map.put(KEY_FUNC_ENABLE, true);
        menus.add(map);
        return menus;
    }

}
