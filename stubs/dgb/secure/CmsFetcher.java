// Stand-in for the dgb device-id SDK (not served): a random id made once and kept in the app's
// preferences.
package dgb.secure;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class CmsFetcher {
    public static synchronized String fetchUniqueId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("dgb_secure", Context.MODE_PRIVATE);
        String id = prefs.getString("unique_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("unique_id", id).apply();
        }
        return id;
    }
}
