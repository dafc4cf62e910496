/*
 * Adds recorder files to Android's MediaStore, removes them, and maps between files and Uris. The
 * video, image and audio inserts fill the path column plus name, MIME type and size read from the
 * file on disk. Each returns the new row's Uri, or null when the provider throws.
 * getMediaUriFromPath looks up an audio row by path and falls back to insertIntoMediaStore when
 * none is found. Failures are logged through RecorderLog instead of being thrown.
 */
package com.zensavan.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Keeps the media store in step with the recorder's files.
 */
public class UriUtils {

    /**
     * Duration, width and height come from the caller. Size is read from the file at call time,
     * and File.length() gives 0 for a missing file.
     */
    public static Uri insertVideo(Context context, String path, long durationMs, int width, int height) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, path);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, new File(path).getName());
        // The MIME type is always video/mp4, whatever the extension.
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DURATION, durationMs);
        values.put(MediaStore.Video.Media.WIDTH, width);
        values.put(MediaStore.Video.Media.HEIGHT, height);
        values.put(MediaStore.Video.Media.SIZE, new File(path).length());
        try {
            // A provider exception such as a SecurityException is caught, so the caller sees null
            // just as for a rejected insert.
            return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            RecorderLog.logError("UriUtils", "insert video failed: " + e.getMessage());
            return null;
        }
    }

    public static Uri insertImage(Context context, String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, new File(path).getName());
        // The MIME type is chosen by extension, case-insensitively: "A.PNG" gives image/png, while
        // "a.webp" gives image/jpeg.
        values.put(MediaStore.Images.Media.MIME_TYPE, path.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
        values.put(MediaStore.Images.Media.SIZE, new File(path).length());
        try {
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            RecorderLog.logError("UriUtils", "insert image failed: " + e.getMessage());
            return null;
        }
    }

    /** Removes the file's rows from the media store; returns how many went. */
    public static int removeFromMediaStore(Context context, String path) {
        int count = 0;
        String[] args = new String[]{path};
        try {
            // The path is deleted from both the video and image tables, so callers need not know
            // its kind; a stored video gives 1 + 0 = 1.
            count += context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Video.Media.DATA + "=?", args);
            count += context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media.DATA + "=?", args);
        } catch (RuntimeException e) {
            // If the video delete throws, the image delete is skipped and the count so far, 0, is
            // returned.
            RecorderLog.logError("UriUtils", "remove failed: " + e.getMessage());
        }
        return count;
    }

    /** The file path behind a file:// or content:// Uri (its _data column), or null. */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A Uri with no scheme is treated as a bare path, so parsing "/sdcard/a.mp4" gives back
        // "/sdcard/a.mp4".
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        android.database.Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // A provider without the DATA column gives index -1, which returns null.
                return index < 0 ? null : cursor.getString(index);
            }
        } catch (RuntimeException e) {
            RecorderLog.logError("UriUtils", "path of " + uri + " failed: " + e.getMessage());
        } finally {
            // Closed in finally, so the early return inside the try still releases the cursor.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /** The audio media store Uri of the file, inserting its row when it has none. */
    public static Uri getMediaUriFromPath(String path) {
        Context context = AppContextHolder.getAppContext();
        android.database.Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The Uri is the audio base Uri with the row id appended; id 42 adds "/42".
                return android.content.ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            }
        } catch (RuntimeException e) {
            RecorderLog.logError("UriUtils", "query audio failed: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached both when no row matched and when the query threw, so a failed lookup still
        // tries an insert.
        return insertIntoMediaStore(path);
    }

    /** Adds an audio file to the media store; returns its Uri or null. */
    public static Uri insertIntoMediaStore(String path) {
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Audio.Media.TITLE, file.getName());
        values.put(MediaStore.Audio.Media.MIME_TYPE, path.toLowerCase().endsWith(".mp3") ? "audio/mpeg" : "audio/*");
        values.put(MediaStore.Audio.Media.SIZE, file.length());
        // DATE_ADDED counts seconds, so milliseconds are divided by 1000.
        values.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        try {
            return AppContextHolder.getAppContext().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            RecorderLog.logError("UriUtils", "insert audio failed: " + e.getMessage());
            return null;
        }
    }
}
