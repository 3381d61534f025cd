package com.garrerio;

import java.util.Locale;

/** Small human formatters shared by the watchdog and diagnostics. */
final class Fmt {
    private Fmt() {}

    /** 0 bytes becomes "0 MB"; negative means unknown. */
    static String bytes(long bytes) {
        if (bytes < 0) return "?";
        // Uses binary units: 1,610,612,736 bytes is 1536 MB, shown as "1.50 GB".
        double mb = bytes / (1024.0 * 1024.0);
        if (mb >= 1024) return String.format(Locale.ROOT, "%.2f GB", mb / 1024.0);
        return String.format(Locale.ROOT, "%.0f MB", mb);
    }

    /** Time elapsed since the given epoch timestamp, formatted like "4m ago"; 0 or less means never. */
    static String ago(long timestampMs) {
        if (timestampMs <= 0) return "never";
        return duration(System.currentTimeMillis() - timestampMs) + " ago";
    }

    static String duration(long millis) {
        // Negative input, from a clock that moved back, counts as 0. Example: 3,725,000 ms gives
        // "1h 2m".
        long s = Math.max(0, millis) / 1000;
        if (s < 60) return s + "s";
        if (s < 3600) return (s / 60) + "m";
        return (s / 3600) + "h " + ((s % 3600) / 60) + "m";
    }

    static String percent(double value) {
        return String.format(Locale.ROOT, "%.0f%%", value);
    }
}
