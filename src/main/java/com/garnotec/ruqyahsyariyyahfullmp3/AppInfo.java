package com.garnotec.ruqyahsyariyyahfullmp3;

import android.content.Context;

/**
 * The app's own name and colour, for the "listening to" share text when nothing is playing.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The app's primary colour. */
    public static int getAppColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }

    /** The application label; the colour read by getAppColor is passed through unused. */
    public static String getAppName(Context context, int appColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
