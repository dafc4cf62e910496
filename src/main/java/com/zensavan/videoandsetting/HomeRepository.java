/*
 * Holds the settings page red-dot flag as LiveData in one eagerly created instance, so every
 * getInstance caller observes and updates the same value.
 */
package com.zensavan.videoandsetting;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class HomeRepository {
    private static HomeRepository sInstance = new HomeRepository();

    /**设置页的小红点变化信息*/
    private final MutableLiveData<Boolean> mSettingDotValue;

    public static HomeRepository getInstance() {
        return sInstance;
    }

    private HomeRepository() {
        mSettingDotValue = new MutableLiveData<>();
    }

    public LiveData<Boolean> getSettingDotValue() {
        return mSettingDotValue;
    }


    /**
     * LiveData.setValue must be called on the main thread.
     */
    public void setSettingDotValue(boolean showDot) {
        mSettingDotValue.setValue(showDot);
    }
}
