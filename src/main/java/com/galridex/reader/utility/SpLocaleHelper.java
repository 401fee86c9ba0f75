/*
 * Stores the user's chosen language in private shared preferences and builds a context whose
 * resources use it. getLanguage reads the stored code and falls back to the device's language.
 * onAttach always stores the code, and returns a new configuration context only when the code
 * differs from the context's current language.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Keeps the language the user chose and applies it to a context.
 */
public class SpLocaleHelper {

    private static final String PREFS_NAME = "SpLocaleHelper";
    private static final String SELECTED_LANGUAGE = "selected_language";

    public static String getLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(SELECTED_LANGUAGE, Locale.getDefault().getLanguage());
    }

    public static Context onAttach(Context context, String language) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(SELECTED_LANGUAGE, language).apply();
        // A copy is edited, so the context's own configuration is never modified.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        if (configuration.locale.getLanguage().equals(language)) {
            return context;
        }
        configuration.setLocale(new Locale(language));
        return context.createConfigurationContext(configuration);
    }
}
