// Stand-in for the dgb CMS config SDK (not served): answers each channel from an in-memory
// table that a start-up or a test seeds with put(); a channel without data gets no answer.
package dgb.cms;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CmsFetcher {
    private static final Map<String, String> DATA = new ConcurrentHashMap<>();

    public interface CmsFetchListener {
        void onDataArrive(String channel, String data);
    }

    public static void put(String channel, String data) {
        if (data == null) {
            DATA.remove(channel);
        } else {
            DATA.put(channel, data);
        }
    }

    public static void clear() {
        DATA.clear();
    }

    public static void fetch(String channel, CmsFetchListener listener) {
        String data = DATA.get(channel);
        if (data != null) {
            listener.onDataArrive(channel, data);
        }
    }
}
