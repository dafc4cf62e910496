/*
 * Holds the SDK settings read by ReportSdk and EventReporter: the context, token, version code and
 * debug flag. They are set only through the nested Builder, whose build() rejects missing required
 * values and copies the fields into a new instance.
 */
package com.milavia.report.sdk;

import android.content.Context;
import android.text.TextUtils;

public class ReportConfig {

    private Context context;
    private String token;
    private int versionCode;
    private boolean debug;

    private ReportConfig() {
    }

    public Context getContext() {
        return context;
    }

    public String getToken() {
        return token;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public boolean isDebug() {
        return debug;
    }

    public static class Builder {

        private final Context context;
        private String token;
        private int versionCode;
        private boolean debug;

        public Builder(Context context) {
            // Keeps the application context, so a config held by the singleton does not keep an
            // Activity alive; a null argument throws here, before build() runs.
            this.context = context.getApplicationContext();
        }

        public Builder setVersionCode(int versionCode) {
            this.versionCode = versionCode;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        /**
         * The token must be non-empty and the version code non-zero, or a RuntimeException is
         * thrown; debug defaults to false.
         */
        public ReportConfig build() {
            if (context == null) {
                throw new RuntimeException("Context 不能为空");
            }
            if (TextUtils.isEmpty(token)) {
                throw new RuntimeException("token 不能为空");
            }
            if (versionCode == 0) {
                throw new RuntimeException("appVersionCode 不能为空");
            }
            ReportConfig config = new ReportConfig();
            config.context = this.context;
            config.token = this.token;
            config.versionCode = this.versionCode;
            config.debug = this.debug;
            return config;
        }
    }

}
