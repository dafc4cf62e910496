package com.zensavan.util;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Gives a context the language the user chose in the recorder; null keeps the system's.
 */
public class LocaleContextHelper {
    public static Context wrap(Context context, String language) {
        if (TextUtils.isEmpty(language)) {
            return context;
        }
        Locale locale = Locale.forLanguageTag(language.replace('_', '-'));
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
