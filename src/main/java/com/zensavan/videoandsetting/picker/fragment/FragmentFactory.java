/*
 * Picks a picker fragment, or its tag, from an int data type. Video gets the video picker; any
 * other value gets the image picker. newInstance and getTag use the same test, so a fragment's tag
 * always matches its class.
 */
package com.zensavan.videoandsetting.picker.fragment;

import android.os.Bundle;

import com.zensavan.videoandsetting.picker.MediaPicker;

public class FragmentFactory {

    public static final String TAG_VIDEO = "video_fragment";
    public static final String TAG_AUDIO = "audio_fragment";
    public static final String TAG_IMAGE = "image_fragment";

    public static PickerFragment newInstance(Bundle bundle) {
        // A bundle without "DATA_TYPE" falls back to IMAGE and so opens the image picker.
        final int dataType = bundle.getInt("DATA_TYPE", MediaPicker.PickerDataType.IMAGE);

        PickerFragment fragment;

        // 0 is video; every other type opens the image picker
        if (dataType == MediaPicker.PickerDataType.VIDEO) {
            fragment = VideoPickerFragment.newInstance(bundle);
        } else {
            fragment = ImagePickerFragment.newInstance(bundle);
        }
        return fragment;
    }

    public static String getTag(int dataType) {
        String tag;

        if (dataType == MediaPicker.PickerDataType.VIDEO) {
            tag = TAG_VIDEO;
        } else {
            tag = TAG_IMAGE;
        }
        return tag;
    }
}
