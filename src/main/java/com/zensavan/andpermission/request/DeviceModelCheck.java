package com.zensavan.andpermission.request;

import android.os.Build;

/**
 * Utility class for checking device model
 */
public class DeviceModelCheck {
    /**
     * 判断当前设备是否为 Redmi Note 3
     * @return true 如果是 Redmi Note 3，否则返回 false
     */
    public static boolean isRedmiNote3Device() {
        if(matchesRedmiNote3Model()){
            return true;
        }

        return false;
    }

    /**
     * 检查 Build.MODEL 是否匹配 Redmi Note 3
     * @return true 表示匹配，否则返回 false
     */
    private static boolean matchesRedmiNote3Model() {
        String model = Build.MODEL;
        // A null model counts as no match. This is a substring test, so any longer model name that
        // contains the text also matches.
        return model != null && model.trim().contains("Redmi Note 3");
    }
}
