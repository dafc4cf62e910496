/*
 * Stores string facts about files in the sp_fileinfo MMKV store, keyed by an attribute name joined
 * to the hash of the file path. putInfo, getInfo, copyInfo and removeInfo all build keys the same
 * way. The path itself is never stored, only its hash code.
 */
package com.zensavan.fileinfo;

import android.content.Context;
import android.content.SharedPreferences;

import com.zensavan.config.BaseMmkvConfig;
import com.zensavan.util.RecorderLog;

/**
 * 文件附加信息管理器
 */
public class FileAttachInfoManager extends BaseMmkvConfig {
    private static final String LOG_TAG = "FileAttachInfoManager";

    private static volatile FileAttachInfoManager sInstance;

    private Context appContext;

    public static FileAttachInfoManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (FileAttachInfoManager.class) {
                if (sInstance == null) {
                    sInstance = new FileAttachInfoManager(context);
                }
            }
        }
        return sInstance;
    }

    private FileAttachInfoManager(Context context) {
        appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
    }

    @Override
    protected SharedPreferences initSharedPreferences() {
        return getMMKVSharedPreference(appContext, "sp_fileinfo", true);
    }

    public void putInfo(String path, String keyName, String value) {
        if (path == null) {
            return;
        }

        RecorderLog.logInfo(LOG_TAG, "putInfo:" + path + "/" + keyName + "/" + value);

        // For example, a keyName of "dur" and a path whose hashCode is 42 produce the key "dur42".
        // Negative hashes add a minus sign, as in "dur-42".
        putString(keyName + path.hashCode(), value);
    }

    public String getInfo(String path, String keyName, String defvalue) {
        if (path == null) {
            // A null path skips the store lookup, and the call returns the given default after
            // logging.
            RecorderLog.logInfo(LOG_TAG, "getInfo:" + path + "/" + keyName + "/" + defvalue);
            return defvalue;
        }
        final String value = getString(keyName + path.hashCode(), defvalue);

        RecorderLog.logInfo(LOG_TAG, "getInfo:" + path + "/" + keyName + "/" + value);
        return value;
    }

    /**
     * Reads the value stored under newpath and writes it under oldpath. Nothing is written when
     * newpath has no entry for keyName.
     */
    public void copyInfo(String newpath, String oldpath, String keyName) {
        RecorderLog.logInfo(LOG_TAG, "copyInfo:" + newpath + "/" + oldpath + "/" + keyName);
        String value = getInfo(newpath, keyName, null);
        if (value != null) {
            putInfo(oldpath, keyName, value);
        }
    }

    public void removeInfo(String path, String keyName) {
        RecorderLog.logInfo(LOG_TAG, "removeInfo:" + path + "/" + keyName);
        // Unlike putInfo and getInfo, this method has no null guard, so path must be non-null
        // here.
        remove(keyName + path.hashCode());
    }

}
