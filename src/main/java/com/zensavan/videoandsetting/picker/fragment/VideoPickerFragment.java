/*
 * Shows the device's MP4 videos in the grid picker, grouped by directory. onInitData asks
 * MediaStoreHelper for all MP4 directories. Its callback either replaces the inherited directory
 * list, selects directory 0, pushes that directory's items into the selected list and redraws, or
 * shows the no-video empty view when the result is null or empty. In both cases the update
 * listener, if one is set, receives the new directory list or null. onRefresh later switches the
 * adapter to the directory index it is given.
 */
package com.zensavan.videoandsetting.picker.fragment;

import android.os.Bundle;

import com.zensavan.R;
import com.zensavan.videoandsetting.picker.data.VideoInfo;
import com.zensavan.videoandsetting.picker.entity.MediaDirectory;
import com.zensavan.videoandsetting.picker.entity.MediaItem;
import com.zensavan.videoandsetting.picker.utils.MediaStoreHelper;

import java.util.List;

/**
 * 视频选择页面
 */
public class VideoPickerFragment extends GridPickerFragment implements PickerFragment.OnRefreshListListener{

    /**
     * Arguments are attached before the fragment is shown, so they are kept when the system
     * recreates the fragment.
     */
    public static VideoPickerFragment newInstance(Bundle params) {
        VideoPickerFragment fragment = new VideoPickerFragment();
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onInitData() {
        // MediaStoreHelper needs the hosting activity for its permission check and loader manager,
        // so with no activity nothing is loaded and the view is left unchanged.
        if (getActivity() == null) {
            return;
        }
        MediaStoreHelper.getAllMP4Videos(getActivity(), new MediaStoreHelper.MediaResultCallback<VideoInfo>() {
            @Override
            public void onResultCallback(List<MediaDirectory<VideoInfo>> directories) {
                // A null list arrives when the storage permission is missing, so it takes the same
                // empty-view branch as an empty scan.
                if (directories != null && directories.size() > 0) {
                    toggleEmptyView(false);
                    mDirectories.clear();
                    mDirectories.addAll(directories);
                    // Directory 0 is shown first, and the adapter is told before
                    // notifyDataSetChanged so that the redraw uses it.
                    mAdapter.setCurrentDirectoryIndex(0);
                    // Generic lists are invariant, so the directory's item list is cast through
                    // raw List to pass it as List<MediaItem>.
                    updateSelectedList((List<MediaItem>) (List) directories.get(0).getMediaItems());
                    mAdapter.notifyDataSetChanged();
                    if (mUpdateClickListener != null) {
                        mUpdateClickListener.onUpdate(mDirectories);
                    }
                } else {
                    setEmptyViewRes(R.drawable.durec_no_video_icon, R.string.durec_no_available_video);
                    toggleEmptyView(true);
                    if (mUpdateClickListener != null) {
                        mUpdateClickListener.onUpdate(null);
                    }
                }
            }
        });
    }

    @Override
    public void onRefresh(int selectedDir, MediaDirectory dir) {
        // Only the index is switched; the directory object passed in is not used here.
        mAdapter.setCurrentDirectoryIndex(selectedDir);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public String getFragmentAlias() {
        return "视频选择页面Fragment";
    }
}
