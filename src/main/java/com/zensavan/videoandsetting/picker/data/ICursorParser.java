/*
 * Declares the row-parsing callbacks that BaseMediaLoader.constructData invokes, plus hooks for
 * the all-items directory and for folder priorities.
 */
package com.zensavan.videoandsetting.picker.data;

import android.database.Cursor;

import androidx.core.util.Pair;

import com.zensavan.videoandsetting.picker.entity.AllMediaDirectory;
import com.zensavan.videoandsetting.picker.entity.MediaItem;
import com.zensavan.videoandsetting.picker.utils.MediaStoreHelper;

public interface ICursorParser<R extends MediaItem> {
    /**
     * Position of the all-items directory in the result list; ImageLoader also compares the loader
     * id against this value.
     */
    int INDEX_ALL = 0;

    void constructData(Cursor cursor, MediaStoreHelper.MediaResultCallback callback);
    String getAllDirName();
    R parseData(MediaItem baseInfo, Cursor cursor);
    MediaItem.MediaType parseMediaType(String path, String mimeType);
    Pair<String, String> parseFileFolder(Cursor cursor);
    boolean isAllDir(int id);
    boolean needSetPriority();
    int setPriority(String dirName);
    void sortAllMediaDirectory(AllMediaDirectory<R> allMediaDirectory);
}
