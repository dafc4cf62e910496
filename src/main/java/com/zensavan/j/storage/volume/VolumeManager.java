/*
 * Lists storage volumes from the system StorageManager and wraps each in VolumeInfo. From API 24
 * it uses the public getStorageVolumes, and before that a reflective getVolumeList. An absent
 * service gives an empty list.
 */
package com.zensavan.j.storage.volume;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class VolumeManager {
    private StorageManager storageManager;

    public static VolumeManager create(Context ctx) {
        // getSystemService may return null, in which case getVolumes returns an empty list.
        StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
        return new VolumeManager(sm);
    }

    private VolumeManager(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    public List<VolumeInfo> getVolumes() {
        if (storageManager == null) {
            return new ArrayList<VolumeInfo>();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getVolumesApi24();
        }
        return getVolumesLegacy();
    }

    /**
     * Expects a non-null StorageManager and API 24 or later; getVolumes checks both before calling
     * here.
     */
    public List<VolumeInfo> getVolumesApi24() {
        List<VolumeInfo> result = new ArrayList<VolumeInfo>();
        List<StorageVolume> volumes = storageManager.getStorageVolumes();
        for (StorageVolume vol : volumes) {
            result.add(new VolumeInfo(vol));
        }
        return result;
    }

    public List<VolumeInfo> getVolumesLegacy() {
        List<VolumeInfo> result = new ArrayList<VolumeInfo>();
        try {
            Method method = storageManager.getClass().getMethod("getVolumeList");
            Object array = method.invoke(storageManager);
            // Array reflection reads the returned array without naming its element type.
            int len = Array.getLength(array);
            for (int i = 0; i < len; ++i) {
                Object vol = Array.get(array, i);
                result.add(new VolumeInfo(vol));
            }
        } catch (Throwable th) {
        }
        return result;
    }
}
