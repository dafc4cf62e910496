// Stand-in for the report SDK's server (system property "gamebox.report.url",
// http://127.0.0.1:<port>/adtrack): keeps each POSTed batch of events with its query parameters
// and answers 200, or the status set by setStatus.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AdTrackServer extends LoopbackServer {
    private final List<JSONArray> batches = new ArrayList<>();
    private final List<String> queries = new ArrayList<>();
    private int status = 200;

    public synchronized AdTrackServer start(int port) throws IOException {
        HttpServer server = bind(port);
        server.createContext("/adtrack", this::handle);
        server.start();
        return this;
    }

    /** The value for the system property "gamebox.report.url". */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/adtrack";
    }

    public synchronized void setStatus(int status) {
        this.status = status;
    }

    public synchronized List<JSONArray> getBatches() {
        return new ArrayList<>(batches);
    }

    public synchronized List<String> getQueries() {
        return new ArrayList<>(queries);
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        int reply;
        synchronized (this) {
            reply = status;
            if (reply == 200) {
                try {
                    batches.add(new JSONArray(new String(out.toByteArray(), StandardCharsets.UTF_8)));
                    queries.add(exchange.getRequestURI().getRawQuery());
                } catch (Exception e) {
                    reply = 400;
                }
            }
        }
        exchange.sendResponseHeaders(reply, -1);
        exchange.close();
    }
}
