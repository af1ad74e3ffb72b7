package com.mivorio.dev137436.app252899;

/**
 * Texts of playback times and sizes for the players.
 */
public class FormatUtils {
    /**
     * A time in milliseconds as "m:ss", or "h:mm:ss" from an hour on; "0:00" for zero or less.
     */
    public static String formatTime(int millis) {
        int seconds = Math.max(0, millis / 1000);
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(java.util.Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
