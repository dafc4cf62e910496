package com.pelvalix.recorder.media.analytics;

import com.pelvalix.recorder.media.util.Logger;

/**
 * Statistics and error reports of the media engine. The host app hands them on to its reporting
 * through setReporter; without a reporter they are only logged.
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    public interface Reporter {
        void report(String category, String key, String value);

        void reportException(String message, Throwable e);
    }

    private static volatile Reporter reporter;

    private Analytics() {
    }

    public static void setReporter(Reporter r) {
        reporter = r;
    }

    public static void report(String category, String key, String value) {
        Logger.info(TAG, category + " " + key + "=" + value);
        Reporter r = reporter;
        if (r != null) {
            r.report(category, key, value);
        }
    }

    public static void reportException(Throwable e) {
        logError(null, e);
    }

    public static void logError(String message, Throwable e) {
        Logger.error(TAG, String.valueOf(message), e);
        Reporter r = reporter;
        if (r != null) {
            r.reportException(message, e);
        }
    }
}
