/*
 * Keeps small per-install records in one private SharedPreferences file. It stores per-profile
 * nested counts, keyed by event name and then ad name, as a JSON string under the profile key;
 * boolean flags marking that a named event has already happened; and an install time. Every public
 * method opens the preferences file from the SDK config's context on first use, so the SDK must be
 * configured before any call. increment reads the current counts through loadCounts, adds one and
 * writes the whole JSON back.
 */
package com.milavia.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.milavia.report.sdk.ReportSdk;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdCounter {

    /**
     * Shared instance that ReportManager uses for flags and the install time.
     */
    public static final AdCounter instance = new AdCounter();

    /**
     * Null until the first method call opens "report_ad_counter"; each method checks it and fills
     * it first.
     */
    public SharedPreferences sp;

    /**
     * Returns null when the profile has no stored string, an empty one, or JSON that fails to
     * parse; otherwise it returns a new mutable map, e.g. {"show":{"a":2}} becomes show -> {a=2}.
     */
    public Map<String, Map<String, Integer>> loadCounts(String profile) {
        if (sp == null) {
            sp = ReportSdk.getInstance().getConfig().getContext().getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
        }
        String json = sp.getString(profile, null);
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                Map<String, Map<String, Integer>> map = new HashMap<>();
                Iterator<String> profileKeys = jsonObject.keys();
                while (profileKeys.hasNext()) {
                    String adEventName = profileKeys.next();
                    Map<String, Integer> adMap = new HashMap<>();
                    // A value that is not a JSON object still yields an entry with an empty inner
                    // map, so the event name is kept; optInt turns non-numeric counts into 0.
                    JSONObject adJsonObject = jsonObject.optJSONObject(adEventName);
                    if (adJsonObject != null) {
                        Iterator<String> adKeys = adJsonObject.keys();
                        while (adKeys.hasNext()) {
                            String adName = adKeys.next();
                            int count = adJsonObject.optInt(adName);
                            adMap.put(adName, count);
                        }
                    }
                    map.put(adEventName, adMap);
                }
                return map;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Adds one to the count for adName under adEventName in the profile's record and creates
     * missing levels. Example: with {"show":{"a":2}} stored, increment(p, "show", "a") writes
     * {"show":{"a":3}}, and increment(p, "click", "b") then adds "click":{"b":1}.
     */
    public void increment(String profile, String adEventName, String adName) {
        if (sp == null) {
            sp = ReportSdk.getInstance().getConfig().getContext().getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
        }
        Map<String, Map<String, Integer>> map = loadCounts(profile);
        if (map == null) {
            map = new HashMap<>();
        }
        Map<String, Integer> adMap = map.get(adEventName);
        if (adMap == null) {
            adMap = new HashMap<>();
            map.put(adEventName, adMap);
        }
        Integer count = adMap.get(adName);
        if (count == null) {
            count = 1;
        } else {
            count += 1;
        }
        adMap.put(adName, count);

        // If serialization fails, json stays null, and SharedPreferences treats putString with
        // null as removing the key, so the profile's counts are cleared.
        SharedPreferences.Editor editor = sp.edit();
        String json = null;
        try {
            JSONObject jsonObject = new JSONObject();
            Iterator<Map.Entry<String, Map<String, Integer>>> entryIterator = map.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<String, Map<String, Integer>> entry = entryIterator.next();
                Map<String, Integer> adMapTmp = entry.getValue();
                JSONObject adJsonObject = new JSONObject();
                Iterator<Map.Entry<String, Integer>> adIterator  = adMapTmp.entrySet().iterator();
                while (adIterator.hasNext()) {
                    Map.Entry<String, Integer> adEntry = adIterator.next();
                    adJsonObject.put(adEntry.getKey(), adEntry.getValue());
                }
                jsonObject.put(entry.getKey(), adJsonObject);
            }
            json = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.putString(profile, json).apply();
    }

    /**
     * Returns 0 when no install time is stored; this class only reads the key and never writes it.
     */
    public long getInstallTime() {
        if (sp == null) {
            sp = ReportSdk.getInstance().getConfig().getContext().getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
        }
        return sp.getLong("key_app_install_time", 0L);
    }

    /**
     * The key is "key_event_happened_" plus the event name, so each name has its own flag,
     * defaulting to false.
     */
    public boolean hasEvent(String eventName) {
        if (sp == null) {
            sp = ReportSdk.getInstance().getConfig().getContext().getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
        }
        return sp.getBoolean("key_event_happened_" + eventName, false);
    }

    /**
     * apply updates the in-memory preferences at once, so a following hasEvent sees true even
     * before the disk write ends.
     */
    public void markEvent(String eventName) {
        if (sp == null) {
            sp = ReportSdk.getInstance().getConfig().getContext().getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
        }
        sp.edit().putBoolean("key_event_happened_" + eventName, true).apply();
    }
}
