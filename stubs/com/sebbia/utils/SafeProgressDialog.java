// Stand-in for the in-house com.sebbia.utils library (not served by any registry): a progress dialog that is not
// shown over a finishing activity (null then).
package com.sebbia.utils;

import android.app.Activity;
import android.app.ProgressDialog;

public final class SafeProgressDialog {
    private SafeProgressDialog() {}

    public static ProgressDialog show(Activity activity, CharSequence title, CharSequence message) {
        if (activity == null || activity.isFinishing()) return null;
        return ProgressDialog.show(activity, title, message, true);
    }
}
