/*
 * Wraps a platform storage volume held as Object, reads its root path by reflection and classifies
 * that root through Environment as removable or emulated; every failure yields null or false.
 */
package com.zensavan.j.storage.volume;

import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageVolume;

import java.io.File;
import java.lang.reflect.Method;

public class VolumeInfo {
    private Object volume;

    public VolumeInfo(Object volume) {
        this.volume = volume;
    }

    /**
     * From API 24 the object must be a StorageVolume; before that, getPath is looked up on the
     * class found by name.
     */
    public String getPath() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getPathApi24();
        }
        return getPathLegacy();
    }

    public String getPathApi24() {
        if (volume instanceof StorageVolume) {
            StorageVolume vol = (StorageVolume) volume;
            try {
                Method m = vol.getClass().getMethod("getPath");
                // Any reflection failure is swallowed and the method returns null.
                return (String) m.invoke(vol);
            } catch (Exception e) {
            }
        }
        return null;
    }

    public String getPathLegacy() {
        if (volume == null) {
            return null;
        }
        try {
            Class<?> cls = Class.forName("android.os.storage.StorageVolume");
            Method m = cls.getMethod("getPath");
            return (String) m.invoke(volume);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * False when the path is null, the root does not exist, or Environment throws; isEmulated
     * follows the same rules.
     */
    public boolean isRemovable() {
        String path = getPath();
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        if (!dir.exists()) {
            return false;
        }
        try {
            return Environment.isExternalStorageRemovable(dir);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isEmulated() {
        String path = getPath();
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        if (!dir.exists()) {
            return false;
        }
        try {
            return Environment.isExternalStorageEmulated(dir);
        } catch (Exception e) {
            return false;
        }
    }
}
