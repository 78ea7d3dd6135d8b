package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * When an interstitial's pending action runs: before the ad shows, right after it is shown, when
 * it finishes showing, or when it is dismissed. InterstitialHelperBase compares them with ==.
 */
public final class AdState {

    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int SHOWING = 2;
    public static final int DISMISSED = 3;

    private AdState() {
    }
}
