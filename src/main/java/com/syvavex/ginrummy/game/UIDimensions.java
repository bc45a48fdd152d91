package com.syvavex.ginrummy.game;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

/** The game screen's sizes in pixels, worked out from the screen before the first layout. */
public class UIDimensions {
    public enum ScreenSize {SMALL, NORMAL, LARGE, XLARGE}

    public static ScreenSize screenSize = ScreenSize.NORMAL;
    public static int screenWidthPx;
    public static int screenHeightPx;
    public static int leftPanelWidth;
    public static int statusLineHeight;
    public static int scoreBoardWidth;
    public static int scoreBoardHeight;

    /** Landscape sizes: the clocks take a fifth of the width, the status line 40 dp. */
    public static void init(DisplayMetrics metrics, Configuration configuration) {
        screenWidthPx = Math.max(metrics.widthPixels, metrics.heightPixels);
        screenHeightPx = Math.min(metrics.widthPixels, metrics.heightPixels);
        screenSize = ScreenSize.values()[Math.max(0, (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) - 1) % 4];
        leftPanelWidth = screenWidthPx / 5;
        statusLineHeight = (int) (40 * metrics.density);
        scoreBoardWidth = leftPanelWidth;
        scoreBoardHeight = screenHeightPx / 2;
    }
}
