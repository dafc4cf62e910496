package elvetia.gamebox;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves the hosts a device entry names (serverAddress, controlAddress, videoAddress,
 * audioAddress; "host" or "host:port") before play. onSuccess gets the first address resolved
 * ("" when the entry names none); onFailure gets "域名解析异常" when a host does not resolve and
 * "设备信息错误" for an entry that is not JSON.
 */
public class HostResolveTask extends AsyncTask<String, Void, String[]> {
    private static final String[] HOST_KEYS = {"serverAddress", "controlAddress", "videoAddress", "audioAddress"};

    public interface ResolveCallback {
        void onSuccess(String v);

        void onFailure(String errorMsg);
    }

    private final ResolveCallback callback;

    public HostResolveTask(ResolveCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... params) {
        String first = "";
        try {
            JSONObject device = new JSONObject(params[0]);
            for (String key : HOST_KEYS) {
                String address = device.optString(key, "");
                if (address.isEmpty()) {
                    continue;
                }
                int colon = address.lastIndexOf(':');
                String host = colon > 0 ? address.substring(0, colon) : address;
                String resolved = InetAddress.getByName(host).getHostAddress();
                if (first.isEmpty()) {
                    first = colon > 0 ? resolved + address.substring(colon) : resolved;
                }
            }
        } catch (UnknownHostException e) {
            return new String[]{null, "域名解析异常"};
        } catch (JSONException e) {
            return new String[]{null, "设备信息错误"};
        }
        return new String[]{first, null};
    }

    @Override
    protected void onPostExecute(String[] result) {
        if (result[1] == null) {
            callback.onSuccess(result[0]);
        } else {
            callback.onFailure(result[1]);
        }
    }
}
