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

    /**
     * A duration in seconds, as formatTime shows it.
     */
    public static String formatDuration(int seconds) {
        return formatTime(seconds * 1000);
    }

    /**
     * Bytes done and total as sizes ("1.2 MB") in format, which takes them as %1$s and %2$s.
     */
    public static String formatProgress(android.content.Context context, long doneBytes, long totalBytes, String format) {
        return String.format(format, android.text.format.Formatter.formatShortFileSize(context, doneBytes),
                android.text.format.Formatter.formatShortFileSize(context, totalBytes));
    }

    /**
     * A byte count as a size ("1.2 MB") in format, which takes it as %1$s.
     */
    public static String formatSize(android.content.Context context, long bytes, String format) {
        return String.format(format, android.text.format.Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * A byte count in KiB, so that progress bars take any file size as an int.
     */
    public static int scaleBytes(long bytes) {
        return (int) (bytes >> 10);
    }
}
