/*
 * Sends one cmgame_download event per first-packet download step, with its URL, download and unzip
 * times, size, md5 and tag.
 */
package com.cmcm.cmgame.report;

/** First-packet download steps. */
public class DownloadReporter {
    public void report(int step, String url, int downloadMs, int unzipMs, String error, long size,
                       String md5, String tag) {
        EventReporter.getInstance().send("cmgame_download", "step", step, "url", url, "download_ms", downloadMs,
                "unzip_ms", unzipMs, "error", error, "size", size, "md5", md5, "tag", tag);
    }

    public void reportAction(int step, String url) {
        // Steps that only mark an action carry zero timings and size, and empty strings for error,
        // md5 and tag.
        report(step, url, 0, 0, "", 0, "", "");
    }
}
