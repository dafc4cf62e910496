/*
 * Loads the device's MP4 videos and JPEG/PNG images through LoaderManager and hands the results to
 * a caller's ResultCallback. Each public method first checks storage permission. It then starts a
 * loader under a fixed id (0 for video, 1 for image), and its MediaLoaderCallbacks configures and
 * runs a VideoLoader or ImageLoader. When a load finishes, the callback parses the cursor, passes
 * the list on and destroys that loader id. The combined call starts both loaders and waits for
 * both results through shared flags. It then merges the two lists and sorts them newest first
 * before reporting once.
 */
package com.zensavan.videoandsetting.newpicker.data;

import android.Manifest;
import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zensavan.andpermission.AndPermission;
import com.zensavan.videoandsetting.newpicker.data.loader.ICursorLoader;
import com.zensavan.videoandsetting.newpicker.data.loader.ImageLoader;
import com.zensavan.videoandsetting.newpicker.data.loader.VideoLoader;

import java.util.ArrayList;
import java.util.Collections;

public class MediaPickerDateProvider {
    /**
     * Key that both loaders read in parseBundle; its int value is stored as each item's data type
     * (the callers here pass 0 for video, 1 for image and 2 for the combined list).
     */
    public static final String BUNDLE_TYPE = "bundle_type";

    public static void getAllVideoAndImage(FragmentActivity fragmentActivity, final ResultCallback resultCallback) {
        // Without the permission, no loader starts and the caller gets null instead of a list.
        if (!AndPermission.hasPermission(fragmentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            resultCallback.onResultCallback(null);
            return;
        }

        // One-element arrays let the two anonymous callbacks change state they share, since
        // captured locals must be effectively final. LoaderManager delivers both callbacks on the
        // main thread, so no locking is used.
        final boolean[] hasVideo = {false};
        final boolean[] hasImage = {false};
        final ArrayList<NewPickerInfo>[] arrayLists = new ArrayList[]{new ArrayList<>()};

        Bundle bundle = new Bundle();
        // The same bundle goes to both loaders, so every item in the merged list carries data type
        // 2, whether it is a video or an image.
        bundle.putInt(BUNDLE_TYPE, 2);
        LoaderManager.getInstance(fragmentActivity).
                initLoader(0, bundle, new MediaLoaderCallbacks(new VideoLoader(fragmentActivity), new MediaPickerDateProvider.ResultCallback() {
                    @Override
                    public void onResultCallback(ArrayList<NewPickerInfo> result) {
                        hasVideo[0] = true;
                        if (result != null) {
                            arrayLists[0].addAll(result);
                        }
                        // Only the callback that finishes second sees the other flag already set,
                        // so the merged list is sorted and delivered exactly once.
                        if (hasImage[0]) {
                            onAllVideoAndImageResult(arrayLists[0], resultCallback);
                        }
                        // Destroying id 0 stops further deliveries from this loader. It also makes
                        // a later initLoader with id 0 build a new loader instead of reusing this
                        // one and its cached cursor.
                        LoaderManager.getInstance(fragmentActivity).destroyLoader(0);
                    }
                }));

        LoaderManager.getInstance(fragmentActivity).
                initLoader(1, bundle, new MediaLoaderCallbacks(new ImageLoader(fragmentActivity), new MediaPickerDateProvider.ResultCallback() {
                    @Override
                    public void onResultCallback(ArrayList<NewPickerInfo> result) {
                        hasImage[0] = true;
                        if (result != null) {
                            arrayLists[0].addAll(result);
                        }
                        if (hasVideo[0]) {
                            onAllVideoAndImageResult(arrayLists[0], resultCallback);
                        }
                        LoaderManager.getInstance(fragmentActivity).destroyLoader(1);
                    }
                }));
    }

    private static void onAllVideoAndImageResult(ArrayList<NewPickerInfo> arrayList, ResultCallback resultCallback) {
        // Each loader sorts only its own rows by date_added, so the joined list needs a new sort.
        // The long difference is clamped to -1, 0 or 1 before the int cast so the sign can't wrap.
        // For example, o1=100 and o2=300 give diff 200, which clamps to 1, so o2 sorts first.
        Collections.sort(arrayList, (o1, o2) -> {
            long diff = o2.getCreateTime() - o1.getCreateTime();
            return (int) Math.max(Math.min(diff, 1), -1);
        });
        resultCallback.onResultCallback(arrayList);
    }

    public static void getAllVideo(FragmentActivity fragmentActivity, ResultCallback resultCallback) {
        if (!AndPermission.hasPermission(fragmentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            resultCallback.onResultCallback(null);
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_TYPE, 0);
        // Args are null here, so VideoLoader skips parseBundle and keeps its field default of 0 as
        // the data type.
        LoaderManager.getInstance(fragmentActivity).
                initLoader(0, null, new MediaLoaderCallbacks(new VideoLoader(fragmentActivity), result -> {
                    // The result is null when the cursor was null; otherwise it is a list that may
                    // be empty.
                    if (resultCallback != null) {
                        resultCallback.onResultCallback(result);
                    }
                    LoaderManager.getInstance(fragmentActivity).destroyLoader(0);
                }));


    }

    public static void getAllImage(FragmentActivity fragmentActivity, ResultCallback resultCallback) {
        if (!AndPermission.hasPermission(fragmentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            resultCallback.onResultCallback(null);
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_TYPE, 1);
        LoaderManager.getInstance(fragmentActivity).
                initLoader(1, bundle, new MediaLoaderCallbacks(new ImageLoader(fragmentActivity), result -> {
                    if (resultCallback != null) {
                        resultCallback.onResultCallback(result);
                    }
                    LoaderManager.getInstance(fragmentActivity).destroyLoader(1);
                }));


    }

    /**
     * Gets null when permission is missing or the cursor was null, and otherwise a list in the
     * loader's order (or newest first for the combined call).
     */
    public interface ResultCallback {
        void onResultCallback(ArrayList<NewPickerInfo> result);
    }

    /**
     * MIME strings that the loaders match exactly with "=?" in their selections; the audio entries
     * are prefixes rather than full types.
     */
    public interface MediaMimeType {
        String AUDIO_ALL = "audio/";
        String AUDIO_APPLICATION = "application/";

        String IMAGE_JPG = "image/jpg";
        String IMAGE_JPEG = "image/jpeg";
        String IMAGE_PNG = "image/png";
        String IMAGE_GIF = "image/gif";

        String VIDEO_MP4 = "video/mp4";
    }

    /**
     * Adapts an ICursorLoader to LoaderManager's callbacks. The same object supplies the query
     * settings, acts as the Loader and parses the rows.
     */
    private static class MediaLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        private ICursorLoader iCursorLoader;
        private ResultCallback resultCallback;

        public MediaLoaderCallbacks(ICursorLoader iCursorLoader, ResultCallback resultCallback) {
            this.iCursorLoader = iCursorLoader;
            this.resultCallback = resultCallback;
        }

        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
            // createParameter must run before the loader is returned, because getCursorLoader
            // returns the object itself and the query is fixed once loading starts.
            iCursorLoader.createParameter(args);
            return iCursorLoader.getCursorLoader();
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
            // Parsing runs in the delivery callback on the main thread. A null cursor yields null,
            // which is passed on unchanged.
            resultCallback.onResultCallback(iCursorLoader.parseCursor(data));
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {

        }
    }
}
