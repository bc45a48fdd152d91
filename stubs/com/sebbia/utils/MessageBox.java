// Stand-in for the in-house com.sebbia.utils library (not served by any registry): a plain alert dialog with an OK
// button. The forms without a context show it on the activity that is in front, which init() starts tracking.
package com.sebbia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public final class MessageBox {
    private static WeakReference<Activity> front = new WeakReference<>(null);

    private MessageBox() {}

    public static void init(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { front = new WeakReference<>(activity); }
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) { front = new WeakReference<>(activity); }
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {
                if (front.get() == activity) front = new WeakReference<>(null);
            }
        });
    }

    public static void show(int title, int message) { show(front.get(), title, message); }
    public static void show(int title, String message) { show(front.get(), title, message); }

    public static void show(Context context, int title, int message) {
        if (context != null) show(context, context.getString(title), context.getString(message));
    }

    public static void show(Context context, int title, String message) {
        if (context != null) show(context, context.getString(title), message);
    }

    public static void show(Context context, String title, int message) {
        if (context != null) show(context, title, context.getString(message));
    }

    public static void show(Context context, String title, String message) {
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) return;
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
