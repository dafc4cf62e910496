package com.lorrodex.sdk.intent;

import android.content.Intent;

/**
 * intent拦截器
 */
public interface IntentInterceptor {

    /**
     * @param srcIntent 原始intent
     * @return 处理后的intent
     */
    Intent interceptIntent(Intent srcIntent);

}
