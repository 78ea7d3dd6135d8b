package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Formats a track time for the time labels: "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Whole seconds only, e.g. 59999 ms shows "0:59".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        // E.g. 3725000 ms gives "1:02:05", and 65000 ms gives "1:05".
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }
}
