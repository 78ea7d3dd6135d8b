/*
 * Stand-in for the ad network, which is not part of this project: it lets the screens' calls run and
 * shows no ad.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    /** Would fill the screen's ad container (which may be null). */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would load a new ad when a screen comes back. */
    public static void refresh() {
    }

    /** Would note that the activity is no longer visible. */
    public static void onActivityStopped(Activity activity) {
    }

    /** Would end an interstitial cycle. */
    public static void onInterstitialDone() {
    }
}
