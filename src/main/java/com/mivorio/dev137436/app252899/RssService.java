/*
 * Handles each feed request on the IntentService worker thread. onHandleIntent opens the URL,
 * parses the XML into ContentValues rows, stores them and fetches thumbnails into files the
 * provider names. The intent carries the URL, CHANNEL_ID, MEDIA_SUPPORT and
 * REMOVE_ITEMS_NOT_IN_FEED extras. An I/O, parse or runtime failure is logged and stops the rest
 * of the run, but the closing broadcast still goes out. Rows inserted before a failure stay.
 */
package com.mivorio.dev137436.app252899;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches one feed (RSS 2.0 or Atom) and stores its entries through RSSFeedProvider, with each
 * entry's thumbnail. Broadcasts FEED_STARTING before the fetch and FEED_PROCESSED after it,
 * whether or not it worked.
 */
public class RssService extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev137436.app252899.intent.action.";
    /**
     * Captures the src of the first img tag, with either quote style and any letter case. It is
     * used only when no thumbnail tag was seen.
     */
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        broadcast("FEED_STARTING", url);
        try {
            // A missing CHANNEL_ID becomes 0 in both parse and store.
            List<ContentValues> entries = parse(open(url), intent.getLongExtra("CHANNEL_ID", 0),
                    intent.getBooleanExtra("MEDIA_SUPPORT", false));
            store(entries, intent.getLongExtra("CHANNEL_ID", 0), intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            android.util.Log.w("RssService", "feed not processed: " + url, e);
        } finally {
            // Sent from finally, so listeners waiting for the end hear of it after a failure too.
            broadcast("FEED_PROCESSED", url);
        }
    }

    private void broadcast(String action, String url) {
        Intent intent = new Intent(ACTION_PREFIX + action);
        intent.setPackage(getPackageName());
        intent.putExtra("URL", url);
        intent.putExtra("STARTING", false);
        sendBroadcast(intent);
    }

    private static InputStream open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // Any status other than 200 is a failure, including a redirect the connection did not
        // follow itself.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        return connection.getInputStream();
    }

    /**
     * Reads RSS items and Atom entries into the provider's entry columns.
     */
    static List<ContentValues> parse(InputStream in, long channelId, boolean mediaSupport)
            throws IOException, XmlPullParserException {
        List<ContentValues> entries = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, getName returns local names: content:encoded arrives as
            // "encoded", media:thumbnail as "thumbnail", dc:date as "date" and dc:creator as
            // "creator".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            ContentValues entry = null;
            String published = null;
            String updated = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                // A closing item or entry is handled before the start-tag filter below, which
                // would otherwise skip it. The dates are applied here, once all child tags are
                // read.
                if (event == XmlPullParser.END_TAG && entry != null && (name.equals("item") || name.equals("entry"))) {
                    finish(entry, published, updated, channelId);
                    entries.add(entry);
                    entry = null;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (name.equals("item") || name.equals("entry")) {
                    entry = new ContentValues();
                    published = null;
                    updated = null;
                    // Both start empty, so putThumb and finish can compare with "" without a null
                    // check, and rows with no media get an empty value.
                    entry.put("media_link", "");
                    entry.put("thumb", "");
                    continue;
                }
                // Tags outside an entry, such as the channel's own title and link, are ignored.
                if (entry == null) {
                    continue;
                }
                String type = parser.getAttributeValue(null, "type");
                String url = parser.getAttributeValue(null, "url");
                switch (name) {
                    case "link":
                        String rel = parser.getAttributeValue(null, "rel");
                        // An RSS link holds its URL as text. An Atom link carries href, and it is
                        // kept only when rel is alternate or absent.
                        if (parser.getAttributeValue(null, "href") == null) {
                            entry.put("link", parser.nextText().trim());
                        } else if (rel == null || rel.equals("alternate")) {
                            entry.put("link", parser.getAttributeValue(null, "href"));
                        }
                        break;
                    case "title":
                    case "description":
                    case "summary":
                    case "guid":
                        entry.put(name, parser.nextText().trim());
                        break;
                    case "id":
                        entry.put("guid", parser.nextText().trim());
                        break;
                    // Atom content has no url and holds the body text. media:content has a url and
                    // becomes the thumbnail when it is an image, either by MIME type or by
                    // medium="image".
                    case "content":
                        if (url == null) {
                            entry.put("content", parser.nextText().trim());
                        } else if (type != null && type.startsWith("image/") || "image".equals(parser.getAttributeValue(null, "medium"))) {
                            putThumb(entry, url);
                        }
                        break;
                    case "encoded":
                        entry.put("content", parser.nextText().trim());
                        break;
                    case "pubDate":
                    case "published":
                    case "date":
                        published = parser.nextText().trim();
                        break;
                    case "updated":
                        updated = parser.nextText().trim();
                        break;
                    case "creator":
                    case "name":
                        entry.put("author", parser.nextText().trim());
                        break;
                    case "thumbnail":
                        putThumb(entry, url);
                        break;
                    case "enclosure":
                        // Image enclosures supply the thumbnail; other enclosures become the media
                        // link, but only when media is supported.
                        if (type != null && type.startsWith("image/")) {
                            putThumb(entry, url);
                        } else if (mediaSupport && url != null) {
                            entry.put("media_link", url);
                        }
                        break;
                }
            }
        } finally {
            in.close();
        }
        return entries;
    }

    private static void putThumb(ContentValues entry, String url) {
        // Keeps the first thumbnail found in the entry and ignores later ones.
        if (url != null && entry.getAsString("thumb").equals("")) {
            entry.put("thumb", url);
        }
    }

    private static void finish(ContentValues entry, String published, String updated, long channelId) {
        entry.put("channel_id", channelId);
        // The published date comes first and updated stands in when it is missing; has_date false
        // marks a row where neither can be read.
        Date date = DateParser.parse(published != null ? published : updated);
        if (date != null) {
            entry.put("pubdate", DateParser.format(date));
        } else {
            entry.put("has_date", false);
        }
        Date updatedDate = DateParser.parse(updated);
        entry.put("updated", updatedDate == null ? "" : DateParser.format(updatedDate));
        if (entry.getAsString("thumb").equals("")) {
            // For example, a description holding an img tag with src a.jpg gives thumb a.jpg when
            // no thumbnail tag was seen. Content is searched before description.
            Matcher img = IMG_SRC.matcher(entry.getAsString("content") + " " + entry.getAsString("description"));
            if (img.find()) {
                entry.put("thumb", img.group(1));
            }
        }
    }

    private void store(List<ContentValues> entries, long channelId, boolean removeItemsNotInFeed) {
        ContentResolver resolver = getContentResolver();
        List<String> ids = new ArrayList<>();
        for (ContentValues entry : entries) {
            Uri uri = resolver.insert(FeedUris.EntryUris.CONTENT_URI, entry);
            // The returned URI ends in the new row's _id, which is collected for the removal
            // below.
            ids.add(uri.getLastPathSegment());
            if (!entry.getAsString("thumb").equals("")) {
                // fetchThumb needs the inserted row to look up its _data path.
                fetchThumb(resolver, uri, entry.getAsString("thumb"));
            }
        }
        if (removeItemsNotInFeed) {
            // The channel id goes first to fill the first placeholder, followed by one ? per
            // stored entry. With entries 11, 12 and 13 in channel 7, the arguments are 7, 11, 12,
            // 13 and the clause is channel_id = ? AND _id NOT IN (?,?,?).
            ids.add(0, Long.toString(channelId));
            String kept = TextUtils.join(",", java.util.Collections.nCopies(ids.size() - 1, "?"));
            resolver.delete(FeedUris.EntryUris.CONTENT_URI, "channel_id = ? AND _id NOT IN (" + kept + ")",
                    ids.toArray(new String[0]));
        }
    }

    /**
     * Writes the thumbnail into the file the provider named for the entry, unless it is there.
     */
    private static void fetchThumb(ContentResolver resolver, Uri entryUri, String thumbUrl) {
        Cursor cursor = resolver.query(entryUri, new String[] {"_data"}, null, null, null);
        String path = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        if (cursor != null) {
            cursor.close();
        }
        // With no path there is nowhere to write; an existing file means the thumbnail is already
        // cached.
        if (path == null || path.equals("") || new File(path).exists()) {
            return;
        }
        // The provider opens the entry's file for writing through its URI. Both streams close when
        // the copy ends or fails.
        try (InputStream in = open(thumbUrl); OutputStream out = resolver.openOutputStream(entryUri)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // Removes a partial file so the existence check above won't treat it as cached on the
            // next run.
            new File(path).delete();
        }
    }
}
