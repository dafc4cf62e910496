/*
 * Forwards each OkHttp logging-interceptor line to the app's debug log under the tag "okhttp".
 */
package com.quick.gamebox.api;

import com.quick.gamebox.utils.Logger;

import okhttp3.logging.HttpLoggingInterceptor;

public class OkHttpLogger implements HttpLoggingInterceptor.Logger {
    @Override
    public void log(String message) {
        Logger.logDebug("okhttp", message);
    }
}
