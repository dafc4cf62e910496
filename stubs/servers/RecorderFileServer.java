// Stand-in for the recorder's download host (system property "recorder.download.url",
// http://127.0.0.1:<port>/): GET /<path> serves the bytes stored under that path (404 when none);
// POST or PUT /<path> stores the request body there.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RecorderFileServer extends LoopbackServer {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public synchronized RecorderFileServer start(int port) throws IOException {
        HttpServer server = bind(port);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** Base URL for the "recorder.download.url" property. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void put(String path, byte[] data) {
        files.put(path.startsWith("/") ? path : "/" + path, data);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if ("POST".equals(method) || "PUT".equals(method)) {
            put(path, readAll(exchange.getRequestBody()));
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
            return;
        }
        byte[] data = files.get(path);
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
