/*
 * Checks connectivity and times a single ping to each of three fixed hosts, reporting each result
 * as a "test-ping" event. pingCommonHosts moves the work off the calling thread. pingHost runs the
 * system ping command and scans its output. reportPingTime packs a key and a time into the JSON
 * sent to EventReporter. Reported times are milliseconds for a reply, -1 for no reply, and -2 when
 * there is no connection.
 */
package com.quick.gamebox.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quick.gamebox.MyApplication;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.report.JsonFields;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.ThreadUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtils {

    /**
     * Returns true only when an active network exists and reports itself connected;
     * getActiveNetworkInfo returns null when no network is active.
     */
    public static boolean isNetworkConnected() {
        Context context = MyApplication.initMainProcess();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Runs on a ThreadUtils worker because each pingHost call blocks until its ping process prints
     * a reply or exits. When offline it reports -2 under "no-network" instead of pinging. Otherwise it
     * pings the three hosts one after another, each under its own key.
     */
    public static void pingCommonHosts() {
        ThreadUtils.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (!isNetworkConnected()) {
                    reportPingTime("no-network", -2);
                } else {
                    pingHost("ping-csj", "api-access.pangolin-sdk-toutiao.com");
                    pingHost("ping-gdt", "mi.gdt.qq.com");
                    pingHost("ping-ks", "open.e.kuaishou.com");
                }
            }
        });
    }

    /**
     * Returns true when any output line contains TTL in either case, which a ping reply line
     * carries; "-c 1" sends a single packet. If exec or reading throws, the exception is printed,
     * false is returned and nothing is reported.
     */
    public static boolean pingHost(String key, String url) {
        boolean result = false;
        Runtime runtime = Runtime.getRuntime();// 获取当前程序的运行进对象
        long startTime = System.currentTimeMillis();
        try {
            // 执行ping命令
            Process process = runtime.exec("ping -c 1 " + url);
            InputStream input = process.getInputStream();//获取ping命令执行结果
            InputStreamReader inputReader = new InputStreamReader(input, "gbk");
            BufferedReader buffReader = new BufferedReader(inputReader);
            String line = "";
            // Stops at the first reply line; without one, it keeps reading until the process
            // closes its output.
            while ((line = buffReader.readLine()) != null) {
                byte[] b = line.getBytes("UTF-8");
                line = new String(b, "UTF-8");
                if (line.contains("TTL") || line.contains("ttl")) {
                    Logger.logError("test-ping", line);
                    result = true;
                    break;
                }
            }

            input.close();
            inputReader.close();
            buffReader.close();
            process.destroy();
            if (result) {
                // The time runs from just before exec to the reply line. Example: start at 1000 ms
                // and reply read at 1045 ms, so 45 is reported under the key.
                reportPingTime(key, System.currentTimeMillis() - startTime);
                Logger.logError("test-ping", "ping: " + url + " 通..");
            } else {
                reportPingTime(key, -1);
                Logger.logError("test-ping", "ping: " + url + " 不通..");
            }

        } catch (Exception e) {
            System.out.println(e);
        }
        return result;
    }


    /**
     * The timestamp argument is a duration or status code, not a clock time; it goes under "time"
     * beside "key". A JSONException is printed and the event is dropped.
     */
    private static void reportPingTime(String key, long timestamp) {
        try {
            JSONObject field = JsonFields.putField(null, "key", key);
            field.put("time", timestamp);
            EventReporter.getInstance().reportWithJson("test-ping", field);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
