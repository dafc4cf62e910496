/*
 * A singleton that sends the SDK's POST requests with a JSON body and its GET requests. open
 * applies the timeout and headers from HttpUtils.RequestConfig. read then checks the status,
 * decodes the body with the config's charset and disconnects.
 */
package elvetia.gamebox;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends the SDK's HTTP requests (HttpURLConnection) and returns the body of a 200 reply;
 * another status throws HttpUtils.HttpStatusException.
 */
public class HttpRequester {
    private static final HttpRequester INSTANCE = new HttpRequester();

    public static HttpRequester getInstance() {
        return INSTANCE;
    }

    public String post(Context context, String url, byte[] content, HttpUtils.RequestConfig config) throws IOException {
        HttpURLConnection connection = open(url, config);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=" + config.charset);
            // Sends a Content-Length header without buffering the body. The number of bytes
            // written must equal content.length.
            connection.setFixedLengthStreamingMode(content.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(content);
            } finally {
                IoUtils.closeQuietly(out);
            }
        } catch (IOException e) {
            connection.disconnect();
            throw e;
        }
        return read(connection, config);
    }

    public String get(Context context, String url, HttpUtils.RequestConfig config) throws IOException {
        HttpURLConnection connection = open(url, config);
        connection.setRequestMethod("GET");
        return read(connection, config);
    }

    private HttpURLConnection open(String url, HttpUtils.RequestConfig config) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The same timeout covers the connect and each read.
        connection.setConnectTimeout(config.timeoutMs);
        connection.setReadTimeout(config.timeoutMs);
        // A null headers map means no extra headers.
        if (config.headers != null) {
            for (Map.Entry<String, String> header : config.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    private String read(HttpURLConnection connection, HttpUtils.RequestConfig config) throws IOException {
        try {
            // For GET, this call is what actually sends the request.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // The finally block below still disconnects when this throws.
                throw new HttpUtils.HttpStatusException(code);
            }
            InputStream in = connection.getInputStream();
            try {
                // Uses the same charset that post declares in its Content-Type.
                return new String(StreamUtil.readAll(in), config.charset);
            } finally {
                IoUtils.closeQuietly(in);
            }
        } finally {
            connection.disconnect();
        }
    }
}
