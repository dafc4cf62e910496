/*
 * Image picker screen. onInitData loads the photo directories into the shared mDirectories list
 * and shows directory 0, or shows an empty view when nothing comes back. The camera tile starts a
 * capture through ImageCaptureManager with request code 1. onActivityResult puts the new photo at
 * the front of directory 0 and makes it that directory's cover. The capture manager's state is
 * saved and restored together with the fragment's instance state.
 */
package com.zensavan.videoandsetting.picker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zensavan.R;
import com.zensavan.util.RecorderLog;
import com.zensavan.videoandsetting.picker.adapter.MediaPickerAdapter;
import com.zensavan.videoandsetting.picker.data.ImageInfo;
import com.zensavan.videoandsetting.picker.entity.MediaDirectory;
import com.zensavan.videoandsetting.picker.entity.MediaItem;
import com.zensavan.videoandsetting.picker.entity.Priority;
import com.zensavan.videoandsetting.picker.utils.ImageCaptureManager;
import com.zensavan.videoandsetting.picker.utils.MediaStoreHelper;

import java.io.IOException;
import java.util.List;

public class ImagePickerFragment extends GridPickerFragment<ImageInfo> implements View.OnClickListener, PickerFragment.OnRefreshListListener {

    private ImageCaptureManager mCaptureManager;

    public static ImagePickerFragment newInstance(Bundle args) {
        ImagePickerFragment fragment = new ImagePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because the camera click handler below and onActivityResult both use this
        // manager.
        mCaptureManager = new ImageCaptureManager(getContext());

        mAdapter.setOnCameraClickListener(new MediaPickerAdapter.OnCameraClickListener() {
            @Override
            public void onCameraClick() {
                try {
                    // Throws IOException when the photo file cannot be created; the error is then
                    // logged and no camera activity starts.
                    Intent cameraIntent = mCaptureManager.dispatchTakePictureIntent();
                    // request code 1: camera capture
                    startActivityForResult(cameraIntent, 1);
                } catch (IOException e) {
                    RecorderLog.logErrorThrowable("ImagePickerFragment", "Unable to create photo file for camera capture", e);
                }
            }
        });

    }

    @Override
    public void onInitData() {
        // SHOW_GIF是一个可选项目
        boolean showGif = getArguments().getBoolean("SHOW_GIF");
        // When the fragment is detached, nothing loads, the empty view is not touched and
        // mUpdateClickListener is not called.
        if(getActivity() != null) {
            MediaStoreHelper.getAllPhotoDirs(getActivity(), showGif, new MediaStoreHelper.MediaResultCallback<MediaItem>() {
                @Override
                public void onResultCallback(List<MediaDirectory<MediaItem>> dirs) {
                    if (dirs != null && dirs.size() > 0) {
                        toggleEmptyView(false);
                        // 当条件满足时, 要尽量减少内存的耗费, 所以不再申明新的内存.改为对旧内存进行重复利用
                        mDirectories.clear();
                        mDirectories.addAll(dirs);

                        // 选中第0项
                        mAdapter.setCurrentDirectoryIndex(0);

                        // Passes the items of directory 0, matching the index just given to the
                        // adapter.
                        updateSelectedList(dirs.get(0).getMediaItems());
                        mAdapter.notifyDataSetChanged();

                        // Optional listener; it receives the loaded list here and null in the
                        // empty branch.
                        if (mUpdateClickListener != null) {
                            mUpdateClickListener.onUpdate(dirs);
                        }
                    } else {
                        // Runs for both a null and an empty result.
                        setEmptyViewRes(R.drawable.durec_no_screenshots, R.string.durec_no_available_img);
                        toggleEmptyView(true);
                        if (mUpdateClickListener != null) {
                            mUpdateClickListener.onUpdate(null);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK is handled; a cancelled capture changes nothing.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
            mCaptureManager.galleryAddPic();

            // If no directories have loaded yet, the captured photo is not added to the list here.
            if (mDirectories.size() > 0) {
                String path = mCaptureManager.getCurrentPhotoPath();
                // The item id is the path's hashCode, so two paths with equal hashes get the same
                // id. Priority is PRIORITY_CAMERA (4), and the date comes from the capture
                // manager.
                MediaItem imageItem = new MediaItem(path.hashCode(), path, Priority.PRIORITY_CAMERA,
                        mCaptureManager.getDateAdded(), MediaItem.MediaType.IMAGE);
                // Unchecked cast; directory 0 is the one onInitData selects in the adapter.
                MediaDirectory<MediaItem> directory = (MediaDirectory<MediaItem>) mDirectories.get(0);
                // Inserted at position 0 so the newest photo shows first, and it also becomes the
                // cover.
                directory.getMediaItems().add(0, imageItem);
                directory.setCoverPath(path);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The manager's state goes into the same bundle that super.onSaveInstanceState fills.
        mCaptureManager.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // savedInstanceState is null when nothing was saved, and it is passed to the manager as
        // is.
        mCaptureManager.onRestoreInstanceState(savedInstanceState);
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onRefresh(int dirIndex, MediaDirectory dir) {
        // Only the index is used to switch the adapter's current directory, followed by a full
        // redraw.
        mAdapter.setCurrentDirectoryIndex(dirIndex);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public String getFragmentAlias() {
        return "图片选择页面Fragment";
    }
}
