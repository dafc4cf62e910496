/*
 * Fetches the player library's update information and downloads files over HttpURLConnection. Each
 * call runs on a TaskExecutor background thread, and its listener is called on that same thread,
 * not on the caller's. checkLib builds a GET query from a sorted parameter map plus the static
 * access token. download streams a URL into a file. An HTTP status other than 200 reaches onError
 * with that status, and an IOException reaches it with -1.
 */
package elvetia.gamebox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * Talks to the player library's update server (system property "gamebox.lib.url"): checkLib asks
 * for the current library (MD5 and zip address), download fetches the zip. Both run on a
 * background thread and call back there.
 */
public class Downloader {
    /**
     * The single shared instance. The static credentials below are read by every caller of it.
     */
    private static final Downloader INSTANCE = new Downloader();
    private static String appKey;
    private static String appSecret;
    /**
     * Read when each checkLib request runs, so a token set later applies to later requests.
     */
    private static String accessToken;

    public interface CheckLibListener {
        void onSuccess(String response);

        void onError(int resultCode, String errorStr);
    }

    public interface DownloadListener {
        void onSuccess(String response);

        void onError(int resultCode, String errorStr);
    }

    public static Downloader getInstance() {
        return INSTANCE;
    }

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static void setAppSecret(String secret) {
        appSecret = secret;
    }

    public static void setAccessToken(String token) {
        accessToken = token;
    }

    public static String getServerUrl() {
        // The default is used only when the system property is unset.
        return System.getProperty("gamebox.lib.url", "https://api.example");
    }

    /** GET {server}/lib/check with the given parameters; the body goes to the listener. */
    public void checkLib(final TreeMap<String, String> params, final CheckLibListener listener) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // The "?" is always present, even with no parameters and no token.
                    StringBuilder url = new StringBuilder(getServerUrl()).append("/lib/check?");
                    // TreeMap iterates keys in ascending order, so the query order is stable:
                    // {v=2, a=1} becomes "a=1&v=2&". A null value is sent as an empty string.
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        url.append(encode(param.getKey())).append('=')
                                .append(encode(param.getValue() == null ? "" : param.getValue())).append('&');
                    }
                    // The token goes last, after the "&" the loop leaves behind.
                    if (accessToken != null) {
                        url.append("token=").append(encode(accessToken));
                    }
                    connection = (HttpURLConnection) new URL(url.toString()).openConnection();
                    connection.setConnectTimeout(20000);
                    connection.setReadTimeout(20000);
                    // getResponseCode sends the request and blocks for up to the 20 s connect and
                    // read timeouts.
                    int code = connection.getResponseCode();
                    // Any status other than 200, including other 2xx codes, goes to onError with
                    // that status and no body.
                    if (code != HttpURLConnection.HTTP_OK) {
                        listener.onError(code, "http status " + code);
                        return;
                    }
                    InputStream in = connection.getInputStream();
                    // The whole body is read into memory and decoded as UTF-8.
                    String body = new String(StreamUtil.readAll(in), "UTF-8");
                    IoUtils.closeQuietly(in);
                    listener.onSuccess(body);
                } catch (IOException e) {
                    // -1 lets callers tell a transport failure from an HTTP status.
                    listener.onError(-1, e.toString());
                } finally {
                    // Runs after the early return on a bad status too.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }

    /** Saves srcUrl to destPath; onSuccess receives destPath. */
    public void download(final String srcUrl, final String destPath, final DownloadListener listener) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(srcUrl).openConnection();
                    connection.setConnectTimeout(20000);
                    // Each read may wait 60 s, which is longer than checkLib's 20 s because a file
                    // body can be large.
                    connection.setReadTimeout(60000);
                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        listener.onError(code, "http status " + code);
                        return;
                    }
                    File dest = new File(destPath);
                    // Creates any missing parent directories. If the file still cannot be opened,
                    // FileOutputStream throws and the listener gets -1.
                    dest.getParentFile().mkdirs();
                    // try-with-resources closes both streams before onSuccess, so the file is
                    // complete when the listener sees destPath. An existing file at destPath is
                    // overwritten.
                    try (InputStream in = connection.getInputStream();
                         FileOutputStream out = new FileOutputStream(dest)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        // read returns -1 at end of stream, which ends the loop.
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    }
                    listener.onSuccess(destPath);
                } catch (IOException e) {
                    listener.onError(-1, e.toString());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }

    /**
     * Form encoding turns a space into "+". UnsupportedEncodingException is an IOException, so
     * checkLib reports it through onError with -1.
     */
    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
