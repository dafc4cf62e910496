/*
 * Builds request URLs and sends them through the HttpRequester singleton. Credentials live in
 * static fields set through the setters, and each RequestConfig copies them when it is
 * constructed. In signed mode (the default), buildDxUrl appends auth, nonce, common, token, device
 * and body parameters, then adds a signature over them. In unsigned mode the body is simply
 * appended as a query string.
 */
package elvetia.gamebox;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;

public class HttpUtils {

    private static final boolean DEBUG = DebugConfig.enabled;
    private static String appKey;
    private static String appSecret;
    private static String accessToken;
    private static String deviceId;


    /**
     * The string is encoded as UTF-8 and posted with a default, signed config.
     */
    public static String requestUtf8(Context context, String url,
                                     String content) throws IOException {
        RequestConfig config = new RequestConfig();
        byte[] bytes = content.getBytes("UTF-8");
        return request(context, url, bytes, config);
    }

    public static String requestWithBody(Context context, String url, byte[] body) throws IOException {
        RequestConfig config = new RequestConfig();
        return request(context, url, body, config);
    }


    /**
     * The URL is rewritten by buildUrl before the POST, so signing happens per request and a new
     * nonce is used each time.
     */
    public static String request(Context context, String url,
                                 byte[] content, RequestConfig config) throws IOException {
        HttpRequester client = HttpRequester.getInstance();
        url = buildUrl(context, url, config);
        if (DEBUG) {
            Logger.info("HttpUtils", "request: " + url + ", content size: " + content.length + ", content: " + content);
        }
        return client.post(context, url, content, config);
    }

    public static void setAppCredentials(String appKey, String appSecret) {
        HttpUtils.appKey = appKey;
        HttpUtils.appSecret = appSecret;
    }

    /**
     * Parameters are sorted by key and concatenated as key+value, then the secret is appended. For
     * example, "?nonce=5&appkey=k&auth_ver=2" gives "appkeykauth_ver2nonce5" + secret. An empty
     * value becomes "-", and for a duplicate key the TreeMap keeps the last value. An unparsable
     * URL raises an IOException.
     */
    private static String computeSignature(String baseUrl, String appSecret) throws IOException {
        List<Pair<String, String>> pairs;
        try {
            URI uri = new URI(baseUrl);
            pairs = UrlQueryParser.parse(uri, "UTF-8");
        } catch (URISyntaxException e) {
            if (DEBUG) {
                Logger.warnWithException("HttpUtils", "failed to parse url: " + baseUrl, e);
            }
            throw new IOException("failed to parse url: " + baseUrl);
        }
        TreeMap<String, String> sortedPairs = new TreeMap<>();
        for (Pair<String, String> pair : pairs) {
            sortedPairs.put(pair.first, pair.second);
        }

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> param : sortedPairs.entrySet()) {
            sb.append(param.getKey());
            sb.append(TextUtils.isEmpty(param.getValue()) ? "-" : param.getValue());
        }
        sb.append(appSecret);
        return SignatureUtils.sign(sb.toString());
    }

    /**
     * Credential defaults are copied from HttpUtils' static fields when the config is built.
     * Setters called later do not change configs that already exist. The timeout defaults to 20
     * 000 ms.
     */
    public static class RequestConfig {
        public String appKey = HttpUtils.appKey;
        public String appSecret = HttpUtils.appSecret;
        public String accessToken = HttpUtils.accessToken;
        public String deviceId = HttpUtils.deviceId;
        public int timeoutMs = 20 * 1000;        // 默认20秒
        public String charset = "UTF-8";
        public boolean compressed = false;
        public boolean retryOnFailure = false;
        public int retriesDone;
        public int maxRetries;
        public boolean signed = true;
        public HashMap<String, String> headers;
        public HashMap<String, List<String>> multiValueHeaders;
        public List<String> cookies;
        public String body;
        public SSLContext sslContext;
    }

    private static String buildUrl(Context context, String baseUrl, RequestConfig config) throws IOException {
        if (config.signed) {
            return buildDxUrl(context, baseUrl, config.body, config.appKey, config.appSecret, config.accessToken, config.deviceId);
        } else {
            return appendQuery(baseUrl, config.body);
        }
    }

    /**
     * Examples with query "y=2": "a" gives "a?y=2", "a?" gives "a?y=2", and "a?x=1" gives
     * "a?x=1&y=2". A null or empty query returns the base unchanged.
     */
    private static String appendQuery(String baseUrl, String query) {
        if (TextUtils.isEmpty(query)) {
            return baseUrl;
        }
        StringBuilder url = new StringBuilder();
        url.append(baseUrl);
        if (!baseUrl.contains("?")) {
            url.append('?');
        } else if (!baseUrl.endsWith("?")) {
            url.append("&");
        }
        url.append(query);
        return url.toString();
    }

    /**
     * Returns "" if UTF-8 is unsupported. Callers check for this with isEmpty and skip the
     * parameter.
     */
    public static String encodeParam(String key, String value) {
        try {
            return URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * The nonce is the current time in milliseconds. A null appKey or appSecret falls back to
     * SdkConfig, and a null token is sent as dc=unknown. sc is added only for a non-empty
     * deviceId. The body is appended without encoding, so it must already be a valid query string.
     */
    public static String buildDxUrl(Context context, String baseUrl, String body, String appKey, String appSecret, String accessToken, String deviceId) throws IOException {
        long nonce = System.currentTimeMillis();
        StringBuilder baseUrlSb = new StringBuilder();
        baseUrlSb.append(baseUrl);
        if (!baseUrl.contains("?")) {
            baseUrlSb.append('?');
        } else if (!baseUrl.endsWith("?")) {
            baseUrlSb.append("&");
        }
        baseUrlSb.append("auth_ver" + "=" + "2");
        baseUrlSb.append("&" + "appkey" + "=" + (appKey == null ? SdkConfig.appKey : appKey));
        baseUrlSb.append("&" + "nonce" + "=" + nonce);

        String commonQuery = CommonParams.buildQuery(context);
        if (!TextUtils.isEmpty(commonQuery)) {
            baseUrlSb.append("&");
            baseUrlSb.append(commonQuery);
        }

        String tokenParam = encodeParam("dc", accessToken == null ? "unknown" : accessToken);
        if (!TextUtils.isEmpty(tokenParam)) {
            baseUrlSb.append("&");
            baseUrlSb.append(tokenParam);
        }

        if (!TextUtils.isEmpty(deviceId)) {
            String did = encodeParam("sc", deviceId);
            if (!TextUtils.isEmpty(did)) {
                baseUrlSb.append("&");
                baseUrlSb.append(did);
            }
        }
        if (!TextUtils.isEmpty(body)) {
            baseUrlSb.append("&");
            baseUrlSb.append(body);
        }

        String signature = computeSignature(baseUrlSb.toString(), appSecret == null ? SdkConfig.appSecret : appSecret);
        // the signature covers all params appended before it
        baseUrlSb.append("&" + "s" + "=" + signature);

        if (DEBUG) {
            Logger.info("HttpUtils", "appendDxUrlParams = " + baseUrlSb.toString());
        }
        return baseUrlSb.toString();
    }

    /**
     * The GET counterpart of request(). Here config.body supplies query parameters rather than a
     * payload.
     */
    public static String requestNoBody(Context context, String url, RequestConfig config) throws IOException {
        HttpRequester client = HttpRequester.getInstance();
        url = buildUrl(context, url, config);
        if (DEBUG) {
            Logger.info("HttpUtils", "request: " + url);
        }
        return client.get(context, url, config);
    }

    public static String requestWithStringBody(Context context, String url, String body) throws IOException {
        RequestConfig config = new RequestConfig();
        config.body = body;
        return requestNoBody(context, url, config);
    }

    public static void setDeviceId(String deviceId) {
        HttpUtils.deviceId = deviceId;
    }

    public static void setAccessToken(String accessToken) {
        HttpUtils.accessToken = accessToken;
    }

    /**
     * The exception message carries the HTTP status code.
     */
    public static class HttpStatusException extends IOException {
        public HttpStatusException(int code) {
            super("Http status exception-" + code);
        }
    }
}
