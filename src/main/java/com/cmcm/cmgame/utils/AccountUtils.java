package com.cmcm.cmgame.utils;

import com.cmcm.cmgame.bean.IUser;

public class AccountUtils {
    /** Takes the stored user id into the SDK context. */
    public static void sync() {
        AppContext.setUid(PreferenceUtils.getLong(IUser.UID, 0));
    }
}
