// Base of the stand-in servers in this package: one JDK HttpServer on 127.0.0.1.
package servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public abstract class LoopbackServer {
    private HttpServer server;

    /** Binds 127.0.0.1 (port 0: any free port); the caller adds its contexts and starts it. */
    protected synchronized HttpServer bind(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        return server;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        HttpServer running;
        // Not under the lock: stop() waits for the handler thread, and a handler may be waiting for the lock.
        synchronized (this) {
            running = server;
            server = null;
        }
        if (running != null) {
            running.stop(0);
        }
    }
}
