/*
 * Keeps a process-wide, lazily built map from each downloaded audio file's name, extension
 * included, to its absolute path across the RecordSpace.AudioDownloadSpace directories.
 * getAudioLocalPath matches an audio link to a saved file by the link's last path segment, using
 * that map. getSavedFilePath builds the path that a download with a given name would have in the
 * primary directory. getSelectedTime reads a stored time from DurecConfig under the same file
 * name, and clearSavedMap drops the map so that the next lookup scans again.
 */
package com.zensavan.videoandsetting.picker.utils;

import android.text.TextUtils;

import com.zensavan.config.DurecConfig;
import com.zensavan.util.AppContextHolder;
import com.zensavan.util.RecorderLog;
import com.zensavan.j.storage.RecordSpace;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnlineMusicFileManager {

    private static final String TAG = "OnlineMusicFileManager";

    /**
     * Created once, under the class lock, by getInstance.
     */
    private static OnlineMusicFileManager sInstance;

    /**
     * Null until first used; filled by a directory scan and then extended by putFile.
     */
    private Map<String, String> mSavedFileMap;

    public static OnlineMusicFileManager getInstance() {
        synchronized (OnlineMusicFileManager.class) {
            if (sInstance == null) {
                sInstance = new OnlineMusicFileManager();
            }
        }
        return sInstance;
    }

    /**
     * The first call scans the download directories, and later calls return the same map until
     * clearSavedMap.
     */
    public Map<String, String> getSavedFileMap() {
        if (mSavedFileMap == null) {
            mSavedFileMap = initSavedFileMap();
        }
        return mSavedFileMap;
    }

    /**
     * The scan runs before the put, so the new entry joins the files already on disk.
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
    public String getSavedFilePath(String name) {
        if (name == null) {
            return null;
        }
        String filePath;
        RecorderLog.logInfo(TAG, "saved file name:" + name);
        String musicDir = RecordSpace.AudioDownloadSpace.getPath();
        if (musicDir == null) {
            return null;
        }
        // For name song.mp3 the result is <dir>/song.mp3; the name is used as given, and the file
        // need not exist.
        filePath = musicDir + "/" + name;
        RecorderLog.logInfo(TAG, "saved file path:" + filePath);
        return filePath;
    }

    /**
     * get saved play audio path
     */
    public String getAudioLocalPath(String audioLink) {
        // The link's last path segment is looked up against keys that are bare file names. If no
        // saved file name matches, the result is null.
        if (TextUtils.isEmpty(audioLink)) {
            return null;
        }
        String filePath = null;
        try {
            RecorderLog.logInfo(TAG, "audio file link:" + audioLink);
            // This may trigger the first directory scan.
            Map<String, String> fileMap = getSavedFileMap();
            // For a link ending in /song.mp3, the key looked up is song.mp3.
            String fileName = getFileName(audioLink);
            if (fileMap.keySet().contains(fileName)) {
                filePath = fileMap.get(fileName);
                RecorderLog.logInfo(TAG,"audio filePath:"+filePath);
            }
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
        return filePath;
    }

    /**
     * get saved files map,map structure: key file name value file location
     */
    public Map<String, String> initSavedFileMap() {
        Map<String, String> fileMap = new HashMap<>();
        List<String> savedDirs = RecordSpace.AudioDownloadSpace.getPaths();
        for (String savedDir : savedDirs) {
            if (TextUtils.isEmpty(savedDir)) {
                continue;
            }
            RecorderLog.logInfo(TAG, "savedDir:" + savedDir);
            File fileDir = new File(savedDir);
            File[] files = fileDir.listFiles();
            if (files == null) {
                continue;
            }
            // Subdirectories are not skipped here, so a folder also becomes an entry keyed by its
            // own name.
            for (File file : files) {
                String filePath = file.getAbsolutePath();
                String key = getFileName(filePath);
                RecorderLog.logInfo(TAG, "key:" + key);
                if (key != null) {
                    // A name found in two directories keeps the path from the later directory.
                    fileMap.put(key, filePath);
                }
            }
        }
        return fileMap;
    }


    /**
     * get saved file name
     */
    public String getFileName(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        String fileName;
        try {
            // With no slash, lastIndexOf gives -1 and the whole string is returned; anything after
            // the last slash, such as a query string, stays part of the name.
            fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
            RecorderLog.logInfo(TAG,"saved audio file name:"+fileName);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
        return fileName;
    }

    /**
     * get select time
     */
    public long getSelectedTime(String audioLink) {
        // 0 is returned when the link is empty or yields no name.
        if (TextUtils.isEmpty(audioLink)) {
            return 0;
        }
        String fileName = getFileName(audioLink);
        if(fileName == null){
            return 0;
        }
        DurecConfig durecConfig = DurecConfig.getInstance(AppContextHolder.getContext());
        // The stored value is keyed by the bare file name, the same key that the saved-file map
        // uses.
        return durecConfig.getAppStartTime(fileName);
    }

    /**
     * The next getSavedFileMap call rescans the download directories.
     */
    public void clearSavedMap(){
        if(mSavedFileMap != null){
            mSavedFileMap.clear();
            mSavedFileMap = null;
        }
    }
}
