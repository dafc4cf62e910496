// Stand-in for the cloud player's library update server (system property "gamebox.lib.url",
// http://127.0.0.1:<port>): /lib/check answers the MD5 and address of the library zip,
// /lib/libredfinger_qn.zip serves a zip holding libredfinger_qn.so with the bytes it was given
// (the built stand-in player library). The DES bodyParams of each check are decoded and kept.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import elvetia.gamebox.DesCipher;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PlayLibServer extends LoopbackServer {
    private final byte[] zip;
    private final List<String> checks = new ArrayList<>();
    private int downloads;

    public PlayLibServer(byte[] libraryBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            zos.putNextEntry(new ZipEntry("libredfinger_qn.so"));
            zos.write(libraryBytes);
            zos.closeEntry();
        }
        zip = out.toByteArray();
    }

    public synchronized PlayLibServer start(int port) throws IOException {
        HttpServer server = bind(port);
        server.createContext("/lib/check", this::check);
        server.createContext("/lib/libredfinger_qn.zip", this::download);
        server.start();
        return this;
    }

    /** The value for the system property "gamebox.lib.url". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The decoded bodyParams of each check, e.g. {"originType":"132","sdkVersion":"2.1.6"}. */
    public synchronized List<String> getChecks() {
        return new ArrayList<>(checks);
    }

    public synchronized int getDownloads() {
        return downloads;
    }

    private void check(HttpExchange exchange) throws IOException {
        String bodyParams = null;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String part : query.split("&")) {
                if (part.startsWith("bodyParams=")) {
                    bodyParams = URLDecoder.decode(part.substring("bodyParams=".length()), "UTF-8");
                }
            }
        }
        JSONObject reply = new JSONObject();
        try {
            synchronized (this) {
                checks.add(desDecrypt(bodyParams));
            }
            reply.put("resultCode", 0);
            reply.put("resultInfo", DesCipher.toHex(MessageDigest.getInstance("MD5").digest(zip)));
            reply.put("zipAddress", getBaseUrl() + "/lib/libredfinger_qn.zip");
        } catch (Exception e) {
            try {
                reply.put("resultCode", 1);
            } catch (Exception ignored) {
            }
        }
        send(exchange, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        synchronized (this) {
            downloads++;
        }
        send(exchange, zip);
    }

    /** DES/ECB with the SDK's default key, hex in. */
    private static String desDecrypt(String hex) throws Exception {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("CHANGEME".getBytes(StandardCharsets.UTF_8), "DES"));
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
