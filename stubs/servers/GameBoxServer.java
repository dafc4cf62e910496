// Stand-in for the game box backend (api.app.example/api/v1; setting gamebox.api.url): a JDK
// HttpServer on 127.0.0.1 answering the endpoints the app calls from data it keeps in memory.
// Users are found by the accessToken header, else by the device token "tk". Other parts add
// endpoints with route()/seed().
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GameBoxServer extends LoopbackServer {
    public static final long DAY_MS = 24L * 3600 * 1000;
    public static final String BASE_PATH = "/api/v1/";

    /** One request as the server saw it. */
    public static class Request {
        public String method;
        public String path;
        public Map<String, String> query = new LinkedHashMap<>();
        public Map<String, String> form = new LinkedHashMap<>();
        public Map<String, String> headers = new LinkedHashMap<>();
        public String body = "";

        public String param(String name) {
            return form.containsKey(name) ? form.get(name) : query.get(name);
        }
    }

    /** Answers one request with a JSON body, or null for 404. */
    public interface Route {
        String answer(Request request) throws Exception;
    }

    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<String, String> seeded = new ConcurrentHashMap<>();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final Map<String, String> userIdByKey = new ConcurrentHashMap<>();
    private final List<JSONObject> videos = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final List<JSONObject> articles = Collections.synchronizedList(new ArrayList<JSONObject>());
    private volatile boolean openGame;
    private volatile String fallbackBaseUrl;
    private volatile int inviterDays = 2;
    private volatile int inviteeDays = 1;
    private int nextUserId = 1000;
    private int nextVideoId = 1;
    private int nextArticleId = 1;

    public GameBoxServer() {
    }

    public GameBoxServer(int port) throws IOException {
        start(port);
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public synchronized GameBoxServer start(int port) throws IOException {
        HttpServer server = bind(port);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** The value for the gamebox.api.url setting. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/api/v1";
    }

    // ---- seeding -------------------------------------------------------------------------

    /** Adds or replaces the handler for "METHOD path" (path without the api prefix, e.g. "GET cloud/game/list"); "*" matches any method. */
    public void route(String method, String path, Route route) {
        routes.put(method.toUpperCase() + " " + path, route);
    }

    /** A fixed reply for a path (any method). */
    public void seed(String path, String json) {
        seeded.put(path, json);
    }

    /**
     * Requests this server does not answer (and the video feeds) go on to another stand-in on
     * this machine, e.g. GameContentServer's base url, so one gamebox.api.url serves both. Users and
     * follows stay here: a user held there (a creator) is taken over on first use, and the followed
     * feed goes there naming the follows kept here.
     */
    public void setFallback(String baseUrl) {
        fallbackBaseUrl = baseUrl;
    }

    public void setOpenGame(boolean open) {
        openGame = open;
    }

    public void setInviteDays(int inviter, int invitee) {
        inviterDays = inviter;
        inviteeDays = invitee;
    }

    /** Adds a video to the feeds; returns it with its id. */
    public JSONObject addVideo(String title, String url, String authorId, String authorName) throws Exception {
        JSONObject v = new JSONObject();
        synchronized (this) {
            v.put("id", nextVideoId++);
        }
        v.put("title", title).put("url", url).put("cover", url + ".jpg").put("userId", authorId)
                .put("authorName", authorName).put("likeCount", 0).put("viewCount", 0).put("type", "video");
        videos.add(v);
        return v;
    }

    /** Adds a strategy article (type 1) for a game; returns it with its id. */
    public JSONObject addArticle(String gameId, String title, String html) throws Exception {
        JSONObject a = new JSONObject();
        synchronized (this) {
            a.put("id", nextArticleId++);
        }
        a.put("gameId", gameId).put("title", title).put("content", html).put("type", 1);
        articles.add(a);
        return a;
    }

    /** A user known by this access token (as after a sign-in). */
    public JSONObject addUser(String accessToken, String userName) throws Exception {
        JSONObject user = newUser(userName);
        user.put("accessToken", accessToken);
        userIdByKey.put(accessToken, user.getString("userId"));
        return user;
    }

    public JSONObject findUser(String userId) {
        return users.get(userId);
    }

    public List<Request> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    // ---- handling -------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        Request req = new Request();
        try {
            req.method = exchange.getRequestMethod().toUpperCase();
            String fullPath = exchange.getRequestURI().getPath();
            req.path = fullPath.startsWith(BASE_PATH) ? fullPath.substring(BASE_PATH.length()) : fullPath.replaceFirst("^/", "");
            parseParams(exchange.getRequestURI().getRawQuery(), req.query);
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                if (!h.getValue().isEmpty()) {
                    req.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
                }
            }
            req.body = readAll(exchange.getRequestBody());
            String type = req.headers.get("content-type");
            if (req.body.length() > 0 && req.body.trim().startsWith("{")) {
                JSONObject json = new JSONObject(req.body);
                for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String k = it.next();
                    req.form.put(k, json.optString(k));
                }
            } else if (req.body.length() > 0 && (type == null || type.contains("form") || type.contains("json"))) {
                parseParams(req.body, req.form);
            }
            requests.add(req);
            if (fallbackBaseUrl != null && req.path.equals("videos/attention")) {
                // the follows kept here pick the followed feed's authors there
                req.headers.put("x-following", join(currentUser(req).getJSONArray("following")));
            }
            if (fallbackBaseUrl != null && (req.path.startsWith("videos") || answerLocally(req) == null)) {
                forward(exchange, req);
                return;
            }
            String answer = answer(req);
            if (answer == null) {
                send(exchange, 404, "{\"message\":{\"code\":\"404\",\"msg\":\"not found\"}}");
            } else {
                send(exchange, 200, answer);
            }
        } catch (Exception e) {
            send(exchange, 500, "{\"message\":{\"code\":\"500\",\"msg\":\"" + e + "\"}}");
        }
    }

    /** Whether a route, a seed or a built-in endpoint takes this path (non-null when it does). */
    private Object answerLocally(Request req) {
        String p = req.path;
        if (routes.containsKey(req.method + " " + p) || routes.containsKey("* " + p) || seeded.containsKey(p)) {
            return Boolean.TRUE;
        }
        if (p.equals("config/lc") || p.equals("users/login") || p.equals("users/logout") || p.equals("users/loadByToken")
                || p.startsWith("users/info/") || p.equals("users/addDays") || p.equals("users/vcode")
                || p.equals("users/invite") || p.startsWith("users/attention/") || p.startsWith("articles/")) {
            return Boolean.TRUE;
        }
        return null;
    }

    private void forward(HttpExchange exchange, Request req) throws IOException {
        String raw = exchange.getRequestURI().getRawQuery();
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(
                fallbackBaseUrl + "/" + req.path + (raw == null ? "" : "?" + raw)).openConnection();
        conn.setRequestMethod(req.method);
        for (Map.Entry<String, String> h : req.headers.entrySet()) {
            if (!h.getKey().equals("content-length") && !h.getKey().equals("host")) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
        }
        if (req.body.length() > 0 && !req.method.equals("GET")) {
            conn.setDoOutput(true);
            conn.getOutputStream().write(req.body.getBytes(StandardCharsets.UTF_8));
        }
        int status = conn.getResponseCode();
        InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
        send(exchange, status, in == null ? "" : readAll(in));
    }

    private String answer(Request req) throws Exception {
        Route route = routes.get(req.method + " " + req.path);
        if (route == null) {
            route = routes.get("* " + req.path);
        }
        if (route != null) {
            return route.answer(req);
        }
        if (seeded.containsKey(req.path)) {
            return seeded.get(req.path);
        }
        String p = req.path;
        if (p.equals("config/lc")) {
            return ok(new JSONObject().put("openGame", openGame));
        }
        if (p.equals("users/login")) {
            return login(req);
        }
        if (p.equals("users/logout")) {
            String token = req.headers.get("accesstoken");
            if (token != null) {
                userIdByKey.remove(token);
            }
            return ok(new JSONObject());
        }
        if (p.equals("users/loadByToken") || p.equals("users/info/0")) {
            return ok(userView(currentUser(req)));
        }
        if (p.startsWith("users/info/")) {
            String id = p.substring("users/info/".length());
            JSONObject user = userOf(id);
            return user == null ? fail(404, "no such user")
                    : ok(userView(user).put("attentioned", contains(currentUser(req).getJSONArray("following"), id)));
        }
        if (p.equals("users/addDays")) {
            JSONObject user = currentUser(req);
            addVipDays(user, Integer.parseInt(req.param("days") == null ? "1" : req.param("days")));
            return ok(userView(user));
        }
        if (p.equals("users/vcode")) {
            return ok(new JSONObject().put("vcode", currentUser(req).getString("vcode")));
        }
        if (p.equals("users/invite")) {
            return invite(req);
        }
        if (p.startsWith("users/attention/")) {
            return attention(req, p.substring("users/attention/".length()));
        }
        if (p.equals("videos/recommend")) {
            return page(videos, req, null);
        }
        if (p.equals("videos/attention") || p.equals("videos/attention/recommend")) {
            JSONObject user = currentUser(req);
            return page(videos, req, p.equals("videos/attention") ? user.optJSONArray("following") : null);
        }
        if (p.startsWith("videos/user/")) {
            String id = p.substring("videos/user/".length());
            String userId = "0".equals(id) ? currentUser(req).getString("userId") : id;
            JSONArray only = new JSONArray().put(userId);
            return page(videos, req, only);
        }
        if (p.equals("articles/recommend")) {
            return articles(req);
        }
        if (p.startsWith("articles/")) {
            String id = p.substring("articles/".length());
            synchronized (articles) {
                for (JSONObject a : articles) {
                    if (a.optString("id").equals(id)) {
                        return new JSONObject().put("flag", "success").put("data", new JSONObject().put("obj", a)).toString();
                    }
                }
            }
            return new JSONObject().put("flag", "fail").toString();
        }
        return null;
    }

    private synchronized JSONObject newUser(String userName) throws Exception {
        return newUser(String.valueOf(nextUserId++), userName);
    }

    private synchronized JSONObject newUser(String id, String userName) throws Exception {
        JSONObject user = new JSONObject();
        user.put("userId", id).put("userName", userName).put("avatar", "").put("sex", "")
                .put("vcode", "V" + id).put("inviteTimes", 0).put("totalAwardedDays", 0)
                .put("vipExpirationTime", 0L).put("invitedBy", "").put("following", new JSONArray())
                .put("fansNum", 0).put("praiseNum", 0);
        users.put(id, user);
        return user;
    }

    /**
     * A user kept here, else one the server behind this one holds (its creators), taken over on
     * first use so that its follows and fans are kept here like any other's.
     */
    private JSONObject userOf(String id) throws Exception {
        JSONObject user = users.get(id);
        if (user != null || fallbackBaseUrl == null) {
            return user;
        }
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(
                fallbackBaseUrl + "/users/info/" + java.net.URLEncoder.encode(id, "UTF-8")).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        JSONObject found = conn.getResponseCode() == 200 ? new JSONObject(readAll(conn.getInputStream())).optJSONObject("result") : null;
        if (found == null) {
            return null;
        }
        synchronized (this) {
            if (!users.containsKey(id)) {
                newUser(id, found.optString("userName")).put("avatar", found.optString("avatar")).put("sex", found.optString("sex"))
                        .put("fansNum", found.optInt("fansNum")).put("praiseNum", found.optInt("praiseNum"));
            }
            return users.get(id);
        }
    }

    /** The user of the access token, else of the device token (made on first use). */
    private JSONObject currentUser(Request req) throws Exception {
        String token = req.headers.get("accesstoken");
        String key = token != null && !token.isEmpty() ? token : "tk:" + req.query.get("tk");
        String id = userIdByKey.get(key);
        if (id == null || !users.containsKey(id)) {
            JSONObject user = newUser("游客");
            userIdByKey.put(key, user.getString("userId"));
            return user;
        }
        return users.get(id);
    }

    private JSONObject userView(JSONObject user) throws Exception {
        JSONObject view = new JSONObject(user.toString());
        view.put("attentionNum", user.getJSONArray("following").length());
        long left = user.optLong("vipExpirationTime") - System.currentTimeMillis();
        view.put("vipLeftDays", left > 0 ? (int) Math.ceil(left / (double) DAY_MS) : 0);
        view.remove("following");
        return view;
    }

    private void addVipDays(JSONObject user, int days) throws Exception {
        long now = System.currentTimeMillis();
        long base = Math.max(now, user.optLong("vipExpirationTime"));
        user.put("vipExpirationTime", base + days * DAY_MS);
        user.put("totalAwardedDays", user.optInt("totalAwardedDays") + days);
    }

    private String login(Request req) throws Exception {
        String platform = req.param("platform");
        String openId = req.param("uid") != null ? req.param("uid") : req.param("openid");
        String key = "login:" + platform + ":" + openId;
        JSONObject user;
        String id = userIdByKey.get(key);
        if (id == null) {
            user = newUser(req.param("name") == null ? "玩家" : req.param("name"));
            user.put("avatar", req.param("iconurl") == null ? "" : req.param("iconurl"));
            userIdByKey.put(key, user.getString("userId"));
        } else {
            user = users.get(id);
        }
        String token = "t" + user.getString("userId") + "x" + Long.toHexString(System.nanoTime());
        userIdByKey.put(token, user.getString("userId"));
        JSONObject view = userView(user);
        view.put("accessToken", token);
        return ok(view);
    }

    /** 200 done, 2100 unknown code, 2101 own code, 2102 already invited. */
    private String invite(Request req) throws Exception {
        JSONObject me = currentUser(req);
        String code = req.param("vcode");
        JSONObject inviter = null;
        for (JSONObject u : users.values()) {
            if (u.optString("vcode").equalsIgnoreCase(code == null ? "" : code.trim())) {
                inviter = u;
            }
        }
        if (inviter == null) {
            return fail(2100, "invite code not found");
        }
        if (inviter == me) {
            return fail(2101, "own invite code");
        }
        if (!me.optString("invitedBy").isEmpty()) {
            return fail(2102, "already invited");
        }
        me.put("invitedBy", inviter.getString("userId"));
        addVipDays(me, inviteeDays);
        addVipDays(inviter, inviterDays);
        inviter.put("inviteTimes", inviter.optInt("inviteTimes") + 1);
        return ok(userView(me));
    }

    /** POST follows, DELETE unfollows. */
    private String attention(Request req, String targetId) throws Exception {
        JSONObject me = currentUser(req);
        JSONObject target = userOf(targetId);
        if (target == null) {
            return fail(404, "no such user");
        }
        JSONArray following = me.getJSONArray("following");
        int at = -1;
        for (int i = 0; i < following.length(); i++) {
            if (following.getString(i).equals(targetId)) {
                at = i;
            }
        }
        if ("DELETE".equals(req.method)) {
            if (at >= 0) {
                following.remove(at);
                target.put("fansNum", Math.max(0, target.optInt("fansNum") - 1));
            }
        } else if (at < 0) {
            following.put(targetId);
            target.put("fansNum", target.optInt("fansNum") + 1);
        }
        return ok(new JSONObject().put("attentioned", !"DELETE".equals(req.method)));
    }

    private String page(List<JSONObject> all, Request req, JSONArray onlyAuthors) throws Exception {
        int page = parseInt(req.query.get("page"), 1);
        int size = parseInt(req.query.get("size"), 10);
        List<JSONObject> picked = new ArrayList<>();
        synchronized (all) {
            for (JSONObject v : all) {
                if (onlyAuthors == null || contains(onlyAuthors, v.optString("userId"))) {
                    picked.add(v);
                }
            }
        }
        JSONArray result = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(picked.size(), page * size); i++) {
            result.put(picked.get(i));
        }
        return new JSONObject().put("message", message(200, "ok")).put("result", result).toString();
    }

    private String articles(Request req) throws Exception {
        int page = parseInt(req.query.get("page"), 1);
        int size = parseInt(req.query.get("size"), 10);
        String gameIds = req.query.get("gameId");
        List<JSONObject> picked = new ArrayList<>();
        synchronized (articles) {
            for (JSONObject a : articles) {
                if (gameIds == null || gameIds.isEmpty() || ("," + gameIds.replaceAll("[\\[\\] ]", "") + ",").contains("," + a.optString("gameId") + ",")) {
                    picked.add(a);
                }
            }
        }
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(picked.size(), page * size); i++) {
            JSONObject a = picked.get(i);
            list.put(new JSONObject().put("type", 1).put("data_id", a.optString("id")).put("art_data", new JSONObject()
                    .put("art_id", a.optString("id")).put("title", a.optString("title"))
                    .put("game_name", a.optString("gameName")).put("art_img", a.optString("img"))));
        }
        return new JSONObject().put("flag", "success").put("data", new JSONObject().put("list", list)).toString();
    }

    private static String join(JSONArray array) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            out.append(i == 0 ? "" : ",").append(array.optString(i));
        }
        return out.toString();
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject message(int code, String msg) throws Exception {
        return new JSONObject().put("code", String.valueOf(code)).put("msg", msg).put("serverTime", System.currentTimeMillis());
    }

    private static String ok(JSONObject result) throws Exception {
        return new JSONObject().put("message", message(200, "ok")).put("result", result).toString();
    }

    private static String fail(int code, String msg) throws Exception {
        return new JSONObject().put("message", message(code, msg)).toString();
    }

    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return def;
        }
    }

    private static void parseParams(String raw, Map<String, String> into) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
