// Stand-in for the in-house com.sebbia.utils library (not served by any registry): dip to pixels on this screen.
package com.sebbia.utils;

import android.content.res.Resources;

public final class DIPConvertor {
    private DIPConvertor() {}

    public static int dptopx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
