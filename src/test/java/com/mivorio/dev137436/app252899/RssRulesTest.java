/*
 * Robolectric tests call the feed content provider through the ContentResolver, and call the feed
 * parser and date parser directly. The provider tests cover how an insert is matched to an
 * existing entry, the trimming of large channels when the database opens, failed inserts and
 * refused URIs. The parser tests feed in RSS and Atom strings and compare the ContentValues
 * produced. The date tests round-trip strings through DateParser.parse and format into the stored
 * UTC form.
 */
package com.mivorio.dev137436.app252899;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

/** The rules under the reader: the provider's upserts, trimming and URIs, the feed parser, dates. */
@RunWith(RobolectricTestRunner.class)
public class RssRulesTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private RSSFeedProvider provider() {
        // Each call builds and registers a new provider, which opens the database again; the trim
        // test relies on this.
        return Robolectric.setupContentProvider(RSSFeedProvider.class, FeedUris.AUTHORITY);
    }

    /**
     * Every entry is on channel 7 unless the caller overrides channel_id.
     */
    private static ContentValues entry(String guid, String title, String pubdate, String thumb) {
        ContentValues values = new ContentValues();
        values.put("channel_id", 7L);
        values.put("guid", guid);
        values.put("title", title);
        values.put("pubdate", pubdate);
        values.put("thumb", thumb);
        return values;
    }

    private int count() {
        // Counts all entries, across channels.
        try (Cursor cursor = resolver.query(FeedUris.EntryUris.CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void entriesAreUpsertedByGuidElseByTitleThumbAndDate() {
        provider();
        Uri first = resolver.insert(FeedUris.EntryUris.CONTENT_URI, entry("g1", "One", "2026-12-01 10:00:00", ""));
        ContentValues changed = entry("g1", "One", "2026-12-01 10:00:00", "");
        changed.put("description", "new text");
        // Same guid: the insert returns the existing entry's URI and updates its columns instead
        // of adding a row.
        assertEquals(first, resolver.insert(FeedUris.EntryUris.CONTENT_URI, changed));
        try (Cursor cursor = resolver.query(first, new String[] {"description"}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("new text", cursor.getString(0));
        }

        // With an empty guid, title, thumb and date together identify the entry.
        Uri second = resolver.insert(FeedUris.EntryUris.CONTENT_URI, entry("", "Two", "2026-12-02 10:00:00", ""));
        assertEquals(second, resolver.insert(FeedUris.EntryUris.CONTENT_URI, entry("", "Two", "2026-12-02 10:00:00", "")));
        // Another date is another entry, unless the feed gave it no date.
        Uri third = resolver.insert(FeedUris.EntryUris.CONTENT_URI, entry("", "Two", "2026-12-03 10:00:00", ""));
        assertFalse(second.equals(third));
        ContentValues undated = entry("", "Two", "2026-12-09 10:00:00", "");
        // With has_date false, the insert matches the earlier row despite its different date.
        undated.put("has_date", false);
        assertEquals(second, resolver.insert(FeedUris.EntryUris.CONTENT_URI, undated));
        // Three rows: the guid entry and the two dated Two entries.
        assertEquals(3, count());
    }

    @Test
    public void openingTheDatabaseKeepsTheNewest100OfAChannelOver200AndDeletesTheirThumbs() throws Exception {
        provider();
        ContentValues channel = new ContentValues();
        channel.put("title", "feed");
        long channelId = Long.parseLong(resolver.insert(FeedUris.ChannelUris.CONTENT_URI, channel).getLastPathSegment());
        File oldThumb = null;
        for (int i = 0; i < 201; i++) {
            // Dates rise by one second per entry, from 00:00:00 for i 0 to 00:03:20 for i 200, so
            // a higher i is newer.
            ContentValues values = entry("g" + i, "T" + i, String.format("2026-01-01 00:%02d:%02d", i / 60, i % 60), "http://localhost/t.png");
            values.put("channel_id", channelId);
            Uri uri = resolver.insert(FeedUris.EntryUris.CONTENT_URI, values);
            // The oldest entry's thumb path is read from _data and a file is created there, so
            // that its deletion can be seen.
            if (i == 0) {
                try (Cursor cursor = resolver.query(uri, new String[] {"_data"}, null, null, null)) {
                    cursor.moveToFirst();
                    oldThumb = new File(cursor.getString(0));
                }
                assertTrue(oldThumb.createNewFile());
            }
        }
        // A second provider reopens the database, which trims the channel of 201 entries to 100.
        provider();
        assertEquals(100, count());
        assertFalse(oldThumb.exists());
        try (Cursor cursor = resolver.query(FeedUris.EntryUris.CONTENT_URI, new String[] {"title"}, null, null, null)) {
            // Entries come newest first, so the last row is the oldest one kept: T101, since
            // entries 101 to 200 remain.
            cursor.moveToLast();
            assertEquals("T101", cursor.getString(0));
        }
    }

    @Test
    public void aFailedInsertReportsItsOwnErrorAndStoresNothing() {
        provider();
        ContentValues values = entry("g1", "One", "2026-12-01 10:00:00", "");
        // An unknown column makes the insert fail.
        values.put("no_such_column", "x");
        try {
            resolver.insert(FeedUris.EntryUris.CONTENT_URI, values);
            fail();
        } catch (IllegalStateException expected) {
            // The message starts with the provider's own wording.
            assertTrue(expected.getMessage().startsWith("could not insert content values"));
        }
        assertEquals(0, count());
    }

    @Test
    public void unknownUrisAreRefused() {
        RSSFeedProvider provider = provider();
        Uri icon = Uri.parse("content://" + FeedUris.AUTHORITY + "/channels/1/icon");
        try {
            // A channel icon URI is refused for both query and type.
            provider.query(icon, null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            provider.getType(icon);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Insert is refused on an item URI.
            provider.insert(Uri.parse("content://" + FeedUris.AUTHORITY + "/entries/3"), new ContentValues());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // openFile declares a checked exception, so any Exception is caught here and then
            // required to be an IllegalArgumentException.
            provider.openFile(FeedUris.ChannelUris.CONTENT_URI, "r");
            fail();
        } catch (Exception expected) {
            assertTrue(expected instanceof IllegalArgumentException);
        }
    }

    private static List<ContentValues> parse(String xml) throws Exception {
        // The channel id 5 is stamped on every parsed entry as channel_id.
        return RssService.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), 5, true);
    }

    @Test
    public void rssItemsBecomeEntries() throws Exception {
        List<ContentValues> entries = parse("<rss><channel><title>C</title><item><title>A</title><link>http://x/a</link>"
                + "<guid>ga</guid><pubDate>Tue, 1 Dec 2026 10:00:00 +0100</pubDate><description>&lt;img src=\"http://x/i.png\"&gt; d</description>"
                + "<enclosure url=\"http://x/a.mp3\" type=\"audio/mpeg\"/></item><item><title>B</title></item></channel></rss>");
        assertEquals(2, entries.size());
        ContentValues a = entries.get(0);
        assertEquals("A", a.getAsString("title"));
        assertEquals("http://x/a", a.getAsString("link"));
        assertEquals("ga", a.getAsString("guid"));
        // 10:00 at +0100 is stored as 09:00 UTC.
        assertEquals("2026-12-01 09:00:00", a.getAsString("pubdate"));
        // The thumb is taken from the image src inside the escaped HTML of the description.
        assertEquals("http://x/i.png", a.getAsString("thumb"));
        assertEquals("http://x/a.mp3", a.getAsString("media_link"));
        assertEquals(Long.valueOf(5), a.getAsLong("channel_id"));
        // An item without pubDate is flagged with has_date false.
        assertEquals(Boolean.FALSE, entries.get(1).getAsBoolean("has_date"));
    }

    @Test
    public void atomEntriesBecomeEntries() throws Exception {
        List<ContentValues> entries = parse("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>F</title><entry><title>E</title>"
                + "<link rel=\"alternate\" href=\"http://x/e\"/><link rel=\"enclosure\" href=\"http://x/e.mp3\"/><id>urn:e</id>"
                + "<updated>2026-12-02T08:30:00Z</updated><summary>S</summary><content type=\"html\">C</content>"
                + "<author><name>N</name></author></entry></feed>");
        ContentValues e = entries.get(0);
        // The alternate link becomes link, not the enclosure link; id becomes guid.
        assertEquals("http://x/e", e.getAsString("link"));
        assertEquals("urn:e", e.getAsString("guid"));
        // With no published element, updated fills both pubdate and updated.
        assertEquals("2026-12-02 08:30:00", e.getAsString("pubdate"));
        assertEquals("2026-12-02 08:30:00", e.getAsString("updated"));
        assertEquals("S", e.getAsString("summary"));
        assertEquals("C", e.getAsString("content"));
        assertEquals("N", e.getAsString("author"));
    }

    @Test
    public void aBrokenFeedIsAnErrorAndStoresNothing() throws Exception {
        try {
            // Truncated XML raises the parser's exception instead of returning partial entries.
            parse("<rss><channel><item><title>A</title></chan");
            fail();
        } catch (org.xmlpull.v1.XmlPullParserException expected) {
        }
    }

    @Test
    public void datesOfFeedsAndOfTheAppAreRead() {
        assertEquals("2026-12-01 09:00:00", DateParser.format(DateParser.parse("Tue, 01 Dec 2026 10:00:00 +0100")));
        // EST is five hours behind UTC, so 10:00 EST becomes 15:00.
        assertEquals("2026-12-01 15:00:00", DateParser.format(DateParser.parse("1 Dec 2026 10:00:00 EST")));
        // The milliseconds are dropped and the +01:00 offset is applied.
        assertEquals("2026-12-01 09:00:00", DateParser.format(DateParser.parse("2026-12-01T10:00:00.250+01:00")));
        // The app's own stored form reads back unchanged.
        assertEquals("2026-12-01 09:00:00", DateParser.format(DateParser.parse("2026-12-01 09:00:00")));
        String now = DateParser.getCurrentDateString();
        assertEquals(now, DateParser.format(DateParser.parse(now)));
        // Text that fits no format, and null, both give null rather than an exception.
        assertNull(DateParser.parse("yesterday"));
        assertNull(DateParser.parse(null));
    }
}
