// Stand-in for the cloud-game SDK's service (system property "gamebox.sdk.url", base
// http://127.0.0.1:<port>/): device apply / release / identity, the device queue and the
// session reports. Request bodies are {"createTime","msg"} with msg encrypted by CryptoUtils under
// the app secret; URLs carry the auth_ver=2 signature, which is checked. State is kept in memory.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import elvetia.gamebox.CryptoUtils;
import elvetia.gamebox.SignatureUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class CloudGameServer extends LoopbackServer {
    private final String secret;
    /** padCode -> cuid using it, or null when free. */
    private final Map<String, String> pads = new LinkedHashMap<>();
    /** cuid -> granted padCode. */
    private final Map<String, String> grants = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final List<String> queue = new ArrayList<>();
    private final Map<String, JSONObject> baseInfos = new LinkedHashMap<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private final List<String> paths = new ArrayList<>();
    private int totalTime = 3600;

    /** secret: the app secret the SDK was given (SdkConfig.appSecret; null when not set). */
    public CloudGameServer(String secret) {
        this.secret = String.valueOf(secret);
    }

    /** Starts on 127.0.0.1 (port 0: any free port) with the given number of free devices. */
    public synchronized CloudGameServer start(int port, int deviceCount) throws IOException {
        for (int i = 1; i <= deviceCount; i++) {
            pads.put("P" + i, null);
        }
        HttpServer server = bind(port);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** The value for the system property "gamebox.sdk.url". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** Adds a free device, e.g. to let the queue's head get one. */
    public synchronized void addDevice(String padCode) {
        pads.put(padCode, null);
    }

    public synchronized void setTotalTime(int seconds) {
        totalTime = seconds;
    }

    public synchronized List<String> getPaths() {
        return new ArrayList<>(paths);
    }

    public synchronized JSONObject getBaseInfo(String padCode) {
        return baseInfos.get(padCode);
    }

    public synchronized List<JSONObject> getReports() {
        return new ArrayList<>(reports);
    }

    public synchronized List<String> getQueue() {
        return new ArrayList<>(queue);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String reply;
        int status = 200;
        try {
            if (!signatureOk(exchange.getRequestURI().getRawQuery())) {
                status = 401;
                reply = "{\"error\":\"bad signature\"}";
            } else {
                JSONObject body = decryptBody(readBody(exchange));
                synchronized (this) {
                    paths.add(path);
                    reply = route(path, body).toString();
                }
            }
        } catch (Exception e) {
            status = 400;
            reply = "{\"error\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String path, JSONObject body) throws JSONException {
        String cuid = body.optString("cuid");
        JSONObject response = new JSONObject();
        if (path.endsWith("/device/apply")) {
            String pad = grantFreePad(cuid);
            if (pad != null) {
                putDevice(response, cuid, pad);
                response.put("status", 0);
            } else if (body.optBoolean("playQueue")) {
                enqueue(cuid);
                response.put("status", 1);
                putRank(response, cuid);
                response.put("playQueueCount", queue.size());
                response.put("supportPlayQueue", true);
            } else {
                // No device and no queue wanted: status 1 without queue data.
                response.put("status", 1);
            }
        } else if (path.endsWith("/device/baseinfo")) {
            baseInfos.put(body.optString("padCode"), body);
            response.put("status", 0);
        } else if (path.endsWith("/device/disconnect")) {
            release(body.optString("padCode"));
            response.put("status", 0);
        } else if (path.endsWith("/play/queue/in")) {
            if (!grantQueued(cuid, response)) {
                enqueue(cuid);
                grantQueued(cuid, response);
            }
        } else if (path.endsWith("/play/queue/info")) {
            grantQueued(cuid, response);
        } else if (path.endsWith("/play/queue/jump")) {
            int index = queue.indexOf(cuid);
            // Only members above the normal level may jump.
            if (index > 0 && body.optInt("memberLevel") > 0) {
                queue.remove(index);
                queue.add(Math.max(0, index - body.optInt("jumpCount")), cuid);
            }
            response.put("status", index >= 0 ? 0 : 1);
            if (index >= 0) {
                putRank(response, cuid);
            }
        } else if (path.endsWith("/play/queue/exit")) {
            response.put("status", queue.remove(cuid) ? 0 : 1);
        } else if (path.endsWith("/report/android")) {
            reports.add(body);
            JSONObject header = new JSONObject();
            header.put("status", 200);
            return new JSONObject().put("responseHeader", header);
        } else {
            response.put("status", 404);
        }
        return new JSONObject().put("response", response);
    }

    /** Fills queueRanking 0 and the device when one is free for the queue's head; else the rank. */
    private boolean grantQueued(String cuid, JSONObject response) throws JSONException {
        String granted = grants.get(cuid);
        if (granted == null && !queue.isEmpty() && queue.get(0).equals(cuid)) {
            granted = grantFreePad(cuid);
            if (granted != null) {
                queue.remove(cuid);
            }
        }
        if (granted != null) {
            response.put("queueRanking", 0);
            putDevice(response, cuid, granted);
            return true;
        }
        if (queue.contains(cuid)) {
            putRank(response, cuid);
            return true;
        }
        return false;
    }

    private void enqueue(String cuid) {
        if (!queue.contains(cuid)) {
            queue.add(cuid);
        }
    }

    private void putRank(JSONObject response, String cuid) throws JSONException {
        int rank = queue.indexOf(cuid) + 1;
        response.put("queueRanking", rank);
        response.put("queueWaitTime", rank * 2);
    }

    private String grantFreePad(String cuid) {
        String existing = grants.get(cuid);
        if (existing != null) {
            return existing;
        }
        for (Map.Entry<String, String> pad : pads.entrySet()) {
            if (pad.getValue() == null) {
                pad.setValue(cuid);
                grants.put(cuid, pad.getKey());
                tokens.put(pad.getKey(), UUID.randomUUID().toString());
                return pad.getKey();
            }
        }
        return null;
    }

    private void putDevice(JSONObject response, String cuid, String pad) throws JSONException {
        response.put("padCode", pad);
        response.put("deviceToken", tokens.get(pad));
        response.put("usedTime", 0);
        response.put("totalTime", totalTime);
        JSONObject demoAdapt = new JSONObject();
        demoAdapt.put("GOP", 60);
        demoAdapt.put("bitRate", 2000);
        demoAdapt.put("compressionType", 1);
        demoAdapt.put("maxDescentFrame", 30);
        demoAdapt.put("minDescentFrame", 15);
        demoAdapt.put("maxFrameRate", 30);
        demoAdapt.put("minFrameRate", 15);
        demoAdapt.put("picQuality", 1);
        demoAdapt.put("resolution", 720);
        demoAdapt.put("sound", 1);
        response.put("app", new JSONObject().put("demoAdapt", demoAdapt));
    }

    private void release(String padCode) {
        String cuid = pads.get(padCode);
        if (cuid != null) {
            pads.put(padCode, null);
            grants.remove(cuid);
            tokens.remove(padCode);
        }
    }

    private boolean signatureOk(String rawQuery) throws IOException {
        if (rawQuery == null) {
            return false;
        }
        TreeMap<String, String> params = new TreeMap<>();
        String signature = null;
        for (String part : rawQuery.split("&")) {
            int eq = part.indexOf('=');
            String name = URLDecoder.decode(eq >= 0 ? part.substring(0, eq) : part, "UTF-8");
            String value = URLDecoder.decode(eq >= 0 ? part.substring(eq + 1) : "", "UTF-8");
            if (name.equals("s")) {
                signature = value;
            } else {
                params.put(name, value);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            sb.append(param.getKey()).append(param.getValue().isEmpty() ? "-" : param.getValue());
        }
        sb.append(secret);
        return "2".equals(params.get("auth_ver")) && SignatureUtils.sign(sb.toString()).equals(signature);
    }

    private JSONObject decryptBody(String text) throws JSONException {
        if (text.isEmpty()) {
            return new JSONObject();
        }
        JSONObject wrapper = new JSONObject(text);
        return new JSONObject(CryptoUtils.decrypt(secret, wrapper.getLong("createTime"), wrapper.getString("msg")));
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
