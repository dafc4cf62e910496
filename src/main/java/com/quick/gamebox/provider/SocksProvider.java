package com.quick.gamebox.provider;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

/**
 * A SOCKS5 proxy on this phone (no authentication, CONNECT only) that a cloud game device can
 * send its traffic through: start it, then tell the device getIp/getPort. It listens on that
 * address alone and relays to other hosts only.
 */
public class SocksProvider {
    private static Context appContext;
    private static ServerSocket serverSocket;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized void start(Context context) {
        if (serverSocket != null) {
            return;
        }
        init(context);
        try {
            final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName(getIp(context)));
            serverSocket = server;
            Thread acceptor = new Thread(() -> {
                while (!server.isClosed()) {
                    try {
                        final Socket client = server.accept();
                        new Thread(() -> serve(client), "socks-client").start();
                    } catch (IOException e) {
                        break;
                    }
                }
            }, "socks-accept");
            acceptor.setDaemon(true);
            acceptor.start();
        } catch (IOException e) {
            serverSocket = null;
        }
    }

    public static synchronized void stop(Context context) {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
            serverSocket = null;
        }
    }

    public static synchronized int getPort(Context context) {
        return serverSocket == null ? 0 : serverSocket.getLocalPort();
    }

    /** The phone's Wi-Fi address, or 127.0.0.1 without one. */
    public static String getIp(Context context) {
        Context ctx = context != null ? context.getApplicationContext() : appContext;
        try {
            WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            int ip = wifi == null ? 0 : wifi.getConnectionInfo().getIpAddress();
            if (ip != 0) {
                return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
            }
        } catch (RuntimeException ignored) {
        }
        return "127.0.0.1";
    }

    private static void serve(Socket client) {
        try (Socket c = client) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            // greeting: VER NMETHODS METHODS...
            if (in.readUnsignedByte() != 5) return;
            in.skipBytes(in.readUnsignedByte());
            out.write(new byte[]{5, 0});
            // request: VER CMD RSV ATYP DST.ADDR DST.PORT
            in.readUnsignedByte();
            int cmd = in.readUnsignedByte();
            in.readUnsignedByte();
            int atyp = in.readUnsignedByte();
            String host;
            if (atyp == 1) {
                byte[] a = new byte[4];
                in.readFully(a);
                host = InetAddress.getByAddress(a).getHostAddress();
            } else if (atyp == 3) {
                byte[] a = new byte[in.readUnsignedByte()];
                in.readFully(a);
                host = new String(a, "US-ASCII");
            } else if (atyp == 4) {
                byte[] a = new byte[16];
                in.readFully(a);
                host = InetAddress.getByAddress(a).getHostAddress();
            } else {
                return;
            }
            int port = in.readUnsignedShort();
            if (cmd != 1) {
                out.write(new byte[]{5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            try (Socket remote = new Socket()) {
                InetAddress address = InetAddress.getByName(host);
                // Only other hosts are relayed to: the phone's own services are not opened to the network.
                if (address.isLoopbackAddress() || address.isAnyLocalAddress()) {
                    out.write(new byte[]{5, 2, 0, 1, 0, 0, 0, 0, 0, 0});
                    return;
                }
                remote.connect(new InetSocketAddress(address, port), 10000);
                out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                Thread up = new Thread(() -> pipe(in, remote), "socks-up");
                up.start();
                pipe(remote.getInputStream(), c);
                up.join();
            } catch (IOException e) {
                out.write(new byte[]{5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private static void pipe(InputStream from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = from.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }
}
