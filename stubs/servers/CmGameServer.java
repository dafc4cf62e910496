// Stand-in for the mini-game SDK's servers (game layout and info, related games, account and
// token, VIP, play time, feedback, startup params, pop-ups, game pages and first-packet zips,
// loader scripts). Data is kept in memory; what the app posts is stored and served back.
package servers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CmGameServer extends LoopbackServer {
    private final Gson gson = new Gson();
    private final Map<String, JsonObject> games = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> gameFiles = new LinkedHashMap<>();
    private final Map<String, JsonArray> layouts = new LinkedHashMap<>();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<Long, JsonObject> vips = new LinkedHashMap<>();
    private final List<JsonObject> playTimes = new ArrayList<>();
    private final List<JsonObject> feedbacks = new ArrayList<>();
    private final JsonArray pops = new JsonArray();
    private String startupParams = "{}";
    private long nextUid = 10001;
    private int zipRequests;

    /** Starts on 127.0.0.1 (port 0: any free port) with two seed games on the "main" scene. */
    public synchronized CmGameServer start(int port) throws IOException {
        HttpServer server = bind(port);
        server.createContext("/", this::handle);
        server.start();
        addGame("1001", "Sky Jump", false);
        addGame("1002", "Stack Tower", true);
        addGame("1003", "Block Road", false);
        setLayout("main", gameListLayout("hot", "Hot games", "1001", "1002", "1003"));
        return this;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    // ---- data kept ----

    /** A game whose page (index.html + main.js) is served at /games/{id}/v1/. */
    public synchronized JsonObject addGame(String id, String name, boolean landscape) {
        String url = getBaseUrl() + "/games/" + id + "/v1/index.html";
        JsonObject info = new JsonObject();
        info.addProperty("game_id", id);
        info.addProperty("game_name", name);
        info.addProperty("game_icon_url", getBaseUrl() + "/games/" + id + "/icon.png");
        info.addProperty("game_icon_url_square", getBaseUrl() + "/games/" + id + "/icon.png");
        info.addProperty("slogan", name + "!");
        info.addProperty("game_type", "casual");
        JsonArray tags = new JsonArray();
        tags.add("casual");
        info.add("type_tag", tags);
        JsonObject h5 = new JsonObject();
        h5.addProperty("h5_game_url", url);
        h5.addProperty("h5_game_ver", "v1");
        info.add("h5Game", h5);
        JsonObject extend = new JsonObject();
        extend.addProperty("hp", landscape);
        info.add("extend", extend);
        games.put(id, info);
        Map<String, String> files = new LinkedHashMap<>();
        files.put("index.html", "<html><head><title>" + name + "</title><script src=\"main.js\"></script></head>"
                + "<body><h1>" + name + "</h1></body></html>");
        files.put("main.js", "window.GameJs && GameJs.onLoadEvent('game_main_start');");
        gameFiles.put(id, files);
        return info;
    }

    /** One "card_game_list" layout entry with its game ids. */
    public static JsonObject gameListLayout(String id, String title, String... gameIds) {
        JsonObject layout = new JsonObject();
        layout.addProperty("view", "card_game_list");
        layout.addProperty("id", id);
        JsonObject desc = new JsonObject();
        desc.addProperty("title", title);
        JsonArray data = new JsonArray();
        for (String gameId : gameIds) {
            data.add(gameId);
        }
        desc.add("data", data);
        layout.add("desc", desc);
        return layout;
    }

    public synchronized void setLayout(String scene, JsonObject... entries) {
        JsonArray array = new JsonArray();
        for (JsonObject entry : entries) {
            array.add(entry);
        }
        layouts.put(scene, array);
    }

    public synchronized void setVip(long uid, boolean vip, int level, long deadline) {
        JsonObject info = new JsonObject();
        info.addProperty("is_vip", vip);
        JsonObject base = new JsonObject();
        base.addProperty("level", level);
        base.addProperty("deadline", deadline);
        info.add("base", base);
        vips.put(uid, info);
    }

    public synchronized void setStartupParams(String params) {
        startupParams = params;
    }

    public synchronized void addPop(String scene, String title, String message, String target) {
        JsonObject pop = new JsonObject();
        pop.addProperty("scene", scene);
        pop.addProperty("title", title);
        pop.addProperty("message", message);
        pop.addProperty("target", target);
        pops.add(pop);
    }

    public synchronized List<JsonObject> getPlayTimes() {
        return new ArrayList<>(playTimes);
    }

    public synchronized List<JsonObject> getFeedbacks() {
        return new ArrayList<>(feedbacks);
    }

    public synchronized int getZipRequests() {
        return zipRequests;
    }

    public synchronized int getUserCount() {
        return users.size();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = read(ex.getRequestBody());
            JsonObject req = body.trim().startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : new JsonObject();
            synchronized (this) {
                route(ex, path, req);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void route(HttpExchange ex, String path, JsonObject req) throws IOException {
        switch (path) {
            case "/xyx_sdk/layout": {
                String scene = str(req, "scene", "main");
                JsonArray layout = layouts.get(scene);
                if (layout == null) {
                    json(ex, reply(1, "unknown scene"));
                    return;
                }
                JsonObject res = reply(0, "ok");
                res.add("layout", layout);
                res.add("data", wrappers(idsOf(layout)));
                json(ex, res);
                return;
            }
            case "/xyx_sdk/game/info": {
                List<String> ids = new ArrayList<>();
                if (req.has("game_ids")) {
                    for (JsonElement e : req.getAsJsonArray("game_ids")) {
                        ids.add(e.getAsString());
                    }
                }
                JsonObject res = reply(0, "ok");
                res.add("data", wrappers(ids));
                json(ex, res);
                return;
            }
            case "/xyx_sdk/game/related": {
                String gameId = str(req, "game_id", "");
                JsonArray related = new JsonArray();
                for (String id : games.keySet()) {
                    if (!id.equals(gameId)) {
                        JsonObject bean = new JsonObject();
                        bean.addProperty("game_id", id);
                        related.add(bean);
                    }
                }
                JsonObject res = reply(games.containsKey(gameId) ? 0 : 1, "ok");
                res.add("related_games", related);
                json(ex, res);
                return;
            }
            case "/xyx_sdk/account/login": {
                String payload = str(req, "restore_payload", "");
                JsonObject user = payload.isEmpty() ? null : users.get(payload);
                if (user == null) {
                    user = new JsonObject();
                    user.addProperty("uid", nextUid++);
                    user.addProperty("restore_payload", UUID.randomUUID().toString());
                    users.put(user.get("restore_payload").getAsString(), user);
                }
                user.addProperty("token", UUID.randomUUID().toString());
                JsonObject res = reply(0, "ok");
                res.add("user_info", user.deepCopy());
                json(ex, res);
                return;
            }
            case "/xyx_sdk/account/refresh": {
                JsonObject user = userByToken(str(req, "token", ""));
                if (user == null) {
                    json(ex, reply(2, "invalid token"));
                    return;
                }
                user.addProperty("token", UUID.randomUUID().toString());
                JsonObject res = reply(0, "ok");
                res.addProperty("refresh_token", user.get("token").getAsString());
                res.addProperty("restore_payload", user.get("restore_payload").getAsString());
                json(ex, res);
                return;
            }
            case "/xyx_sdk/account/gametoken": {
                JsonObject user = userByToken(str(req, "token", ""));
                JsonObject res = new JsonObject();
                if (user != null) {
                    String gameToken = "gt-" + user.get("uid").getAsLong() + "-" + UUID.randomUUID().toString().substring(0, 8);
                    user.addProperty("game_token", gameToken);
                    res.addProperty("game_token", gameToken);
                    res.addProperty("expire_time", System.currentTimeMillis() / 1000 + 3600);
                }
                json(ex, res);
                return;
            }
            case "/xyx_sdk/config/startup/params": {
                JsonObject res = reply(0, "ok");
                JsonObject params = new JsonObject();
                params.addProperty("startup_params", startupParams);
                res.add("params", params);
                json(ex, res);
                return;
            }
            case "/xyx_sdk/config/pop": {
                JsonObject res = reply(0, "ok");
                res.add("pops", pops.deepCopy());
                json(ex, res);
                return;
            }
            case "/vip/base/info": {
                long uid = req.has("common") ? req.getAsJsonObject("common").get("uid").getAsLong() : 0;
                JsonObject res = reply(0, "ok");
                JsonObject vip = vips.get(uid);
                if (vip != null) {
                    for (Map.Entry<String, JsonElement> e : vip.entrySet()) {
                        res.add(e.getKey(), e.getValue());
                    }
                }
                json(ex, res);
                return;
            }
            case "/api/gametime_report": {
                if ("POST".equals(ex.getRequestMethod())) {
                    playTimes.add(req);
                    json(ex, reply(0, "ok"));
                } else {
                    send(ex, 200, "application/json", gson.toJson(playTimes).getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            case "/sdk/feedback": {
                feedbacks.add(req);
                json(ex, reply(0, "ok"));
                return;
            }
            case "/sdk/feedback/index.html":
            case "/vip/center/index.html":
            case "/xyx_sdk/login/index.html":
            case "/xyx_sdk/lucky/index.html":
                html(ex, "<html><body><p>" + path + "</p><p>" + ex.getRequestURI().getRawQuery() + "</p></body></html>");
                return;
            case "/cmplaysdk/loader.js":
            case "/cmplaysdk2/loader.js":
            case "/cmplaysdk2/cm/funnygame/cmplay.2e834.js":
                send(ex, 200, "application/javascript",
                        ("window.cmplayLoaded='" + path + "';").getBytes(StandardCharsets.UTF_8));
                return;
            default:
                serveGameFile(ex, path);
        }
    }

    /** /games/{id}/{ver}/{file}, the first-packet zip resource_{id}_{ver}.zip, and icons. */
    private void serveGameFile(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        if (parts.length >= 4 && "games".equals(parts[1]) && gameFiles.containsKey(parts[2])) {
            Map<String, String> files = gameFiles.get(parts[2]);
            if (parts.length == 4 && "icon.png".equals(parts[3])) {
                send(ex, 200, "image/png", PNG);
                return;
            }
            if (parts.length == 5) {
                String file = parts[4];
                if (file.equals("resource_" + parts[2] + "_" + parts[3] + ".zip")) {
                    zipRequests++;
                    send(ex, 200, "application/zip", zip(parts[2], parts[3], files));
                    return;
                }
                if (files.containsKey(file)) {
                    send(ex, 200, file.endsWith(".js") ? "application/javascript" : "text/html",
                            files.get(file).getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
        }
        send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    /** Entries {id}/{ver}/{file}, as the SDK unpacks them under its "first" folder. */
    private static byte[] zip(String id, String ver, Map<String, String> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(id + "/" + ver + "/"));
            zip.closeEntry();
            for (Map.Entry<String, String> e : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(id + "/" + ver + "/" + e.getKey()));
                zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private JsonObject userByToken(String token) {
        for (JsonObject user : users.values()) {
            if (!token.isEmpty() && token.equals(user.get("token").getAsString())) {
                return user;
            }
        }
        return null;
    }

    private List<String> idsOf(JsonArray layout) {
        List<String> ids = new ArrayList<>();
        for (JsonElement e : layout) {
            JsonObject desc = e.getAsJsonObject().getAsJsonObject("desc");
            if (desc != null && desc.has("data") && desc.get("data").isJsonArray()) {
                for (JsonElement d : desc.getAsJsonArray("data")) {
                    if (d.isJsonPrimitive()) {
                        ids.add(d.getAsString());
                    } else if (d.isJsonObject() && d.getAsJsonObject().has("desc")) {
                        JsonArray inner = new JsonArray();
                        inner.add(d);
                        JsonObject tabDesc = d.getAsJsonObject().getAsJsonObject("desc");
                        if (tabDesc.has("data") && tabDesc.get("data").isJsonArray()) {
                            ids.addAll(idsOf(tabDesc.getAsJsonArray("data")));
                        }
                    }
                }
            }
        }
        return ids;
    }

    private JsonArray wrappers(List<String> ids) {
        JsonArray data = new JsonArray();
        for (String id : ids) {
            JsonObject info = games.get(id);
            if (info != null) {
                JsonObject wrapper = new JsonObject();
                wrapper.addProperty("game_id", id);
                wrapper.add("info", info.deepCopy());
                data.add(wrapper);
            }
        }
        return data;
    }

    private static JsonObject reply(int ret, String msg) {
        JsonObject common = new JsonObject();
        common.addProperty("ret", ret);
        common.addProperty("msg", msg);
        JsonObject res = new JsonObject();
        res.add("resp_common", common);
        return res;
    }

    private static String str(JsonObject obj, String key, String def) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : def;
    }

    private void json(HttpExchange ex, JsonObject obj) throws IOException {
        send(ex, 200, "application/json", gson.toJson(obj).getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange ex, String html) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** A 1x1 grey PNG for game icons. */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mN4/Z/hPwAHVAL+0dB3WQAAAABJRU5ErkJggg==");

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8092;
        CmGameServer s = new CmGameServer().start(port);
        System.out.println("CmGameServer at " + s.getBaseUrl());
    }
}
