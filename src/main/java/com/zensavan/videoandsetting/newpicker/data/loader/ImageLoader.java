/*
 * Queries external MediaStore images whose MIME type is JPEG, JPG or PNG, newest first, and
 * doubles as its own CursorLoader. parseCursor drops rows with an empty path or a path containing
 * a filtered folder. It reads each remaining row's columns through LoaderHelper, tags the item
 * with the bundle's data type, and gives it a folder rank from its parent directory name.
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

public class ImageLoader extends CursorLoader implements ICursorLoader {
    /**
     * Columns requested from MediaStore; parseCursor reads each by name, and a column that is
     * absent from the cursor falls back to the default.
     */
    private static final String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.TITLE,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT
    };
    /**
     * Parent-folder names that get a lower folderOrder than other folders in parseCursor.
     */
    private static final String DIR_RM_SCREENSHOTS = "RecordMasterScreenshots";
    private static final String DIR_RM_EDITS = "RecordMasterEdit";
    private static final String DIR_SCREENSHOTS = "Screenshots";
    /**
     * Data type copied onto every item; it stays 0 when createParameter gets a null bundle.
     */
    private int mType;

    public ImageLoader(Context context) {
        super(context);
    }

    /**
     * Any path containing one of these substrings is skipped by checkValid.
     */
    private String[] mFilterList = {
            "recordmaster/BackgroundPicture",
    };

    @Override
    public void createParameter(Bundle bundle) {
        parseBundle(bundle);
        setUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        setProjection(PROJECTION);
        // The three placeholders are bound in order to JPEG, JPG and PNG, so a row matches when
        // its MIME type equals any one of them.
        setSelection(MediaStore.Images.Media.MIME_TYPE + "=? or "
                + MediaStore.Images.Media.MIME_TYPE + "=? or "
                + MediaStore.Images.Media.MIME_TYPE + "=?");
        setSelectionArgs(new String[]{MediaPickerDateProvider.MediaMimeType.IMAGE_JPEG, MediaPickerDateProvider.MediaMimeType.IMAGE_JPG, MediaPickerDateProvider.MediaMimeType.IMAGE_PNG});
        setSortOrder("date_added DESC");
    }

    private void parseBundle(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        // Falls back to 1 when the bundle exists but has no bundle_type entry.
        mType = bundle.getInt("bundle_type", 1);
    }

    @Override
    public ArrayList<NewPickerInfo> parseCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        ArrayList<NewPickerInfo> arrayList = new ArrayList<>();

        while (cursor.moveToNext()) {
            // The path is read before the other columns, so rows rejected by checkValid skip the
            // remaining reads.
            long id = (long) LoaderHelper.getValueFromCursor(cursor, MediaStore.Files.FileColumns._ID, 0L);
            String path = (String) LoaderHelper.getValueFromCursor(cursor, MediaStore.MediaColumns.DATA, "");
            if (!checkValid(path)) {
                continue;
            }
            long size = (long) LoaderHelper.getValueFromCursor(cursor, MediaStore.MediaColumns.SIZE, 0L);
            String title = (String) LoaderHelper.getValueFromCursor(cursor, MediaStore.MediaColumns.TITLE, "");
            long createTime = (long) LoaderHelper.getValueFromCursor(cursor, MediaStore.MediaColumns.DATE_ADDED, 0L);
            String mimeType = (String) LoaderHelper.getValueFromCursor(cursor, MediaStore.MediaColumns.MIME_TYPE, "");
            int width = (int) LoaderHelper.getValueFromCursor(cursor, MediaStore.MediaColumns.WIDTH, 0);
            int height = (int) LoaderHelper.getValueFromCursor(cursor, MediaStore.MediaColumns.HEIGHT, 0);
            NewPickerInfo newPickerInfo = new NewPickerInfo();
            newPickerInfo.setId(id);
            newPickerInfo.setPath(path);
            newPickerInfo.setSize(size);
            newPickerInfo.setTitle(title);
            newPickerInfo.setMimeType(mimeType);
            newPickerInfo.setCreateTime(createTime);
            newPickerInfo.setWidth(width);
            newPickerInfo.setHeight(height);
            newPickerInfo.setDataType(mType);
            // Only the immediate parent directory counts. For a path ending "/Screenshots/a.png",
            // folderName is "Screenshots" and folderOrder becomes 2; a path with no parent gives
            // "" and the default 4.
            File folder = new File(path).getParentFile();
            String folderName = "";
            if (folder != null) {
                folderName = folder.getName();
            }
            newPickerInfo.setFolderName(folderName);
            int folderOrder = 4;
            if (TextUtils.equals(folderName, DIR_RM_SCREENSHOTS)) {
                folderOrder = 0;
            } else if (TextUtils.equals(folderName, DIR_RM_EDITS)) {
                folderOrder = 1;
            } else if (TextUtils.equals(folderName, DIR_SCREENSHOTS)) {
                folderOrder = 2;
            }
            newPickerInfo.setFolderOrder(folderOrder);
            arrayList.add(newPickerInfo);
        }
        return arrayList;
    }

    private boolean checkValid(String path) {
        // A missing or non-string DATA column comes back from LoaderHelper as "", so such rows are
        // rejected here.
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        for (String filter : mFilterList) {
            if (path.contains(filter)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public CursorLoader getCursorLoader() {
        // The loader is its own CursorLoader, configured by createParameter.
        return this;
    }
}
