/*
 * Splits a millisecond count into hours, minutes and seconds with integer division, so partial
 * seconds are dropped.
 */
package com.torvevio.mahraganat.komtyndrii;

import java.util.Locale;

/**
 * Formats play times for the controls.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * @param millis a time in milliseconds.
     * @return "m:ss" below one hour (65000 gives "1:05"), "h:mm:ss" from one hour on.
     */
    public static String format(int millis) {
        // 65999 gives 65 seconds, which still formats as "1:05".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        // 3725000 gives 1 hour, 2 minutes and 5 seconds, formatted as "1:02:05"; Locale.US keeps
        // the digits ASCII.
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
