/*
 * Keeps a process-wide, lazily built map from each font file's name, without its extension, to the
 * file's absolute path in the font storage directories. The first getSavedFileMap or putFile call
 * scans every directory from RecordSpace.FontSpace. Later calls reuse that map until clearSavedMap
 * drops it, and the next access then scans again. getSavedFilePath only builds the expected path
 * in the primary font directory from a name and suffix; it does not look at the disk.
 */
package com.zensavan.videoandsetting.picker.utils;

import android.text.TextUtils;

import com.zensavan.util.RecorderLog;
import com.zensavan.j.storage.RecordSpace;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FontFileManager {
    private static final String TAG = "FontFileManager";

    /**
     * Created once, under the class lock, by getInstance.
     */
    private static FontFileManager sInstance;

    /**
     * Null until first needed; it holds the name-to-path entries from the last scan plus any
     * entries added through putFile.
     */
    private Map<String, String> mSavedFileMap;

    /**
     * The null check and the creation share one lock, so concurrent first callers get the same
     * instance.
     */
    public static FontFileManager getInstance() {
        synchronized (FontFileManager.class) {
            if (sInstance == null) {
                sInstance = new FontFileManager();
            }
        }
        return sInstance;
    }

    public Map<String, String> getSavedFileMap() {
        if (mSavedFileMap == null) {
            mSavedFileMap = initSavedFileMap();
        }
        return mSavedFileMap;
    }

    /**
     * The map is scanned from disk before the put, so the added entry sits alongside the existing
     * files instead of in a map that holds only that entry.
     */
    public void putFile(String name, String path) {
        if (mSavedFileMap == null) {
            mSavedFileMap = getSavedFileMap();
        }
        mSavedFileMap.put(name, path);
    }

    /**
     * get saved file path with name
     */
    public String getSavedFilePath(String name, String suffix) {
        if (name == null) {
            return null;
        }
        String filePath;
        try {
            RecorderLog.logInfo(TAG, "saved file name:" + name);
            String musicDir = RecordSpace.FontSpace.getPath();
            if (musicDir == null) {
                return null;
            }
            // For example, name title with suffix .ttf gives <dir>/title.ttf, so the suffix must
            // carry its own dot.
            filePath = musicDir + "/" + name + suffix;
            RecorderLog.logInfo(TAG, "saved file path:" + filePath);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
        return filePath;
    }

    /**
     * get saved files map,map structure: key file name value file location
     */
    public Map<String, String> initSavedFileMap() {
        return initSavedFileMap(RecordSpace.FontSpace.getPaths(), true);
    }

    /**
     * get saved files map with dir array,map structure: key file name value file location
     */
    public Map<String, String> initSavedFileMap(List<String> paths, boolean hasSuffix) {
        // A file name seen in two directories keeps the path from the later directory, because put
        // overwrites.
        Map<String, String> fileMap = new ConcurrentHashMap<>();
        for (String savedDir : paths) {
            if (TextUtils.isEmpty(savedDir)) {
                continue;
            }
            RecorderLog.logInfo(TAG, "savedDir:" + savedDir);
            File fileDir = new File(savedDir);
            File[] files = fileDir.listFiles();
            if (files == null) {
                continue;
            }
            // Subdirectories are skipped, so only plain files become entries.
            for (File file : files) {
                if (file.isDirectory()) {
                    continue;
                }
                String filePath = file.getAbsolutePath();
                String key = getFileName(filePath, hasSuffix);
                RecorderLog.logInfo(TAG, "key:" + filePath);
                // ConcurrentHashMap rejects null keys, so names that getFileName cannot cut are
                // left out.
                if (key != null) {
                    fileMap.put(key, filePath);
                }
            }
        }
        return fileMap;
    }


    /**
     * get saved file name
     */
    public String getFileName(String filePath, boolean hasSuffix) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        String fileName;
        try {
            // For /fonts/title.ttf, start is 7 and end is 12, which gives title when hasSuffix is
            // true and title.ttf otherwise.
            int start = filePath.lastIndexOf("/") + 1;
            int end = filePath.lastIndexOf(".");
            RecorderLog.logInfo(TAG, "get file path:" + filePath +"start "+start+"end "+end);
            if(hasSuffix){
                // With no dot, end is -1; with a dot only before the last slash, end is below
                // start. Both make substring throw, and the catch turns that into null.
                fileName = filePath.substring(start, end);
            } else {
                fileName = filePath.substring(start);
            }
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
        return fileName;
    }

    /**
     * The map is emptied and dropped, so the next getSavedFileMap call rescans the directories.
     */
    public void clearSavedMap() {
        if (mSavedFileMap != null) {
            mSavedFileMap.clear();
            mSavedFileMap = null;
        }
    }


}
