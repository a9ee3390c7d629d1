/*
 * Saves and reads subscription strings by key in one private SharedPreferences file, which is
 * opened again through the current activity on each call.
 */
package com.obterex.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Subscription records kept in the app's SharedPreferences.
 */
public class LocalStorageUtils {
    private static final String PREFERENCES_NAME = "obterex_sdk_subscriptions";

    private static SharedPreferences preferences() {
        return ContextUtils.getCurrentActivity().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getSubscriptionLocalSave(String key) {
        return preferences().getString(key, null);
    }

    public static void saveSubscriptionToLocal(String key, String value) {
        // apply() writes to disk in the background, but the next read already sees the new value.
        preferences().edit().putString(key, value).apply();
    }
}
