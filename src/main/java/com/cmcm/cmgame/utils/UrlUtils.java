package com.cmcm.cmgame.utils;

public class UrlUtils {
    public static boolean isHtmlPage(String url) {
        // The query is cut off first, so page.html?v=2 counts as a page; a URL ending in / counts
        // as well.
        String path = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
        return path.endsWith(".html") || path.endsWith(".htm") || path.endsWith("/");
    }
}
