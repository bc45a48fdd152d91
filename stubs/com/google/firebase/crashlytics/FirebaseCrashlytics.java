// Plain stand-in for Firebase Crashlytics (a crash-report service not rebuilt here): writes to the device log only.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private static final String TAG = "Crashlytics";

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance() { return INSTANCE; }

    public void log(String message) { Log.i(TAG, message); }

    public void recordException(Throwable throwable) { Log.w(TAG, "non-fatal", throwable); }
}
