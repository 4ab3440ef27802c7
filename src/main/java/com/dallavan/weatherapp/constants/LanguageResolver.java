/*
 * Produces the two-letter, upper-case language code sent with weather requests. Each
 * getLanguageCode call reads the current configuration locale and falls back to the JVM default
 * locale. The value saved by init, and then "EN", are used only when that read yields no usable
 * language.
 */
package com.dallavan.weatherapp.constants;

import android.content.Context;

import java.util.Locale;

/**
 * Language code for the weather requests: the device locale's language as 2 upper-case letters.
 */
public class LanguageResolver {

    private static final String DEFAULT_CODE = "EN";
    private static String cachedCode = null;

    public static void init(Context context) {
        cachedCode = resolve(context);
    }

    public static String getLanguageCode(Context context) {
        String code = resolve(context);
        if (code != null) {
            return code;
        }
        return cachedCode != null ? cachedCode : DEFAULT_CODE;
    }

    @SuppressWarnings("deprecation")
    private static String resolve(Context context) {
        Locale locale = null;
        if (context != null && context.getResources() != null
                && context.getResources().getConfiguration() != null) {
            locale = context.getResources().getConfiguration().locale;
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }
        String lang = locale.getLanguage();
        // An empty language, as in Locale.ROOT, is rejected here so the caller falls back.
        if (lang == null || lang.length() < 2) {
            return null;
        }
        // Java keeps the old ISO codes for Hebrew, Indonesian and Yiddish.
        if ("iw".equals(lang)) {
            lang = "he";
        } else if ("in".equals(lang)) {
            lang = "id";
        } else if ("ji".equals(lang)) {
            lang = "yi";
        }
        // The substring keeps only two letters even for a three-letter code, so "fil" becomes
        // "FI". Locale.ROOT keeps the upper-casing free of device case rules such as Turkish
        // dotted I.
        return lang.substring(0, 2).toUpperCase(Locale.ROOT);
    }
}
