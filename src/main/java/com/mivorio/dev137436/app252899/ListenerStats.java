package com.mivorio.dev137436.app252899;

/**
 * Listener statistics of a stream server, as its status page gives them: the comma-separated
 * current listeners, status (1 online, 0 offline), peak, maximum, unique listeners, bitrate and
 * the title now playing.
 */
public class ListenerStats {
    private static final ListenerStats EMPTY = new ListenerStats();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String streamTitle = "";

    /**
     * The shared "no statistics" value, which callers tell apart by identity.
     */
    public static ListenerStats empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Reads a status page; null when it does not hold the six numbers and the title.
     */
    public static ListenerStats parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ListenerStats stats = new ListenerStats();
        try {
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.status = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        stats.streamTitle = fields[6].trim();
        return stats;
    }

    /**
     * Statistics of a file: its embedded title and bitrate (kbit/s), nothing about listeners.
     */
    static ListenerStats ofFile(String title, String bitrate) {
        if (title == null || title.isEmpty()) {
            return EMPTY;
        }
        ListenerStats stats = new ListenerStats();
        stats.streamTitle = title;
        stats.bitrate = bitrate == null ? 0 : Integer.parseInt(bitrate) / 1000;
        return stats;
    }
}
