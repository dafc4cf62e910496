/*
 * Tracks which video paths are new by storing each path as a key in the "new_video" preferences
 * file through one lazily created shared instance. A path counts as new from insertNewData until
 * clearNewData removes its key.
 */
package com.zensavan.videoandsetting.videos.local;

import com.zensavan.util.AppContextHolder;
import com.zensavan.util.PrefsHelper;

public class NewDataManager {
    /**
     * volatile together with the double null check lets threads see a fully built instance without
     * locking after the first creation.
     */
    private static volatile NewDataManager mInstance;
    private PrefsHelper newdataHelper = new PrefsHelper(AppContextHolder.getAppContext().getApplicationContext(), "new_video");

    public static NewDataManager getInstance() {
        if (mInstance == null) {
            synchronized (NewDataManager.class) {
                if (mInstance == null) {
                    mInstance = new NewDataManager();
                }
            }
        }
        return mInstance;
    }

    public void insertNewData(String path) {
        newdataHelper.put(path, true);
    }

    public void clearNewData(String path) {
        newdataHelper.remove(path);
    }

    public boolean isNewData(String path) {
        // Checks key presence only, not the stored value.
        return newdataHelper.contains(path);
    }

}
