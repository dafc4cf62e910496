/*
 * Puts one string field into a JSON object, creating the object when given null. The value is
 * stored as text, so a null value becomes "null".
 */
package com.quick.gamebox.report;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonFields {

    public static JSONObject putField(JSONObject jsonObject, String key, String value) {
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        try {
            jsonObject.put(key, "" + value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
