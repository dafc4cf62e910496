/*
 * Stores app events in a local SQLite table and sends them in batches as a JSON array to a report
 * endpoint, all on one background handler thread. recordEvent queues an insert and then calls
 * scheduleUpload, which restarts a 2-second timer for uploadTask only when ReportManager.oaidReady
 * is set. uploadEvents reads every stored row, adds the current ad show and click counters to each
 * event, and POSTs the batch with query parameters from ReportManager.buildRequestParams. Rows are
 * deleted only after an HTTP 200, and a thrown error queues a retry through scheduleTask.
 */
package com.milavia.report;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.milavia.report.sdk.ReportConfig;
import com.milavia.report.sdk.ReportSdk;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventReporter {

    /**
     * Null until the first ensureHandler call, which is why each entry point calls it first; it
     * runs on a single thread, so inserts, uploads and retries run one at a time in the order they
     * were posted.
     */
    public static Handler handler;
    //上报报表
    public static final Runnable uploadTask = EventReporter::uploadEvents;
    /**
     * Posted after a failed upload. It goes through scheduleUpload, so the retry still needs
     * oaidReady and waits another 2 seconds, about 62 seconds after the failure in total.
     */
    public static final Runnable scheduleTask = EventReporter::scheduleUpload;

    /**
     * 记录事件
     */
    public static void recordEvent(String eventKey, long timestamp, Map<String, Object> extras) {
        ensureHandler();
        // The insert runs later on the report thread and the caller returns at once; it is posted
        // before the upload timer is reset, so the row is written before that upload reads the
        // table.
        handler.post(() -> insertEvent(eventKey, timestamp, extras));
        scheduleUpload();
    }

    /**
     * Acts as a debounce. Events at 0 s, 1 s and 1.5 s each reset the timer, so one upload runs at
     * 3.5 s and sends all three.
     */
    public static void scheduleUpload() {
        ensureHandler();
        // While oaidReady is false nothing is scheduled, and events build up in the table until a
        // later call finds the flag set.
        if(ReportManager.oaidReady) {
            handler.removeCallbacks(uploadTask);
            handler.postDelayed(uploadTask, 2000);
        }
    }

    /**
     * 记录事件到数据库
     */
    public static void insertEvent(String eventKey, long timestamp, Map extras) {
        // Needs ReportSdk.init to have stored a config first; before that getConfig() returns null
        // and this line throws.
        SQLiteDatabase db = ReportDbHelper.getInstance(ReportSdk.getInstance().getConfig().getContext()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("event_key", eventKey);
        values.put("event_timestamp", timestamp);
        if (extras != null) {
            // With no extras the column stays unset, and uploadEvents reads it as empty and sends
            // no "ext" field.
            values.put("event_extra_events", new JSONObject(extras).toString());
        }
        db.insert("report_event", null, values);
    }

    /**
     * 上报报表
     */
    public static void uploadEvents() {
        // Runs on the report thread. It reads the stored rows, builds the request, and deletes
        // only the ids it sent once the server answers 200.
        ReportConfig config = ReportSdk.getInstance().getConfig();
        SQLiteOpenHelper dbHelper = ReportDbHelper.getInstance(config.getContext());
        ArrayList<ReportEvent> uploadList = new ArrayList<>();
        // 读取全部待上报事件，读取出错时只上报已读到的部分
        try (Cursor cursor = dbHelper.getReadableDatabase().query("report_event", null, null, null, null, null, null)) {
            // An empty table fails moveToFirst, which leaves uploadList empty and ends the method
            // below.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    String eventKey = cursor.getString(cursor.getColumnIndex("event_key"));
                    long timestamp = cursor.getLong(cursor.getColumnIndex("event_timestamp"));
                    String extraJson = cursor.getString(cursor.getColumnIndex("event_extra_events"));
                    ReportEvent event;
                    if (TextUtils.isEmpty(extraJson)) {
                        event = new ReportEvent(id, eventKey, timestamp, null);
                    } else {
                        JSONObject extraObject = new JSONObject(extraJson);
                        HashMap<String, Object> extras = new HashMap<>();
                        Iterator<String> keys = extraObject.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // opt keeps the stored JSON types, so nested objects come back as
                            // JSONObject or JSONArray, not as Java maps.
                            extras.put(key, extraObject.opt(key));
                        }
                        event = new ReportEvent(id, eventKey, timestamp, extras);
                    }
                    uploadList.add(event);
                } while (cursor.moveToNext());
            }
        } catch (Exception ignored) {
        }
        // Returns without posting any retry; the next scheduleUpload call tries again.
        if (uploadList.isEmpty()) {
            Log.e("FunReportSdk", "The report data is empty");
            return;
        }
        HttpURLConnection conn = null;
        try {
            // The system property "gamebox.report.url" overrides the default endpoint when it is
            // set.
            StringBuilder reportUrl = new StringBuilder(System.getProperty("gamebox.report.url", "https://report-server.example/adtrack") + "?");
            HashMap<String, Object> reportParams = (HashMap<String, Object>) ReportManager.buildRequestParams(config.getContext());
            for (Map.Entry<String, Object> entry : reportParams.entrySet()) {
                reportUrl.append(entry.getKey()).append("=");
                Object value = entry.getValue();
                if(value instanceof String) {
                    value = Uri.encode((String) value);
                }
                reportUrl.append(value).append("&");
            }
            // Drops the trailing separator. {ch:"a b", v:3} gives "?ch=a%20b&v=3" in HashMap
            // order, and with no params this removes the "?".
            reportUrl.deleteCharAt(reportUrl.length() - 1);

            if(config.isDebug()) {
                Log.i("FunReportSdk", "report url = " + reportUrl.toString());
            }

            URL url = new URL(reportUrl.toString());
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Content-Encoding", "identity");
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.connect();

            OutputStream out = conn.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
            ArrayList<Long> reportIds = new ArrayList<>();
            ArrayList<Map<String, Object>> events = new ArrayList<>();
            for (ReportEvent event : uploadList) {
                Map<String, Object> jsonEvent = new HashMap<>();
                events.add(jsonEvent);
                jsonEvent.put("key", event.eventKey);
                jsonEvent.put("ts", event.timestamp);
                Map<String, Object> extras = event.extras;
                if (extras != null) {
                    jsonEvent.put("ext", extras);
                }
                // Counters are loaded again for every event. {"t1":{"c1":2,"c2":3},"t2":{"c3":1}}
                // is sent as ad_s, and ad_s_count is 2+3+1 = 6.
                Map<String, Map<String, Integer>> adCounterMap = AdCounter.instance.loadCounts("key_ad_show_counter_map");
                if(adCounterMap != null) {
                    jsonEvent.put("ad_s", adCounterMap);
                    int totalCount = 0;
                    for (Map.Entry<String, Map<String, Integer>> mapEntry : adCounterMap.entrySet()) {
                        Map<String, Integer> value = mapEntry.getValue();
                        for (Map.Entry<String, Integer> entry : value.entrySet()) {
                            totalCount += entry.getValue();
                        }
                    }
                    jsonEvent.put("ad_s_count", totalCount);
                }

                // Click counters follow the same rules and give ad_c and ad_c_count.
                adCounterMap = AdCounter.instance.loadCounts("key_ad_click_counter_map");
                if(adCounterMap != null) {
                    jsonEvent.put("ad_c", adCounterMap);
                    int totalCount = 0;
                    for (Map.Entry<String, Map<String, Integer>> mapEntry : adCounterMap.entrySet()) {
                        Map<String, Integer> value = mapEntry.getValue();
                        for (Map.Entry<String, Integer> entry : value.entrySet()) {
                            totalCount += entry.getValue();
                        }
                    }
                    jsonEvent.put("ad_c_count", totalCount);
                }
                // Only these ids are deleted after success, so rows inserted while the upload runs
                // stay for the next batch.
                reportIds.add(event.id);
            }
            String jsonBody = new JSONArray(events).toString();
            if(config.isDebug()) {
                Log.i("FunReportSdk", "report json body = " + jsonBody);
            }
            writer.write(jsonBody);

            writer.flush();
            writer.close();
            out.close();
            // Any status other than 200 deletes nothing and posts no retry; the rows wait for the
            // next scheduleUpload.
            final int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                SQLiteDatabase db = ReportDbHelper.getInstance(config.getContext()).getWritableDatabase();
                // The deletes share one transaction, so the batch is committed together.
                db.beginTransaction();
                for (Long reportId : reportIds) {
                    db.delete("report_event", "_id = ?",
                            new String[]{String.valueOf(reportId)});
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                if(config.isDebug()) {
                    Log.i("FunReportSdk", "report success");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (config.isDebug()) {
                Log.i("FunReportSdk", "report error : " + e.getMessage());
            }
            // scheduleTask calls scheduleUpload, so the retry is again subject to oaidReady.
            handler.postDelayed(scheduleTask, 60 * 1000);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 初始化handle
     */
    public static synchronized void ensureHandler() {
        // Because the method is synchronized, callers on several threads at once still create only
        // one HandlerThread.
        if (handler == null) {
            HandlerThread handlerThread = new HandlerThread("report");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
    }

}
