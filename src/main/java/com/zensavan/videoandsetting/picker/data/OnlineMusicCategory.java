/*
 * Keeps a lazily built map from the ten online music category constants to their string resource
 * ids. The first call to getCategories fills the map, and later calls return the same map.
 */
package com.zensavan.videoandsetting.picker.data;

import com.zensavan.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 网络音乐类别
 */
public class OnlineMusicCategory {

    public static final int CATEGORY_ALL_MUSIC = 0;
    public static final int CATEGORY_SAD_MUSIC = 1;
    public static final int CATEGORY_HAPPY_MUSIC = 2;
    public static final int CATEGORY_ROMANTIC_MUSIC = 3;
    public static final int CATEGORY_DARK_MUSIC = 4;
    public static final int CATEGORY_CALM_MUSIC = 5;
    public static final int CATEGORY_POP_MUSIC = 6;
    public static final int CATEGORY_ROCK_MUSIC = 7;
    public static final int CATEGORY_JAZZ_MUSIC = 8;
    public static final int CATEGORY_ELECTRONIC_MUSIC = 9;

    /**
     * Null until getCategories first runs; because the field is public and non-final, reading it
     * directly before then gives null.
     */
    public static Map<Integer, Integer> sOnlineMusicCategory;

    private static void init() {
        sOnlineMusicCategory = new HashMap<>();
        sOnlineMusicCategory.put(CATEGORY_ALL_MUSIC, R.string.durec_all_music);
        sOnlineMusicCategory.put(CATEGORY_SAD_MUSIC, R.string.durec_music_type_sad);
        sOnlineMusicCategory.put(CATEGORY_HAPPY_MUSIC, R.string.durec_music_type_happy);
        sOnlineMusicCategory.put(CATEGORY_ROMANTIC_MUSIC, R.string.durec_music_type_romantic);
        sOnlineMusicCategory.put(CATEGORY_DARK_MUSIC, R.string.durec_music_type_dark);
        sOnlineMusicCategory.put(CATEGORY_CALM_MUSIC, R.string.durec_music_type_calm);
        sOnlineMusicCategory.put(CATEGORY_POP_MUSIC, R.string.durec_music_type_pop);
        sOnlineMusicCategory.put(CATEGORY_ROCK_MUSIC, R.string.durec_music_type_rock);
        sOnlineMusicCategory.put(CATEGORY_JAZZ_MUSIC, R.string.durec_music_type_jazz);
        sOnlineMusicCategory.put(CATEGORY_ELECTRONIC_MUSIC, R.string.durec_music_type_electronic);
    }

    public static Map<Integer, Integer> getCategories() {
        if (sOnlineMusicCategory == null) {
            init();
        }
        return sOnlineMusicCategory;
    }

    /**
     * category must be one of the constants 0 to 9. Any other value gets null from the map, and
     * unboxing that null to int throws NullPointerException.
     */
    public static int getCategoryResId(int category) {
        return getCategories().get(category);
    }
}
