/*
 * Serves RSS channels and their entries from a two-table SQLite database through content URIs,
 * dispatching every operation on the integer code the matcher assigns to the URI. Inserts
 * deduplicate: an entry is first looked up by guid and then by title, thumb and optionally
 * pubdate, and an existing row is updated instead of duplicated, with change notifications sent
 * only for meaningful changes. The static cacheDir is shared between the helper, which trims old
 * entries and their files when it is built, and insertInternal, which records a thumbnail path per
 * entry in _data. openFile then serves that path for single-entry URIs.
 */
package com.mivorio.dev137436.app252899;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RSSFeedProvider extends SQLiteContentProvider {
    
    /**
     * Set by the helper constructor from the context's external cache directory; holds per-entry
     * thumb_<id>.bmp paths and is emptied when the tables are rebuilt.
     */
    private static File cacheDir;

    /**
     * Codes used by every switch below: 1 channel list, 2 one channel, 3 entry list, 4 one entry,
     * 5 entries of the channel whose id is the second path segment. The # wildcard only matches
     * digits, so ids read from path segments are numeric.
     */
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.mivorio.dev137436.app252899.provider.RSSFeed", "channels", 1);
        uriMatcher.addURI("com.mivorio.dev137436.app252899.provider.RSSFeed", "channels/#", 2);
        uriMatcher.addURI("com.mivorio.dev137436.app252899.provider.RSSFeed", "channels/#/icon", 7);

        uriMatcher.addURI("com.mivorio.dev137436.app252899.provider.RSSFeed", "entries", 3);
        uriMatcher.addURI("com.mivorio.dev137436.app252899.provider.RSSFeed", "entries/#", 4);

        // extra cursor for all entries of specific channel
        uriMatcher.addURI("com.mivorio.dev137436.app252899.provider.RSSFeed", "entrieslist/#", 5);
    }

    /**
     * Identity map for channel list queries; with it set, a null projection expands to these four
     * columns and the query builder rejects columns not listed.
     */
    private static HashMap<String, String> channelProjection;

    static {
        channelProjection = new HashMap<>();
        channelProjection.put("_id", "_id");
        channelProjection.put("title", "title");
        channelProjection.put("last_update", "last_update");
        channelProjection.put("link", "link");
    }

    /**
     * Identity map for entry list queries (codes 3 and 5), covering every column of the entry
     * table.
     */
    private static HashMap<String, String> entryProjection;

    static {
        entryProjection = new HashMap<>();
        entryProjection.put("_id", "_id");
        entryProjection.put("channel_id", "channel_id");
        entryProjection.put("title", "title");
        entryProjection.put("description", "description");
        entryProjection.put("summary", "summary");
        entryProjection.put("content", "content");
        entryProjection.put("guid", "guid");
        entryProjection.put("link", "link");
        entryProjection.put("pubdate", "pubdate");
        entryProjection.put("updated", "updated");
        entryProjection.put("author", "author");
        entryProjection.put("thumb", "thumb");
        entryProjection.put("has_been_read", "has_been_read");
        entryProjection.put("last_update", "last_update");
        entryProjection.put("media_link", "media_link");
        entryProjection.put("_data", "_data");
    }

    /**
     * Built lazily by getDatabaseHelper and then reused for the life of this provider instance.
     */
    private FeedDatabaseHelper feedDatabaseHelper;

    final static class FeedDatabaseHelper extends SQLiteOpenHelper {

        FeedDatabaseHelper(Context context) {
            // Database file rssfeed.db at schema version 4; onUpgrade relies on that number.
            super(context, "rssfeed.db", null, 4);
            // Must be assigned before trimming, since the trim and later inserts read this static
            // field.
            RSSFeedProvider.cacheDir = context.getExternalCacheDir();
            // Calling getWritableDatabase inside the trim makes SQLiteOpenHelper run onCreate or
            // onUpgrade first, so the tables exist before any trimming query runs.
            trimOldEntries();
        }

        private static void deleteCachedThumbs() {
            // Deletes each entry listed directly in the cache directory; it runs only when both
            // tables are dropped, so no row still points at these files.
            if (RSSFeedProvider.cacheDir.isDirectory()) {
                String[] children = RSSFeedProvider.cacheDir.list();
                for (int i = 0; i < children.length; i++) {
                    new File(RSSFeedProvider.cacheDir, children[i]).delete();
                }
            }
        }

        // keeps the newest 100 entries of every channel that has more than 200
        @SuppressWarnings("TryFinallyCanBeTryWithResources")
        private void trimOldEntries() {
            // Example: a channel with 250 entries exceeds 200, so the subquery sorts by pubdate
            // descending and skips the newest 100, selecting 150 rows; their files are deleted,
            // then those rows. A channel with exactly 200 keeps all of them. Sorting is on the
            // TEXT pubdate, so "newest" holds only as far as the stored strings sort
            // chronologically.
            SQLiteDatabase db = getWritableDatabase();

            Cursor cursor = null;
            Cursor channelCursor = db.rawQuery("SELECT * FROM rssfeed_channel", null);
            if (channelCursor != null) { 
                if (channelCursor.moveToFirst()) {
                    do {
                        // Column 0 is _id, because SELECT * returns columns in the CREATE TABLE
                        // order.
                        long channelId = channelCursor.getLong(0);

                        String query;
                        query = "SELECT COUNT(*) FROM rssfeed_entry";
                        query += " WHERE channel_id=" + channelId;
                        SQLiteStatement statement = db.compileStatement(query);
                        long rowCount = statement.simpleQueryForLong();
                        statement.close();
                        // Channels at or under the threshold are left untouched; above it they are
                        // cut down to 100, not 200.
                        if (rowCount > 200) {
                            query = "SELECT * FROM rssfeed_entry";
                            query += " WHERE _id in(";
                            query += " SELECT _id FROM rssfeed_entry";
                            query += " WHERE channel_id=" + channelId;
                            query += " ORDER BY pubdate DESC";
                            // In SQLite LIMIT -1 means no limit, so only the OFFSET decides which
                            // rows are selected.
                            query += " LIMIT -1 OFFSET 100)";

                            // Only one entry cursor is open at a time: the previous channel's
                            // cursor is closed here and the last one after the loop.
                            if (cursor != null) {
                                cursor.close();
                            }
                            cursor = db.rawQuery(query, null);
                            // Files are removed before the rows are deleted, because afterwards
                            // their paths could no longer be read.
                            if (cursor.moveToFirst()) {
                                do {
                                    int column = cursor.getColumnIndex("_data");
                                    if (column != -1) {
                                        String data = cursor.getString(column);
                                        File file = new File(data);
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    }
                                } while (cursor.moveToNext());
                            }

                            // Uses the same subquery as the SELECT above, so exactly the rows
                            // whose files were just removed are deleted.
                            query = "DELETE FROM rssfeed_entry";
                            query += " WHERE _id in(";
                            query += " SELECT _id FROM rssfeed_entry";
                            query += " WHERE channel_id=" + channelId;
                            query += " ORDER BY pubdate DESC";
                            query += " LIMIT -1 OFFSET 100)";
                            db.execSQL(query);
                        }
                    } while (channelCursor.moveToNext());
                } 
                channelCursor.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // Title and link are each UNIQUE, so inserting a new channel that repeats only one of
            // them fails, and insertInternal turns that failure into an IllegalStateException.
            db.execSQL("CREATE TABLE rssfeed_channel ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "title TEXT UNIQUE,"
                    + "link TEXT UNIQUE,"
                    + "last_update TEXT"
                    + ");");
            // Entries have no uniqueness constraint; insertInternal keeps duplicates out by
            // looking rows up before inserting.
            db.execSQL("CREATE TABLE rssfeed_entry ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "channel_id INTEGER,"
                    + "title TEXT,"
                    + "description TEXT,"
                    + "summary TEXT,"
                    + "content TEXT,"
                    + "link TEXT,"
                    + "pubdate TEXT,"
                    + "updated TEXT,"
                    + "author TEXT,"
                    + "thumb TEXT,"
                    + "has_been_read boolean,"
                    + "media_link TEXT,"
                    + "guid TEXT,"
                    + "last_update TEXT,"
                    + "_data TEXT"
                    + ");");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            assert newVersion == 4;
            // The cases deliberately fall through: from version 1 all three columns are added,
            // from 3 only last_update, and from 4 nothing. A failing ALTER is ignored because it
            // means the column already exists.
            if (newVersion == 4 && oldVersion > 0 && oldVersion <= newVersion) {
                switch (oldVersion) {
                    case 1:
                        try {
                            db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN media_link TEXT");
                        }
                        catch (SQLException e) {
                            // ignore already added
                        }
                        // continue with the version 2 changes

                    case 2:
                        try {
                            db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN guid TEXT");
                        }
                        catch (SQLException e) {
                            // ignore already added
                        }
                        // continue with the version 3 changes

                    case 3:
                        try {
                            db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN last_update TEXT");
                        }
                        catch (SQLException e) {
                            // ignore already added
                        }

                    case 4:
                        break;
                }
            } 
            else {
                // Any other version pair rebuilds from scratch, which loses every channel and
                // entry and also removes the cached thumbnails that referenced them.
                db.execSQL("DROP TABLE IF EXISTS rssfeed_channel");
                db.execSQL("DROP TABLE IF EXISTS rssfeed_entry");
                deleteCachedThumbs();
                onCreate(db);
            }
        }

    }

    @Override
    public final SQLiteOpenHelper getDatabaseHelper(Context context) {
        // Returns the same helper on later calls, so the constructor's trimming runs once per
        // provider instance.
        if (feedDatabaseHelper == null) {
            feedDatabaseHelper = new FeedDatabaseHelper(context);
        }
        return feedDatabaseHelper;
    }

    /**
     * Returns the _id of the channel whose title and link both match exactly, or null when there
     * is none; both values are bound as arguments, not concatenated.
     */
    private static Long findChannelId(SQLiteDatabase db, String title, String link) {
        Long channelId = null;
        Cursor cursor = null;
        try {
            String query;
            query = "SELECT * FROM rssfeed_channel";
            query += " WHERE title=?";
            query += " AND link=?";
            String[] args = { title, link };
            cursor = db.rawQuery(query, args);
            if (cursor.moveToFirst()) {
                channelId = cursor.getLong(0);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return channelId;
    }

    /**
     * Returns null without querying when the guid is null or empty. Since insertInternal defaults
     * a missing guid to "", such entries are always matched through findEntryByTitleAndThumb
     * instead.
     */
    private static Map<String, String> findEntryByGuid(SQLiteDatabase db, long channelId, String guid, String title) {
        Map<String, String> map = null;
        Cursor cursor = null;
        if (guid != null && guid.length() > 0) {
            try {
                ArrayList<String> argList = new ArrayList<String>();
                argList.add(guid);
                // The channel id is bound as text; the INTEGER affinity of channel_id makes SQLite
                // compare it numerically.
                argList.add(Long.toString(channelId));

                String query = "SELECT * FROM rssfeed_entry";
                query += " WHERE guid=?";
                query += " AND channel_id=?";
                if (title != null) {
                    argList.add(title);
                    query += " AND title=?";
                }

                String[] args = argList.toArray(new String[argList.size()]);
                cursor = db.rawQuery(query, args);
                // Only the first matching row is used; every column value is read as a string into
                // the map, keyed by column name.
                if (cursor.moveToFirst()) {
                    long entryId = cursor.getLong(0);

                    map = new HashMap<String, String>();

                    // the id column, skipped by the loop below
                    String entryIdString = Long.toString(entryId);
                    map.put("_id", entryIdString);

                    // make sure the updated column is in there
                    int updatedColumn = cursor.getColumnIndexOrThrow("updated");
                    String timestamp = cursor.getString(updatedColumn);
                    map.put("updated", timestamp);

                    // add the rest of the columns
                    for (int i = 1; i < cursor.getColumnCount(); i++) {
                        String name = cursor.getColumnName(i);
                        String value = cursor.getString(i);
                        map.put(name, value);
                    }

                }

            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return map;
    }

    /**
     * The fallback match on title, channel and thumb. The pubdate condition is added only when the
     * caller passes a date, which insertInternal skips when has_date is false.
     */
    private static Map<String, String> findEntryByTitleAndThumb(SQLiteDatabase db, long channelId, String title, String pubDate, String thumb) {
        Map<String, String> map = null;
        Cursor cursor = null;
        try {
            ArrayList<String> argList = new ArrayList<String>();
            argList.add(title);
            argList.add(Long.toString(channelId));
            argList.add(thumb);

            String query = "SELECT * FROM rssfeed_entry";
            query += " WHERE title=?";
            query += " AND channel_id=?";
            query += " AND thumb=?";
            if (pubDate != null) {
                argList.add(pubDate);
                query += " AND pubdate=?";
            }

            String[] args = argList.toArray(new String[argList.size()]);

            cursor = db.rawQuery(query, args);
            if (cursor.moveToFirst()) {
                long entryId = cursor.getLong(0);

                map = new HashMap<String, String>();

                // the id column, skipped by the loop below
                String entryIdString = Long.toString(entryId);
                map.put("_id", entryIdString);

                // make sure the updated column is in there
                int updatedColumn = cursor.getColumnIndexOrThrow("updated");
                String timestamp = cursor.getString(updatedColumn);
                map.put("updated", timestamp);

                // add the rest of the columns
                for (int i = 1; i < cursor.getColumnCount(); i++) {
                    String name = cursor.getColumnName(i);
                    String value = cursor.getString(i);
                    map.put(name, value);
                }

            }

        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return map;
    }

    /**
     * Compares stored strings with new values key by key; a key missing on one side reads as null.
     * Null against null counts as unchanged, and null against a value counts as changed. A
     * non-null new value only compares equal if it is a String, so a stored "5" against a new Long
     * 5 counts as changed.
     */
    private static boolean hasChangedValues(Map<String, String> map, ContentValues values, List<String> valuesToCheck) {
        boolean hasChanged = false;
        for (String element : valuesToCheck) {
            String oldValue = map.get(element);
            Object newValue = values.get(element);
            if (oldValue == null || newValue == null) {
                if (oldValue != newValue) {
                    hasChanged = true;
                }
            }
            else {
                if (!oldValue.equals(newValue)) {
                    hasChanged = true;
                }
            }
        }
        return hasChanged;
    }

    @Override
    public final Uri insertInternal(Uri uri, ContentValues values) {
        // has_date is a control flag, not a column: missing or null means true, and it is stripped
        // from the copy before any write.
        Boolean hasPubDate = (values != null) ? values.getAsBoolean("has_date") : null;
        if (hasPubDate == null) {
            hasPubDate = true;
        }
        ContentValues valuesCopy;
        if (values != null) {
            // The caller's values are copied so the defaults added below never alter the caller's
            // object.
            valuesCopy = new ContentValues(values);
        }
        else {
            valuesCopy = new ContentValues();
        }

        if (valuesCopy.containsKey("has_date")) {
            valuesCopy.remove("has_date");
        }

        SQLiteDatabase db;

        Long channelId;
        String title;
        Long entryId = null;
        String link;
        String guid;

        String pubDate;
        String timestamp;
        Boolean contentChanged;
        boolean mainValuesChanged;

        String thumb;

        int matchValue = uriMatcher.match(uri);
        db = databaseHelper.getWritableDatabase();
        Uri insertedEntryUri;
        switch (matchValue) {
            // Channel insert: missing title, link and last_update get defaults. A channel with the
            // same title and link is returned as is, with no write and no notification; only a new
            // row triggers notifyChange.
            case 1:

                if (valuesCopy.containsKey("title") == false) {
                    Resources r = Resources.getSystem();
                    valuesCopy.put("title", r.getString(android.R.string.untitled));
                }
                if (valuesCopy.containsKey("link") == false) {
                    valuesCopy.put("link", "");
                }
                if (valuesCopy.containsKey("last_update") == false) {
                    valuesCopy.put("last_update", "");
                }

                title = (String) valuesCopy.get("title");
                link = (String) valuesCopy.get("link");
                channelId = findChannelId(db, title, link);
                // if the channel does not exist, add it to the database
                if (channelId == null) {
                    // title is the null-column hack, so an otherwise empty row can still be
                    // inserted; a negative row id means the insert failed.
                    long rowId = db.insert("rssfeed_channel", "title", valuesCopy);
                    if (rowId < 0) {
                        throw new IllegalStateException("could not insert content values: " + valuesCopy);
                    }
                    Uri channelUri = ContentUris.withAppendedId(FeedUris.ChannelUris.CONTENT_URI, rowId);
                    assert channelUri != null;

                    notifyChange(channelUri);

                    return channelUri;
                }
                else {
                    return ContentUris.withAppendedId(FeedUris.ChannelUris.CONTENT_URI, channelId);
                }

            // Entry insert: the missing columns are defaulted first, so the lookups and
            // comparisons below see every key the table defines, except author and _data.
            case 3:

                if (valuesCopy.containsKey("channel_id") == false) {
                    valuesCopy.put("channel_id", 0L);
                }
                if (valuesCopy.containsKey("title") == false) {
                    Resources r = Resources.getSystem();
                    valuesCopy.put("title", r.getString(android.R.string.untitled));
                }
                if (valuesCopy.containsKey("description") == false) {
                    valuesCopy.put("description", "");
                }
                if (valuesCopy.containsKey("summary") == false) {
                    valuesCopy.put("summary", "");
                }
                if (valuesCopy.containsKey("content") == false) {
                    valuesCopy.put("content", "");
                }
                if (valuesCopy.containsKey("link") == false) {
                    valuesCopy.put("link", "");
                }
                if (valuesCopy.containsKey("pubdate") == false) {
                    // A missing pubdate is set to the current date string, which then also takes
                    // part in the title/thumb match.
                    valuesCopy.put("pubdate", DateParser.getCurrentDateString());
                }
                if (valuesCopy.containsKey("updated") == false) {
                    valuesCopy.put("updated", "");
                }
                if (valuesCopy.containsKey("thumb") == false) {
                    valuesCopy.put("thumb", "");
                }
                if (valuesCopy.containsKey("has_been_read") == false) {
                    valuesCopy.put("has_been_read", false);
                }
                // Evaluated after the updated default so the key is present; true only when the
                // caller supplied a non-empty updated value, which selects the timestamp path
                // below.
                contentChanged = valuesCopy.get("updated").equals("") == false;
                if (valuesCopy.containsKey("media_link") == false) {
                    valuesCopy.put("media_link", "");
                }
                if (valuesCopy.containsKey("guid") == false) {
                    valuesCopy.put("guid", "");
                }
                // An empty last_update is treated like a missing one. When the caller omits it,
                // the current date string will usually differ from the stored value, so an
                // existing row is rewritten without a notification.
                if (valuesCopy.containsKey("last_update") == false || valuesCopy.get("last_update").equals("")) {
                    valuesCopy.put("last_update", DateParser.getCurrentDateString());
                }

                // channel_id must be stored as a Long; an Integer value would fail this cast.
                channelId = (Long) valuesCopy.get("channel_id");

                title = (String) valuesCopy.get("title");
                guid = (String) valuesCopy.get("guid");
                thumb = (String) valuesCopy.get("thumb");

                // Lookup order: guid with channel (and title), then title, channel and thumb (and
                // pubdate).
                Map<String, String> map = findEntryByGuid(db, channelId, guid, title);

                // if no entry has this guid, look it up by title and thumb
                if (map == null) {
                    pubDate = null;
                    // With has_date false the pubdate is left out of the match, so an entry with
                    // the same title and thumb but a different date counts as the same entry.
                    if (hasPubDate) {
                        pubDate = (String) valuesCopy.get("pubdate");
                    }
                    map = findEntryByTitleAndThumb(db, channelId, title, pubDate, thumb);
                }

                if (map == null) {
                    try {
                        // The row is inserted first because the thumbnail path needs the new row
                        // id. For example, row id 42 gets cacheDir/thumb_42.bmp written back in
                        // _data by the update below.
                        long rowId = db.insert("rssfeed_entry", "title", valuesCopy);
                        if (rowId < 0) {
                            throw new IllegalStateException("could not insert content values: " + valuesCopy);
                        }
                        entryId = rowId;
                        insertedEntryUri = ContentUris.withAppendedId(FeedUris.EntryUris.CONTENT_URI, entryId);

                        // Entries without a thumb get an empty _data, so openFile has no file to
                        // open for them.
                        if (thumb == null || thumb.equals("")) {
                            valuesCopy.put("_data", "");
                        }
                        else {
                            // The cache directory is created on demand, because it may have been
                            // removed since the helper was built.
                            if (!cacheDir.exists()) {
                                cacheDir.mkdirs();
                            }
                            File newFile = new File(cacheDir, "thumb_" + entryId + ".bmp");
                            valuesCopy.put("_data", newFile.getPath());
                        }

                        db.update("rssfeed_entry", valuesCopy, "_id=?", new String[] { String.valueOf(entryId) });

                        assert insertedEntryUri != null;

                        notifyChange(insertedEntryUri);

                        return insertedEntryUri;
                    }
                    catch (Exception e) {
                        // Handed on to the caller: insert's transaction then keeps no part of it.
                        throw e;
                    }

                }
                else {
                    // _id was put into the map by both lookup methods, so an entry that was found
                    // always has its id here.
                    String existingId = map.get("_id");
                    if (existingId != null) {
                        entryId = Long.parseLong(existingId);
                    }

                    // check updated timestamps
                    if (contentChanged && entryId != null) {
                        String oldTimestamp = map.get("updated");
                        timestamp = (String) valuesCopy.get("updated");
                        insertedEntryUri = ContentUris.withAppendedId(FeedUris.EntryUris.CONTENT_URI, entryId);
                        db.update("rssfeed_entry", valuesCopy, "_id=?", new String[] { String.valueOf(entryId) });
                        assert insertedEntryUri != null;
                        boolean timestampUnchanged = oldTimestamp != null && oldTimestamp.equals(timestamp);
                        // if no change in timestamp, don't notify
                        if (!timestampUnchanged) {
                            notifyChange(insertedEntryUri);
                        }
                        return insertedEntryUri;
                    }

                    // check the main values
                    mainValuesChanged = hasChangedValues(map, valuesCopy, Arrays.asList("title", "pubdate", "updated",
                            "thumb", "media_link"));
                    contentChanged = mainValuesChanged;
                    if (!contentChanged) {
                        // check the other values
                        contentChanged = hasChangedValues(map, valuesCopy, Arrays.asList("description", "summary", "content",
                                "link", "author", "last_update"));
                    }

                    // update on any change, notify only for the main values
                    if (contentChanged) {
                        insertedEntryUri = ContentUris.withAppendedId(FeedUris.EntryUris.CONTENT_URI, entryId);
                        db.update("rssfeed_entry", valuesCopy, "_id=?", new String[] { String.valueOf(entryId) });
                        assert insertedEntryUri != null;
                        if (mainValuesChanged) {
                            notifyChange(insertedEntryUri);
                        }
                        return insertedEntryUri;
                    }
                    // else no change, ignore
                }
                // Nothing differed, so the existing entry's URI is returned without any write or
                // notification.
                return ContentUris.withAppendedId(FeedUris.EntryUris.CONTENT_URI, entryId);
        }
        // Reached for every code other than 1 and 3, including the single-item and per-channel
        // URIs.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String orderBy;
        switch (uriMatcher.match(uri)) {
            case 1:
                qb.setTables("rssfeed_channel");
                qb.setProjectionMap(channelProjection);
                orderBy = null;
                break;
            case 2:
                qb.setTables("rssfeed_channel");
                // Single-item URIs filter on the id path segment but set no projection map, so any
                // requested columns pass through unchecked.
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                orderBy = null;
                break;
            case 3:
                qb.setTables("rssfeed_entry");
                qb.setProjectionMap(entryProjection);
                orderBy = "pubdate DESC";
                break;
            case 5:
                qb.setTables("rssfeed_entry");
                String channelId = uri.getPathSegments().get(1);
                // The second path segment of entrieslist/# is a channel id, not an entry id; the
                // digit-only wildcard keeps this concatenation numeric.
                qb.appendWhere("channel_id=" + channelId);
                qb.setProjectionMap(entryProjection);
                orderBy = "pubdate DESC";
                break;
            case 4:
                qb.setTables("rssfeed_entry");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                orderBy = null;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // A caller's non-empty sortOrder always wins; lists default to newest pubdate first and
        // single items to no order.
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = orderBy;
        }

        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public final int updateInternal(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
            case 3:
                count = db.update("rssfeed_entry", values, where, whereArgs);
                break;
            case 4:
                String eid = uri.getPathSegments().get(1);
                String and;
                if (TextUtils.isEmpty(where)) {
                    and = "";
                }
                else {
                    // The caller's clause is parenthesised before being ANDed with the id. For
                    // example, where "a=1 OR b=2" on entries/7 becomes "_id=7 AND (a=1 OR b=2)",
                    // so an OR cannot reach other rows.
                    and = " AND (" + where + ")";
                }
                count = db.update("rssfeed_entry", values, "_id=" + eid + and, whereArgs);
                break;
            case 1:
                count = db.update("rssfeed_channel", values, where, whereArgs);
                break;
            case 2:
                String cid = uri.getPathSegments().get(1);
                if (TextUtils.isEmpty(where)) {
                    and = "";
                }
                else {
                    and = " AND (" + where + ")";
                }
                count = db.update("rssfeed_channel", values, "_id=" + cid + and, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        notifyChange(uri);
        
        return count;
    }

    @Override
    public final int deleteInternal(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
            case 3:
                count = db.delete("rssfeed_entry", where, whereArgs);
                break;
            case 4:
                String id = uri.getPathSegments().get(1);
                String and;
                if (TextUtils.isEmpty(where)) {
                    and = "";
                }
                else {
                    and = " AND (" + where + ")";
                }
                count = db.delete("rssfeed_entry", "_id=" + id + and, whereArgs);
                break;
            case 1:
                count = db.delete("rssfeed_channel", where, whereArgs);
                break;
            case 2:
                String cid = uri.getPathSegments().get(1);
                if (TextUtils.isEmpty(where)) {
                    and = "";
                }
                else {
                    and = " AND (" + where + ")";
                }
                count = db.delete("rssfeed_channel", "_id=" + cid + and, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        notifyChange(uri);
        
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 5:
            case 3:
                return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
            case 4:
                return "vnd.android.cursor.item/vnd.mivorio.rssfeed.entry";
            case 1:
                return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.channel";
            case 2:
                return "vnd.android.cursor.item/vnd.mivorio.rssfeed.channel";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        switch (uriMatcher.match(uri)) {
            case 4:
                try {
                    return openFileHelper(uri, mode);
                }
                catch (FileNotFoundException e) {
                    throw new FileNotFoundException();
                }
            default:
                throw new IllegalArgumentException("openFile only supported for entry id");
        }
        
    }

}
