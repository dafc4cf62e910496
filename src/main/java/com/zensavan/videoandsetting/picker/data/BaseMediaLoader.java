/*
 * Base CursorLoader for the media picker: subclasses supply the query pieces and per-row parsing,
 * and this class runs the shared flow. Call configQueryParams before the loader starts so the URI,
 * projection, selection, arguments and sort order are set. constructData walks the result cursor
 * and drops rows whose file is missing, whose type is invalid or whose folder cannot be resolved.
 * It groups the rest into MediaDirectory entries, plus an all-items directory at INDEX_ALL when
 * isAllDir holds for the loader id, and hands the list to the callback after sorting with
 * PriorityComparator. getValueFromCursor reads columns by name and coerces them to the type of the
 * default it is given.
 */
package com.zensavan.videoandsetting.picker.data;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.util.Pair;
import androidx.loader.content.CursorLoader;

import com.zensavan.util.FileUtils;
import com.zensavan.j.storage.RecordSpace;
import com.zensavan.videoandsetting.picker.entity.AllMediaDirectory;
import com.zensavan.videoandsetting.picker.entity.MediaDirectory;
import com.zensavan.videoandsetting.picker.entity.MediaItem;
import com.zensavan.videoandsetting.picker.utils.MediaStoreHelper;
import com.zensavan.videoandsetting.picker.utils.PriorityComparator;

import java.io.File;
import java.sql.Blob;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseMediaLoader<R extends MediaItem> extends CursorLoader
        implements ICursorParser<R>, IQueryParamsCreator {

    public BaseMediaLoader(Context context) {
        super(context);
    }

    /**
     * The selection and its arguments come from subclass state such as folder paths or the GIF
     * flag, so those setters must run before this method.
     */
    public void configQueryParams() {
        setUri(createUri());
        setProjection(createProjection());
        setSelectionArgs(createSelectionArgs());
        setSelection(createSelection());
        setSortOrder(createSortOrder());
    }

    @Override
    public void constructData(Cursor cursor, MediaStoreHelper.MediaResultCallback callback) {
        List<MediaDirectory<R>> mediaDirectories = new ArrayList<>();
        if(cursor != null && cursor.getCount() > 0){
            final AllMediaDirectory<R> allMediaDirectory = new AllMediaDirectory<>();
            // getId is the id this loader was created with; the subclass decides whether that id
            // gets an all-items directory.
            if (isAllDir(getId())) {
                allMediaDirectory.setName(getAllDirName());
                allMediaDirectory.setId("ALL");
            }
            // Rewinds to before the first row so the loop sees every row even if the cursor was
            // already read.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                String path;
                int mediaId;
                long dateAdd;
                long size;
                MediaItem.MediaType type;
                Pair<String, String> fileFolder;
                // Any exception while reading a row, including a missing column, skips only that
                // row.
                try {
                    path = cursor.getString(cursor.getColumnIndexOrThrow(Projection.DATA));
                    File file = new File(path);
                    // Drops rows whose file no longer exists on disk, so MediaStore entries for
                    // deleted files never reach the picker.
                    if(TextUtils.isEmpty(path) || !file.exists()){
                        continue;
                    }
                    mediaId = (int) getValueFromCursor(cursor, Projection._ID, 0);
                    dateAdd = (long) getValueFromCursor(cursor, Projection.DATE_ADDED, 0L);
                    size = (long) getValueFromCursor(cursor, Projection.SIZE, 0L);
                    type = parseMediaType(path,
                            getValueFromCursor(cursor, Projection.MIME_TYPE, ""));
                    if (type == MediaItem.MediaType.INVALID) {
                        //不支持的类型
                        continue;
                    }
                    fileFolder = parseFileFolder(cursor);
                    if (fileFolder == null) {
                        continue;
                    }
                    if (fileFolder != null && TextUtils.isEmpty(fileFolder.second)) {
                        continue;
                    }
                } catch (Exception e) {
                    continue;
                }
                MediaDirectory<R> mediaDirectory = new MediaDirectory<>();
                mediaDirectory.setId(fileFolder.first);
                mediaDirectory.setName(fileFolder.second);
                // Default priority; folder names map to other values only in loaders that build
                // the all directory and ask for priorities.
                int priority = 4;
                if (isAllDir(getId()) && needSetPriority()) {
                    priority = setPriority(fileFolder.second);
                }
                MediaItem baseInfo = new MediaItem();
                baseInfo.setId(mediaId);
                baseInfo.setPath(path);
                baseInfo.setType(type);
                baseInfo.setPriority(priority);
                baseInfo.setDateAdded(dateAdd);
                baseInfo.setSize(size);
                R mediaInfo = parseData(baseInfo, cursor);
                // contains and indexOf use MediaDirectory.equals. The first item of a folder sets
                // its cover, date and priority; later items for an equal entry are only appended
                // to the stored instance.
                if (!mediaDirectories.contains(mediaDirectory)) {
                    mediaDirectory.setCoverPath(getCoverPath(mediaInfo));
                    mediaDirectory.addMediaItem(mediaInfo);
                    mediaDirectory.setDateAdded(mediaInfo.getDateAdded());
                    mediaDirectory.setPriority(mediaInfo.getPriority());
                    mediaDirectories.add(mediaDirectory);
                } else {
                    mediaDirectory = mediaDirectories.get(mediaDirectories.indexOf(mediaDirectory));
                    mediaDirectory.addMediaItem(mediaInfo);
                }
                //加入全部的文件夹
                if (isAllDir(getId())) {
                    allMediaDirectory.addItem(mediaInfo);
                }
            }
            // The all directory is added only if it holds items. It is sorted first so that its
            // cover comes from the first item after sorting.
            if (isAllDir(getId()) && allMediaDirectory.getMediaItems().size() > 0) {
                sortAllMediaDirectory(allMediaDirectory);
                allMediaDirectory.setCoverPath(getCoverPath((MediaItem) allMediaDirectory.getMediaItems().get(0)));
                // Inserted at position INDEX_ALL before the final sort, so its final position
                // depends on PriorityComparator.
                mediaDirectories.add(INDEX_ALL, allMediaDirectory);
            }
            if(callback != null){
                Collections.sort(mediaDirectories,new PriorityComparator());
                callback.onResultCallback(mediaDirectories);
            }
        }else {
            // With no rows and no secondary storage roots, the callback gets an empty list. With
            // secondary roots, the callback is not called here and a storage scan is started
            // instead.
            if(RecordSpace.VideoEditSpace.getSecondaryRootPaths().isEmpty()){
                if(callback != null){
                    callback.onResultCallback(mediaDirectories);
                }
            }else {  //如果查询到数据库为空，但是判断是有二级存储空间，那去重新扫描一下
                FileUtils.scanStorage(getContext());
            }

        }
    }

    @Override
    public void sortAllMediaDirectory(AllMediaDirectory<R> allMediaDirectory) {
        allMediaDirectory.sort();
    }

    /**
     * Audio items use album art: the last ALBUM_ART value among matching album rows, or "" when
     * there is none. Every other item uses its own file path as the cover. Returns null only on a
     * ClassCastException.
     */
    private String getCoverPath(MediaItem mediaItem) {
        if (mediaItem.getType() == MediaItem.MediaType.AUDIO
                && mediaItem instanceof AudioInfo) {
            try {
                int albumId = ((AudioInfo) mediaItem).getAlbumId();
                Cursor cursor = null;
                String coverPath = "";
                try {
                    cursor = getContext().getContentResolver().query(
                            MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                            new String[]{Projection._ID, MediaStore.Audio.Albums.ALBUM_ART},
                            Projection._ID + "=?",
                            new String[]{String.valueOf(albumId)}, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            coverPath = cursor.getString(cursor.getColumnIndex(
                                    MediaStore.Audio.Albums.ALBUM_ART));
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return coverPath;
            } catch (ClassCastException e) {
                return null;
            }
        }
        return mediaItem.getPath();
    }

    @SuppressWarnings("unchecked")
    protected <T> T getValueFromCursor(Cursor cursor, String columnName,
                                        T defaultValue) {
        Object value = defaultValue;
        try {
            int index = cursor.getColumnIndexOrThrow(columnName);
            int type = cursor.getType(index);
            switch (type) {
                case Cursor.FIELD_TYPE_STRING:
                    String stringValue = cursor.getString(index);
                    //由于String类型的value无所适从，因此定义这个方法的时候必须使用包装类
                    //按默认值的类型转换字符串
                    try {
                        if (defaultValue instanceof String) {
                            value = stringValue;
                        } else if (defaultValue instanceof Long) {
                            value = Long.valueOf(stringValue);
                        } else if (defaultValue instanceof Integer) {
                            value = Integer.valueOf(stringValue);
                        } else if (defaultValue instanceof Double) {
                            value = Double.valueOf(stringValue);
                        } else if (defaultValue instanceof Float) {
                            value = Float.valueOf(stringValue);
                        } else if (defaultValue instanceof Blob) {
                            value = cursor.getBlob(index);
                        }
                    } catch (NumberFormatException e) {
                        value = defaultValue;
                    }
                    break;
                // For Long or Integer defaults the value is set here. Control then continues into
                // the float case, where those defaults match none of the checks, so the value set
                // here is kept.
                case Cursor.FIELD_TYPE_INTEGER:
                    if (defaultValue instanceof Long) {
                        value = cursor.getLong(index);
                    } else if (defaultValue instanceof Integer) {
                        value = cursor.getInt(index);
                    }
                case Cursor.FIELD_TYPE_FLOAT:
                    if (defaultValue instanceof Float) {
                        value = cursor.getFloat(index);
                    } else if (defaultValue instanceof Double) {
                        value = cursor.getDouble(index);
                    } else if (defaultValue instanceof Blob) {
                        value = cursor.getBlob(index);
                    }
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    if (defaultValue instanceof Blob) {
                        value = cursor.getBlob(index);
                    }
                    break;
            }
        } catch (IllegalArgumentException e) {
            value = defaultValue;
        }
        return (T) value;
    }

    /**
     * Column names shared by the loaders' projections, selections and row parsing.
     */
    public interface Projection {
        String _ID = MediaStore.MediaColumns._ID;
        String DATA = MediaStore.MediaColumns.DATA;
        String MIME_TYPE = MediaStore.MediaColumns.MIME_TYPE;
        String DATE_ADDED = MediaStore.MediaColumns.DATE_ADDED;
        String BUCKET_DISPLAY_NAME = MediaStore.MediaColumns.BUCKET_DISPLAY_NAME;
        String BUCKET_ID = MediaStore.MediaColumns.BUCKET_ID;
        String SIZE = MediaStore.MediaColumns.SIZE;
        String WIDTH = MediaStore.MediaColumns.WIDTH;
        String HEIGHT = MediaStore.MediaColumns.HEIGHT;
    }

    /**
     * AUDIO_ALL and AUDIO_APPLICATION are prefixes matched with startsWith; the other values are
     * compared whole.
     */
    public interface MediaMimeType {
        String IMAGE_JPEG = "image/jpeg";
        String IMAGE_PNG = "image/png";
        String IMAGE_JPG = "image/jpg";
        String IMAGE_GIF = "image/gif";
        String AUDIO_ALL = "audio/";
        String AUDIO_APPLICATION = "application/";
        String VIDEO_MP4 = "video/mp4";
    }
}
