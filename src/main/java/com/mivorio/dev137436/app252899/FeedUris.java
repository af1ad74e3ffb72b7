/*
 * Builds two constant content URIs, one for channels and one for entries, by joining this
 * authority with a path segment, so both share the scheme and authority and differ only in their
 * last segment.
 */
package com.mivorio.dev137436.app252899;

import android.net.Uri;

/**
 * The content URIs of RSSFeedProvider.
 */
public class FeedUris {
    public static final String AUTHORITY = "com.mivorio.dev137436.app252899.provider.RSSFeed";

    public static class ChannelUris {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    public static class EntryUris {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/entries");
    }
}
