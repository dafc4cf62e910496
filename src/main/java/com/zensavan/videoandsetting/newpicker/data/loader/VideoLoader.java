/*
 * Queries external MediaStore videos with MIME type video/mp4, newest first, and acts as its own
 * CursorLoader. parseCursor reads each row's columns through LoaderHelper and drops rows whose
 * duration is zero or missing. It tags each kept item with the bundle's data type and gives it
 * folderOrder 5 for two named parent folders or 6 for any other folder.
 */
package com.zensavan.videoandsetting.newpicker.data.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.loader.content.CursorLoader;

import com.zensavan.videoandsetting.newpicker.data.MediaPickerDateProvider;
import com.zensavan.videoandsetting.newpicker.data.NewPickerInfo;

import java.io.File;
import java.util.ArrayList;

public class VideoLoader extends CursorLoader implements ICursorLoader {
    /**
     * Like the image projection, plus DURATION, which parseCursor uses to filter rows.
     */
    private static final String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.TITLE,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
            MediaStore.MediaColumns.DURATION
    };

    /**
     * Data type copied onto every item; it stays 0 when the bundle is null, as it is from
     * getAllVideo.
     */
    private int mType;

    public VideoLoader(Context context) {
        super(context);
    }

    /**
     * Parent-folder names that get folderOrder 5 instead of 6.
     */
    private static final String DIR_RECORDMASTER = "recordmaster";
    private static final String DIR_VIDEOEDIT = "VideoEdit";

    @Override
    public void createParameter(Bundle bundle) {
        parseBundle(bundle);
        setUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        setProjection(PROJECTION);
        // A single placeholder bound to video/mp4, so only exact MP4 rows are returned.
        setSelection(MediaStore.Video.Media.MIME_TYPE + "=?");
        setSelectionArgs(new String[]{MediaPickerDateProvider.MediaMimeType.VIDEO_MP4});
        setSortOrder("date_added DESC");
    }

    private void parseBundle(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        // Falls back to 0 when the bundle has no bundle_type entry.
        mType = bundle.getInt("bundle_type", 0);
    }

    @Override
    public ArrayList<NewPickerInfo> parseCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        ArrayList<NewPickerInfo> arrayList = new ArrayList<>();

        while (cursor.moveToNext()) {
            long id = (long) LoaderHelper.getValueFromCursor(cursor, MediaStore.Files.FileColumns._ID, 0L);
            String path = (String) LoaderHelper.getValueFromCursor(cursor, MediaStore.MediaColumns.DATA, "");
            long size = (long) LoaderHelper.getValueFromCursor(cursor, MediaStore.MediaColumns.SIZE, 0L);
            String title = (String) LoaderHelper.getValueFromCursor(cursor, MediaStore.MediaColumns.TITLE, "");
            long createTime = (long) LoaderHelper.getValueFromCursor(cursor, MediaStore.MediaColumns.DATE_ADDED, 0L);
            String mimeType = (String) LoaderHelper.getValueFromCursor(cursor, MediaStore.MediaColumns.MIME_TYPE, "");
            int width = (int) LoaderHelper.getValueFromCursor(cursor, MediaStore.MediaColumns.WIDTH, 0);
            int height = (int) LoaderHelper.getValueFromCursor(cursor, MediaStore.MediaColumns.HEIGHT, 0);
            // A missing DURATION column also yields 0L from LoaderHelper, so rows without a usable
            // duration are dropped along with zero-length ones.
            long duration = (long) LoaderHelper.getValueFromCursor(cursor, MediaStore.MediaColumns.DURATION, 0L);
            if (duration == 0L) {
                continue;
            }
            NewPickerInfo newPickerInfo = new NewPickerInfo();
            newPickerInfo.setId(id);
            newPickerInfo.setPath(path);
            newPickerInfo.setSize(size);
            newPickerInfo.setTitle(title);
            newPickerInfo.setCreateTime(createTime);
            newPickerInfo.setMimeType(mimeType);
            newPickerInfo.setWidth(width);
            newPickerInfo.setHeight(height);
            newPickerInfo.setDuration(duration);
            newPickerInfo.setDataType(mType);
            // Only the immediate parent directory counts. For a path ending "/VideoEdit/b.mp4" the
            // folder name is "VideoEdit", and an empty path has no parent, which gives "".
            File folder = new File(path).getParentFile();
            String folderName = folder == null ? "" : folder.getName();
            newPickerInfo.setFolderName(folderName);
            // Default rank for videos outside the two named folders.
            int folderOrder = 6;
            if (TextUtils.equals(folderName, DIR_RECORDMASTER) || TextUtils.equals(folderName, DIR_VIDEOEDIT)) {
                folderOrder = 5;
            }
            newPickerInfo.setFolderOrder(folderOrder);
            arrayList.add(newPickerInfo);
        }
        return arrayList;
    }

    @Override
    public CursorLoader getCursorLoader() {
        // The loader is its own CursorLoader, configured by createParameter.
        return this;
    }
}
