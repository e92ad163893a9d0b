package com.veldanor.paystore.app.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.veldanor.paystore.app.App;

/**
 * String values in the app's default SharedPreferences, such as the saved printer's name and
 * address.
 */
public class PrefUtil {

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
    }

    public static String get(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static void save(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static void remove(String key) {
        getPreferences().edit().remove(key).apply();
    }
}
