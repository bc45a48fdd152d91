// Plain stand-in for the app's ad service (ads are not rebuilt here): it keeps the player's ad level and shows
// no ad; a banner container stays empty and a video is skipped.
package com.syvavex.base.ads;

import android.app.Activity;
import android.view.ViewGroup;

public final class AdManager {
    private static int adUserStatus;
    private static final AdMobService SERVICE = new AdMobService();

    private AdManager() {}

    public static void setAdUserStatus(int status) { adUserStatus = status; }

    public static int getAdUserStatus() { return adUserStatus; }

    public static AdMobService getAdMobService() { return SERVICE; }

    public static final class AdMobService {
        /** Shows no video. */
        public void showVideo(Activity activity) {}

        /** Puts no banner into the container. */
        public void getBannerWith(ViewGroup container, int type) {}
    }
}
