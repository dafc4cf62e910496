/*
 * Turns a package name, an ActionType and optional string pairs into a JSON object and passes its
 * text through PayloadCodec.encode. parseMessage runs PayloadCodec.decode with the same two fixed
 * arguments and flattens the result back into one map. Both methods swallow JSONException:
 * buildMessage then returns an empty string, and parseMessage returns whatever entries it had
 * added so far.
 */
package elvetia.gamebox;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageCodec {

    public static String buildMessage(String pkg, ActionType action, Map<String, String> extraData) {
        String result = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pkg", pkg);
            jsonObject.put("action", action.name());
            if (extraData != null) {
                // Each map entry becomes a string member of the nested "extraData" object; when
                // extraData is null the key is left out entirely.
                JSONObject extraJson = new JSONObject(extraData);
                jsonObject.put("extraData", extraJson);
            }
            result=PayloadCodec.encode(jsonObject.toString(),65537,"D1889DD681CFE66E0D78EF1EADCB952AE2524E07660D859691637524C7E881207E43EDF7E17EB1EDF38941A8A2E4EB18CC4EC18BEEB92ED810654FD0F77177089BB0E058821217849D18071E90CD5300150DC89A019A3B67FA3E74692A206ADBC834A5615719927091C12068DB85BDB70BF55D1095CB5F9C3CD9C9B8ABBC5C49");
        } catch (JSONException e) {

        }
        return result;
    }

    public static Map<String, String> parseMessage(String message) {
        Map<String, String> parsedMap = new HashMap<>();
        try {
            String decrypted =PayloadCodec.decode(message,65537,"D1889DD681CFE66E0D78EF1EADCB952AE2524E07660D859691637524C7E881207E43EDF7E17EB1EDF38941A8A2E4EB18CC4EC18BEEB92ED810654FD0F77177089BB0E058821217849D18071E90CD5300150DC89A019A3B67FA3E74692A206ADBC834A5615719927091C12068DB85BDB70BF55D1095CB5F9C3CD9C9B8ABBC5C49");
            JSONObject jsonObject = new JSONObject(decrypted);
            // optString yields an empty string when the key is missing, so a message without an
            // action still maps "action" to "".
            String action = jsonObject.optString("action");

            parsedMap.put("pkg", jsonObject.optString("pkg"));
            parsedMap.put("action", action);
            JSONObject extraObject = jsonObject.optJSONObject("extraData");
            // Messages built without extra data carry no "extraData" object
            if (extraObject != null) {
                Iterator<String> keyInterator = extraObject.keys();

                while (keyInterator.hasNext()) {
                    String key = keyInterator.next();
                    // Extra keys go into the same map after "pkg" and "action", so an extra key
                    // named "pkg" overwrites the top-level value.
                    parsedMap.put(key, extraObject.optString(key));
                }
            }
        } catch (JSONException e) {
        }
        return parsedMap;
    }

    public static String getServiceComponent(String pkg) {
        // Appends a fixed service class name after a slash, giving a "package/class" component
        // string for the given package.
        return pkg + "/com.baidu.operationsdk.BDGameService";
    }
}
