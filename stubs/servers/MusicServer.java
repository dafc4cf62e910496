// Stand-in for the online music download host named by the links of assets/online_music.json
// (http://127.0.0.1:8790/music/<name>): serves the files put into it, 404 for any other name.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class MusicServer extends LoopbackServer {
    public static final int DEFAULT_PORT = 8790;

    private final Map<String, byte[]> files = new HashMap<>();

    public synchronized MusicServer start(int port) throws IOException {
        HttpServer server = bind(port);
        server.createContext("/music/", this::handle);
        server.start();
        return this;
    }

    /** Makes /music/name answer with data. */
    public synchronized void put(String name, byte[] data) {
        files.put(name, data);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/music/".length());
        byte[] data;
        synchronized (this) {
            data = files.get(name);
        }
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new MusicServer().start(port);
        System.out.println("MusicServer on 127.0.0.1:" + port);
    }
}
