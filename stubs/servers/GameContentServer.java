// Stand-in for the game box backend's content endpoints (games, casual games, uploads, videos, creators, reports) on 127.0.0.1.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves the app's content API under /api/v1 from data it keeps: seed games, and whatever the
 * app uploads, publishes or reports (stored and served back). Point the app at it with
 * System.setProperty("gamebox.api.url", server.baseUrl()).
 */
public class GameContentServer {
    private HttpServer server;
    private int port;

    /** Cloud game areas ({"areaId":n,"apps":[...]}) served by cloud/game/list. */
    public final List<JSONObject> cloudGroups = Collections.synchronizedList(new ArrayList<>());
    /** Casual games ({name,pkg,icon_url,apk_url,desc}) served by casual and casual/{pkg}. */
    public final List<JSONObject> casualGames = Collections.synchronizedList(new ArrayList<>());
    /** H5 small games ({name,icon_url,desc,game_url,players}) served by game/list. */
    public final List<JSONObject> smallGames = Collections.synchronizedList(new ArrayList<>());
    /** Published videos, newest first. */
    public final List<JSONObject> videos = Collections.synchronizedList(new ArrayList<>());
    /** Users by id: info, and who follows whom. */
    public final Map<String, JSONObject> users = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, List<String>> follows = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Bodies PUT to upload urls, by object name. */
    public final Map<String, byte[]> uploads = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Object names handed out by common/uploadUrl, in order. */
    public final List<String> uploadNames = Collections.synchronizedList(new ArrayList<>());
    /** Posted tip-offs (reports) and log-outs. */
    public final List<JSONObject> tipOffs = Collections.synchronizedList(new ArrayList<>());
    public final AtomicInteger logouts = new AtomicInteger();
    /** The user id the requests act as (the logged-in user). */
    public volatile String currentUserId = "u1";

    private final AtomicInteger nextId = new AtomicInteger(100);

    public GameContentServer() {
        seed();
    }

    public static void main(String[] args) throws IOException {
        GameContentServer s = new GameContentServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("GameContentServer on " + s.baseUrl());
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
        // The seed games' APKs are served from files/ of this server.
        for (JSONObject g : snapshot(casualGames)) {
            try {
                g.put("apk_url", g.optString("apk_url").replace("http://127.0.0.1/", "http://127.0.0.1:" + this.port + "/"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /** The plainest APK: a zip holding an AndroidManifest.xml entry. */
    private static byte[] plainApk() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
                zip.putNextEntry(new java.util.zip.ZipEntry("AndroidManifest.xml"));
                zip.write(new byte[]{3, 0, 8, 0});
                zip.closeEntry();
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public int getPort() {
        return port;
    }

    /** The value for the "gamebox.api.url" property. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port + "/api/v1";
    }

    private void seed() {
        try {
            JSONArray apps = new JSONArray();
            for (int i = 1; i <= 6; i++) {
                apps.put(new JSONObject().put("id", i).put("name", "Cloud Game " + i).put("pkg", "com.cloud.game" + i)
                        .put("logo", "").put("cover", "").put("desc", "A cloud game").put("rate", 4.5).put("type", 1));
            }
            cloudGroups.add(new JSONObject().put("areaId", 1).put("title", "Hot").put("apps", apps));
            for (int i = 1; i <= 4; i++) {
                JSONObject newly = new JSONObject().put("newlyData", new JSONObject().put("playcount", 1000 * i).put("banner", "").put("hot", i == 1));
                casualGames.add(new JSONObject().put("name", "Casual Game " + i).put("pkg", "com.casual.game" + i)
                        .put("icon_url", "").put("apk_url", "http://127.0.0.1/files/casual" + i + ".apk").put("desc", newly.toString()));
                uploads.put("casual" + i + ".apk", plainApk());
            }
            for (int i = 1; i <= 3; i++) {
                smallGames.add(new JSONObject().put("name", "Small Game " + i).put("icon_url", "").put("desc", "An H5 game")
                        .put("game_url", "http://127.0.0.1/h5/" + i + "/index.html").put("players", String.valueOf(500 * i)));
            }
            users.put("u1", new JSONObject().put("userId", "u1").put("userName", "Player One").put("avatar", "").put("sex", "1"));
            users.put("u2", new JSONObject().put("userId", "u2").put("userName", "Player Two").put("avatar", "").put("sex", "2"));
            follows.put("u2", new ArrayList<>(Collections.singletonList("u1")));
            for (int i = 1; i <= 3; i++) {
                String author = i % 2 == 1 ? "u1" : "u2";
                videos.add(video("Gameplay clip " + i, "http://127.0.0.1/videos/clip" + i + ".mp4", "", 30 * i, author,
                        "Cloud Game " + i, "com.cloud.game" + i));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ── dispatch ────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int api = path.indexOf("/api/v1/");
        String p = api >= 0 ? path.substring(api + "/api/v1/".length()) : path.replaceFirst("^/", "");
        Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        byte[] body = readAll(ex.getRequestBody());
        try {
            Object reply = route(ex, method, p, query, body);
            if (reply == null) {
                send(ex, 404, "{\"message\":{\"code\":404,\"messageInfo\":\"not found\"}}");
            } else {
                send(ex, 200, reply.toString());
            }
        } catch (JSONException e) {
            send(ex, 400, "{\"message\":{\"code\":400,\"messageInfo\":\"bad request\"}}");
        }
    }

    private Object route(HttpExchange ex, String method, String p, Map<String, String> query, byte[] body) throws JSONException {
        if (method.equals("GET") && p.equals("cloud/game/list")) {
            return new JSONObject().put("message", ok()).put("result", new JSONObject().put("apps", new JSONArray(snapshot(cloudGroups))));
        }
        if (method.equals("GET") && p.equals("casual")) {
            int size = parseInt(query.get("page_size"), 30);
            List<JSONObject> list = snapshot(casualGames);
            return new JSONObject().put("message", ok()).put("data", new JSONArray(list.subList(0, Math.min(size, list.size()))));
        }
        if (method.equals("GET") && p.startsWith("casual/")) {
            String pkg = p.substring("casual/".length());
            for (JSONObject g : snapshot(casualGames)) {
                if (pkg.equals(g.optString("pkg"))) {
                    return new JSONObject().put("message", ok()).put("result", new JSONObject().put("name", g.optString("name"))
                            .put("pkg", pkg).put("iconUrl", g.optString("icon_url")).put("apkUrl", g.optString("apk_url")));
                }
            }
            return null;
        }
        if (method.equals("GET") && p.equals("game/list")) {
            return new JSONObject().put("message", ok()).put("result", new JSONArray(snapshot(smallGames)));
        }
        if (method.equals("GET") && p.equals("common/uploadUrl")) {
            String name = "obj" + nextId.incrementAndGet() + "." + query.getOrDefault("ext", "bin");
            uploadNames.add(name);
            String url = "http://127.0.0.1:" + port + "/upload/" + name;
            return new JSONObject().put("storageType", "local").put("objectName", name).put("url", url)
                    .put("header", new JSONArray().put(new JSONObject().put("key", "Content-Type").put("value", query.getOrDefault("contentType", "application/octet-stream"))))
                    .put("playUrl", "http://127.0.0.1:" + port + "/files/" + name);
        }
        if (method.equals("PUT") && p.startsWith("upload/")) {
            uploads.put(p.substring("upload/".length()), body);
            return new JSONObject().put("message", ok());
        }
        if (method.equals("GET") && p.startsWith("files/")) {
            byte[] data = uploads.get(p.substring("files/".length()));
            return data == null ? null : new String(data, StandardCharsets.ISO_8859_1);
        }
        if (method.equals("POST") && p.equals("videos")) {
            JSONObject in = new JSONObject(new String(body, StandardCharsets.UTF_8));
            JSONObject video = video(in.optString("title"), in.optString("fileUrl"), in.optString("imgUrl"),
                    parseInt(in.optString("duration"), 0), currentUserId, "", "");
            videos.add(0, video);
            return new JSONObject().put("message", ok()).put("result", video);
        }
        if (method.equals("GET") && (p.equals("videos/recommend") || p.equals("videos/attention") || p.equals("videos/attention/recommend"))) {
            // the followed feed of a user whose follows the server in front keeps: it names them
            String following = ex.getRequestHeaders().getFirst("x-following");
            List<String> only = !p.equals("videos/attention") ? null
                    : following != null ? java.util.Arrays.asList(following.split(",")) : followsOf(currentUserId);
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject v : snapshot(videos)) {
                if (only == null || only.contains(v.optString("userId"))) list.add(v);
            }
            return new JSONObject().put("message", ok()).put("result", new JSONArray(page(list, query)));
        }
        if (method.equals("GET") && p.startsWith("videos/user/")) {
            String id = p.substring("videos/user/".length());
            String userId = "0".equals(id) ? currentUserId : id;
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject v : snapshot(videos)) {
                if (userId.equals(v.optString("userId"))) list.add(v);
            }
            return new JSONObject().put("message", ok()).put("result", new JSONArray(page(list, query)));
        }
        if (method.equals("DELETE") && p.startsWith("videos/")) {
            int id = parseInt(p.substring("videos/".length()), -1);
            synchronized (videos) {
                boolean removed = videos.removeIf(v -> v.optInt("id") == id && currentUserId.equals(v.optString("userId")));
                return new JSONObject().put("message", removed ? ok() : new JSONObject().put("code", 404).put("messageInfo", "no such video"));
            }
        }
        if (method.equals("GET") && p.startsWith("users/info/")) {
            JSONObject info = userInfo(p.substring("users/info/".length()));
            return info == null ? null : new JSONObject().put("message", ok()).put("result", info);
        }
        if (method.equals("GET") && (p.equals("users/fans") || p.equals("users/attention"))) {
            JSONArray list = new JSONArray();
            for (String id : p.equals("users/fans") ? fansOf(currentUserId) : followsOf(currentUserId)) {
                JSONObject info = userInfo(id);
                if (info != null) list.put(info);
            }
            return new JSONObject().put("message", ok()).put("result", list);
        }
        if (method.equals("POST") && p.equals("users/tip-off")) {
            tipOffs.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
            return new JSONObject().put("message", ok());
        }
        if (method.equals("POST") && p.equals("users/logout")) {
            logouts.incrementAndGet();
            return new JSONObject().put("message", ok());
        }
        return null;
    }

    /** Adds a published video of a user (newest first) and returns it. */
    public JSONObject addVideo(String title, String url, String userId) throws JSONException {
        JSONObject v = video(title, url, "", 30, userId, "", "");
        videos.add(0, v);
        return v;
    }

    /**
     * A video under both names its readers use: the feed rows read VideoModel fields (url, cover,
     * authorName...), the publish reply reads play, imgUrl, userName...
     */
    private JSONObject video(String title, String url, String cover, int duration, String userId,
                             String gameName, String pkg) throws JSONException {
        JSONObject user = users.get(userId);
        String name = user == null ? "" : user.optString("userName");
        String avatar = user == null ? "" : user.optString("avatar");
        return new JSONObject().put("id", nextId.incrementAndGet()).put("title", title).put("type", "video")
                .put("url", url).put("play", url).put("fileUrl", url).put("cover", cover).put("imgUrl", cover)
                .put("duration", duration).put("userId", userId).put("authorName", name).put("userName", name)
                .put("avatarUrl", avatar).put("avatar", avatar).put("likeCount", 0).put("praiseNum", 0)
                .put("viewCount", 0).put("views", 0).put("liked", false).put("praised", false)
                .put("followed", false).put("attentioned", false).put("gameName", gameName).put("appName", gameName)
                .put("packageName", pkg).put("appPkg", pkg).put("gameIconUrl", "").put("iconUrl", "").put("md5", "")
                .put("playState", pkg.isEmpty() ? "0" : "1");
    }

    private JSONObject userInfo(String userId) throws JSONException {
        JSONObject u = users.get(userId);
        if (u == null) return null;
        int praise = 0;
        for (JSONObject v : snapshot(videos)) {
            if (userId.equals(v.optString("userId"))) praise += v.optInt("likeCount");
        }
        return new JSONObject(u.toString()).put("attentionNum", String.valueOf(followsOf(userId).size()))
                .put("fansNum", String.valueOf(fansOf(userId).size())).put("praiseNum", String.valueOf(praise))
                .put("attentioned", followsOf(currentUserId).contains(userId));
    }

    private List<String> followsOf(String userId) {
        List<String> list = follows.get(userId);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    private List<String> fansOf(String userId) {
        List<String> fans = new ArrayList<>();
        synchronized (follows) {
            for (Map.Entry<String, List<String>> e : follows.entrySet()) {
                if (e.getValue().contains(userId)) fans.add(e.getKey());
            }
        }
        return fans;
    }

    // ── helpers ─────────────────────────────────────────────────────────

    /** Page "page" (from 1) of "page_size" (default 10) items. */
    private static List<JSONObject> page(List<JSONObject> list, Map<String, String> query) {
        int page = Math.max(1, parseInt(query.get("page"), 1));
        int size = Math.max(1, parseInt(query.get("page_size"), 10));
        int from = Math.min(list.size(), (page - 1) * size);
        return list.subList(from, Math.min(list.size(), from + size));
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("code", 200).put("messageInfo", "ok");
    }

    private static List<JSONObject> snapshot(List<JSONObject> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                map.put(k, v);
            } catch (java.io.UnsupportedEncodingException ignored) {
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(code == 200 && !body.startsWith("{") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json; charset=utf-8" : "application/octet-stream");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
