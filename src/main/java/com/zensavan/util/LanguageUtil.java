/*
 * Maps the app's selectable languages to locale codes and switches the app's resource locale. Each
 * LANGUAGES row holds a display name, a language code and a country code, which is empty for most
 * entries. setLanguage and the current-name lookup both search this table linearly and fall back
 * to English.
 */
package com.zensavan.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.zensavan.R;

import java.util.Locale;

public class LanguageUtil {

    public static final String LANGUAGES[][] = {
            {"Azərbaycan", "az", ""},
            {"Bahasa Indonesia", "in", ""},
            {"Bahasa Melayu", "ms", ""},
            {"čeština", "cs", ""},
            {"Deutsch", "de", ""},
            {"English", "en", ""},
            {"Español", "es", ""},
            {"Filipino", "fil", ""},
            {"Français", "fr", ""},
            {"Italiano", "it", ""},
            {"Magyar", "hu", ""},
            {"Nederlands", "nl", ""},
            {"Polski", "pl", ""},
            {"Português", "pt", ""},
            {"Română", "ro", ""},
            {"Tiếng Việt", "vi", ""},//15
            {"Türkçe", "tr", ""},
            {"Ελληνικά", "el", ""},
            {"ру́сский", "ru", ""},
            {"українська", "uk", ""},
            {"فارسی", "fa", ""},
            {"हिन्दी", "hi", ""},
            {"ภาษาไทย", "th", ""},
            {"বাংলা", "bn", ""},//23
            {"العربية", "ar", ""},
            {"한국어", "ko", ""},
            {"日本語", "ja", ""},//26
            {"简体中文", "zh", "cn"},
            {"繁體中文", "zh", "tw"}, };

    /**
     * The resource string is matched as language code plus country code concatenated. For example,
     * "zhtw" yields "繁體中文" and "en" yields "English".
     */
    public static String currentLanguageName() {
        Context context = AppContextHolder.getContext();
        Resources resources = context.getResources();
        String localeString = resources.getString(R.string.durec_current_language);
        return findLanguageName(localeString);
    }

    /**
     * Mutates the configuration of the application context's Resources in place and applies it
     * with updateConfiguration. An unknown name maps to Locale("en", ""), and "简体中文" maps to
     * Locale("zh", "cn"), which Locale stores with country "CN".
     */
    public static void setLanguage(String languageName) {
        Context context = AppContextHolder.getContext();
        Resources resources = context.getResources();
        String languageCode = localeCodeOf(languageName);
        String countryCode = countryCodeOf(languageName);
        Configuration configuration = resources.getConfiguration();
        Locale locale = new Locale(languageCode, countryCode);
        configuration.locale = locale;
        resources.updateConfiguration(configuration,
                resources.getDisplayMetrics());
    }

    protected static String localeCodeOf(String languageName) {
        for (String[] localeInfo : LANGUAGES) {
            if (TextUtils.equals(localeInfo[0], languageName)) {
                return localeInfo[1];
            }
        }
        return "en";
    }

    protected static String countryCodeOf(String languageName) {
        for (String[] localeInfo : LANGUAGES) {
            if (TextUtils.equals(localeInfo[0], languageName)) {
                return localeInfo[2];
            }
        }
        return "";
    }

    /**
     * Compares against code plus country concatenated. Any string with no match, including null,
     * returns "English".
     */
    private static String findLanguageName(String localeString) {
        for (String[] localeInfo : LANGUAGES) {
            if (TextUtils.equals(localeInfo[1] + localeInfo[2], localeString)) {
                return localeInfo[0];
            }
        }
        return "English";
    }

    public static Locale getSystemLocale() {
        // Resources.getSystem() reflects the device configuration, not a locale set through
        // setLanguage, so this returns the first entry of the system locale list.
        Configuration config = Resources.getSystem().getConfiguration();
        LocaleListCompat localeListCompat = ConfigurationCompat.getLocales(config);
        return localeListCompat.get(0);
    }
}
