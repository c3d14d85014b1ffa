package com.elvezo.kpopmusiccollection;

import java.util.Locale;

/** Formats a time in milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int ms) {
        // Negative times show as 0:00. Example: 3,725,000 ms is 3725 s, so "1:02:05"; 65,000 ms
        // gives "1:05".
        int seconds = Math.max(ms, 0) / 1000;
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        // Locale.US keeps ASCII digits in every locale.
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }
}
