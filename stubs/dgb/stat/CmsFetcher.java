// Stand-in for the dgb statistics SDK (not served): keeps sessions and reported values in memory
// and sends nothing.
package dgb.stat;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CmsFetcher {
    private static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());
    private static Config config;
    private static int openSessions;

    public static class Config {
        public Context context;
        public boolean testMode;
        public String env;
        public String statUrl;
        public String recUrl;
        public boolean enabled;
    }

    public static void init(Config c) {
        config = c;
    }

    public static Config getConfig() {
        return config;
    }

    public static void startSession(Context context) {
        openSessions++;
    }

    public static void endSession(Context context) {
        if (openSessions > 0) {
            openSessions--;
        }
    }

    public static int getOpenSessions() {
        return openSessions;
    }

    public static void reportValue(Context context, String key, String value) {
        if (config == null || config.enabled) {
            EVENTS.add(key + "=" + value);
        }
    }

    public static void reportJson(Context context, String key, JSONObject data) {
        if (config == null || config.enabled) {
            EVENTS.add(key + "=" + data);
        }
    }

    public static List<String> getEvents() {
        return new ArrayList<>(EVENTS);
    }
}
