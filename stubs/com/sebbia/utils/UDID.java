// Stand-in for the in-house com.sebbia.utils library (not served by any registry): this install's device id,
// made once and kept in the app's preferences. init() gives it the context.
package com.sebbia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class UDID {
    private static Context context;

    private UDID() {}

    public static void init(Context appContext) { context = appContext.getApplicationContext(); }

    public static synchronized String id() {
        SharedPreferences prefs = context.getSharedPreferences("udid", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return id;
    }
}
