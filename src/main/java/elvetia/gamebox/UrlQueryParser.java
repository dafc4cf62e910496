/*
 * Turns a URI's raw query into pairs in their original order, decoded with the given charset.
 */
package elvetia.gamebox;

import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits a URI's query into decoded name/value pairs in their order; a name without "=" gets "".
 */
public class UrlQueryParser {
    public static List<Pair<String, String>> parse(URI uri, String charset) {
        List<Pair<String, String>> pairs = new ArrayList<>();
        // Splitting the raw query means an encoded "&" or "=" inside a value does not break the
        // split.
        String query = uri.getRawQuery();
        if (query == null || query.isEmpty()) {
            return pairs;
        }
        // Empty parts, as in "a&&b", are skipped.
        for (String part : query.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            // Only the first "=" separates name from value, so "a=b=c" gives "a" and "b=c".
            int eq = part.indexOf('=');
            String name = eq >= 0 ? part.substring(0, eq) : part;
            String value = eq >= 0 ? part.substring(eq + 1) : "";
            pairs.add(new Pair<>(decode(name, charset), decode(value, charset)));
        }
        return pairs;
    }

    private static String decode(String text, String charset) {
        try {
            return URLDecoder.decode(text, charset);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset becomes an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }
}
