/*
 * A lazily created singleton posts key/value reports from a dedicated "real-time" HandlerThread.
 * report() wraps the pair as {"key","value"} JSON and queues it as message 1. The handler passes
 * it to postToServer, which encrypts it through ReportEncoder, posts it to SdkConfig.reportUrl and
 * treats responseHeader.status 200 as success. Failed reports are logged and dropped.
 */
package elvetia.gamebox;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the real-time data to server.
 *
 */
public class RealTimeReporter {

    private static volatile RealTimeReporter instance;

    /**
     * Double-checked locking on a volatile field. Only the first caller's context is used; later
     * contexts are ignored.
     */
    public static RealTimeReporter getInstance(Context ctx) {
        if (instance == null) {
            synchronized (RealTimeReporter.class) {
                if (instance == null)
                    instance = new RealTimeReporter(ctx);
            }
        }
        return instance;
    }

    /**
     * Keeps the application context, so the singleton does not hold on to the caller's activity.
     */
    private RealTimeReporter(Context ctx) {
        appContext = ctx.getApplicationContext();
        setupThread();
    }

    private Context appContext;
    private HandlerThread handlerThread;
    private Handler handler;

    private void setupThread() {
        handlerThread = new HandlerThread("real-time");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                RealTimeReporter.this.dispatchMessage(msg);
            }
        };
    }

    /**
     * Reports are handled one at a time, in the order they are sent, on the handler thread. If
     * building the JSON fails, the report is silently dropped.
     */
    public void report(String key, JSONObject value) {
        JSONObject data = new JSONObject();
        try {
            data.put("key", key);
            data.put("value", value);

            Message msg = handler.obtainMessage();
            msg.what = 1;
            msg.obj = data.toString();
            handler.sendMessage(msg);
        } catch (JSONException e) {
        }
    }

    private void dispatchMessage(Message msg) {
        if (msg.what == 1) {
            String reportContent = (String) msg.obj;
            postToServer(reportContent, SdkConfig.reportUrl);
        }
    }

    /**
     * status stays -1 on any exception, a null response or a missing responseHeader, so each of
     * these is logged as an error. dispatchMessage ignores the return value.
     */
    private boolean postToServer(String reportContent, String url) {
        if (DebugConfig.enabled) {
            Logger.info("RealTimeReporter", "reportToServer post = " + reportContent);
        }
        int status = -1;
        try {
            byte[] content = ReportEncoder.buildReportPayload(reportContent).getBytes();
            String resp = HttpUtils.requestWithBody(appContext, url, content);
            if (DebugConfig.enabled) {
                Logger.info("RealTimeReporter", "reportToServer response = " + resp);
            }
            if (resp != null) {
                JSONObject responseJson = new JSONObject(resp);
                JSONObject header = responseJson.optJSONObject("responseHeader");
                if (header != null) {
                    status = header.optInt("status", -1);
                }
            }
        } catch (Exception e) {
        }
        boolean ok = status == 200;
        if (!ok) {
            Logger.error("RealTimeReporter", "reportToServer post = %s, error!! " + reportContent);
        }
        return ok;
    }
}
