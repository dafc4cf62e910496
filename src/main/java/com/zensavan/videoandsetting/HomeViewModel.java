/*
 * Exposes the repository's red-dot LiveData unchanged, so a value set through HomeRepository
 * reaches observers of every HomeViewModel.
 */
package com.zensavan.videoandsetting;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

public class HomeViewModel extends ViewModel {
    private final LiveData<Boolean> mSettingDotValue;

    public HomeViewModel() {
        mSettingDotValue = HomeRepository.getInstance().getSettingDotValue();
    }
    public LiveData<Boolean> getSettingDotValue() {
        return mSettingDotValue;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
    }
}
