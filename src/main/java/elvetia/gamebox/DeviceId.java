package elvetia.gamebox;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The SDK's id of this install (cuid), made once and kept in preferences. getDeviceId is the id
 * set by SdkConfig.setDeviceId, or the cuid.
 */
public class DeviceId {
    private static String cuid;

    public static synchronized String getCuid(Context context) {
        if (cuid == null) {
            SharedPreferences sp = context.getSharedPreferences("gamebox_sdk", Context.MODE_PRIVATE);
            cuid = sp.getString("cuid", null);
            if (cuid == null) {
                cuid = UUID.randomUUID().toString().replace("-", "");
                sp.edit().putString("cuid", cuid).apply();
            }
        }
        return cuid;
    }

    public static String getDeviceId(Context context) {
        return TextUtils.isEmpty(SdkConfig.deviceId) ? getCuid(context) : SdkConfig.deviceId;
    }
}
