/*
 * Reads the screen's size, density and orientation and derives a grid column count and a column
 * width from them. Every value comes from Resources.getSystem(), so the Activity passed in is not
 * used. measure runs once in the constructor, and the fields do not follow a later rotation.
 */
package com.evritec.vidn.fb.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class ScreenMetrics {
    public float widthDp, heightDp, scaledDensity;
    public int widthPx, heightPx, sizeBucket;
    public boolean landscape;

    public ScreenMetrics(Activity a) {
        measure();
    }

    public static int dpToPx(int dp) {
        // Truncates toward zero: 8 dp at density 2.75 gives 22 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    void measure() {
        int orientation = Resources.getSystem().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
        } else {
            landscape = false;
        }

        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        widthPx = metrics.widthPixels;
        heightPx = metrics.heightPixels;
        scaledDensity = metrics.scaledDensity;
        widthDp = pxToDp(widthPx);
        heightDp = pxToDp(heightPx);
        // Width in dp divided by 125 and rounded, so 411 dp gives 3.
        sizeBucket = Math.round(widthDp / 125);
    }

    public int columnWidth(int defaultDp, int column) {
        // Takes 1 dp off per column and then shares the rest: 360 dp over 2 columns gives 179 dp.
        int dpWidth = (int) ((widthDp - column) / column);
        // The result is the smallest of the requested width, the equal share and the full screen
        // width, all in px.
        int px = Math.min(Math.min(dpToPx(defaultDp), dpToPx(dpWidth)), widthPx);
        return px;
    }

    /**
     * Landscape adds 1. A shorter side up to 384 dp adds 1, up to 800 dp adds 2, and larger adds
     * 3. A portrait 360 dp phone gives 1, and a landscape 800 dp tablet gives 3.
     */
    public int getColumnCount() {
        float shorterSideDp = Math.min(widthDp, heightDp);
        int count = 0;
        if (landscape)
            count = 1;
        if (shorterSideDp < 384)
            count += 1;
        else if (shorterSideDp <= 384)
            count += 1;
        else if (shorterSideDp <= 432)
            count += 2;
        else if (shorterSideDp <= 600)
            count += 2;
        else if (shorterSideDp <= 800)
            count += 2;
        else
            count += 3;
        return count;
    }
}
