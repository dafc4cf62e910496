/*
 * Builds a URL query string of key=value pairs joined by "&" from a map, URL-encoding both sides,
 * and adds map entries only when their value is non-empty.
 */
package elvetia.gamebox;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class UrlParams {

	/**
	 * 使用url组件格式创建url query
	 */
	public static String buildQuery(HashMap<String, String> exts, String charset) {
		StringBuilder q = new StringBuilder();
		// HashMap iteration order is not defined, so the order of the pairs follows the map rather
		// than the order of insertion.
		for (String key: exts.keySet()) {
			String value = exts.get(key);
			key = urlEncode(key, charset);
			// A null value still emits its key, as "key=".
			if (value == null) {
				value = "";
			} else {
				value = urlEncode(value, charset);
			}
			if (q.length() > 0) {
				q.append("&");
			}
			q.append(key).append("=").append(value);
		}
		return q.toString();
	}

	private static String urlEncode(String str, String charset) {
		try {
			// A null charset falls back to ISO-8859-1.
			str = URLEncoder.encode(str, charset == null ? "ISO-8859-1" : charset);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
		return str;
	}

	public static void putIfNotEmpty(String key, String value, HashMap<String, String> maps) {
		// TextUtils.isEmpty is true for both null and "", so neither is stored.
		if (!TextUtils.isEmpty(value)) {
			maps.put(key, value);
		}
	}
}
