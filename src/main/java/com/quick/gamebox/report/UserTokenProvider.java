/*
 * Returns a random UUID token kept in the private "global_config" preferences, creating and
 * storing it on the first call.
 */
package com.quick.gamebox.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import com.quick.gamebox.utils.Logger;

import java.util.UUID;

public class UserTokenProvider {

    private static String launchDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.esvbox_launch";

    public static String getOrCreateToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences("global_config",
                Context.MODE_PRIVATE);
        String token = sp.getString("uuid_token", "");
        // A stored non-empty token is returned unchanged. Otherwise a new UUID is written through
        // PrefsReporter.commit and returned, so later calls get the same value.
        if (!TextUtils.isEmpty(token)) {
            Logger.logError("getToken---", token);
            return token;
        }
        String uuidToken = UUID.randomUUID().toString();
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("uuid_token", uuidToken);
        PrefsReporter.commit(edit);
        Logger.logError("getToken", uuidToken);
        return uuidToken;
    }
}
