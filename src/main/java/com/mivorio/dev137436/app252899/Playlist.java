package com.mivorio.dev137436.app252899;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, shared by a screen, its playlist manager and
 * the AudioService. Built by PlaylistBuilder, from the track arrays (and what their feeds and lists
 * name) by PlaylistExpander, and kept in an app-private file by PlaylistLoader.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the user asked for another track; AUTOMATIC: the current one has ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public enum PlaylistSource { MANUAL }

    public enum LoadMode { AUTOMATIC }

    private static final Random random = new Random();

    /** The identity: playlists with the same id are the same playlist, whatever they hold. */
    public final String id;
    public final String sourceId;
    public final String shortName;
    public final String iconName;
    public final String author;
    public final String title;
    public final String description;
    public final AudioItem.TrackType trackType;
    public final int flags;
    /** Folder under assets/ of the asset tracks; the app keeps them at the top. */
    public final String assetFolder = "";
    /** The screen that owns this playlist. */
    public final String activityClassName;
    /** The part of the id before its '/', which the owning screen's class name holds. */
    public final String packageSuffix;
    public RepeatMode repeatMode;
    public PlayOrder playbackMode;
    /** The player's state while it plays this playlist. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** When the content was made, in ms: saving keeps it, so the file's age is the content's. */
    final long lastModified;
    private final List<AudioItem> items;
    private int currentIndex;

    Playlist(PlaylistBuilder builder) {
        id = builder.id;
        sourceId = builder.sourceId;
        shortName = builder.shortName;
        iconName = builder.iconName;
        author = builder.author;
        title = builder.title;
        description = builder.description;
        trackType = builder.trackType;
        flags = builder.flags;
        activityClassName = builder.activityClassName;
        int slash = id != null ? id.indexOf('/') : -1;
        packageSuffix = slash > 0 ? id.substring(0, slash) : (id != null ? id : "");
        repeatMode = builder.repeatMode;
        playbackMode = builder.playbackMode;
        lastModified = builder.lastModified;
        items = Collections.unmodifiableList(new ArrayList<AudioItem>(builder.items));
        setCurrentIndex(builder.currentIndex);
    }

    /**
     * True when an entry of the track arrays is a feed or a list, which the manager must expand.
     * @return False also when the arrays are missing.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        try {
            Resources resources = context.getResources();
            String[] types = resources.getStringArray(trackTypesResId);
            int count = resources.getStringArray(filesResId).length;
            for (int i = 0; i < count && i < types.length; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                if (type == AudioItem.TrackType.FEED || type == AudioItem.TrackType.PLAYLIST) {
                    return true;
                }
            }
        } catch (Resources.NotFoundException e) {
            // No arrays: nothing to expand.
        }
        return false;
    }

    /**
     * Called before a playlist is swapped; a playlist holds no state that needs checking.
     */
    public static void checkState() {
    }

    public int size() {
        return items.size();
    }

    /**
     * @return The item at index, or null when there is none.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * @return The current index, -1 for none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index that is not valid leaves no current track.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    /**
     * @return Index of the first track that is the same as item, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSameTrack(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return Index of the first track with this uri, or -1.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return The uri of the track at index (its cache key), or null.
     */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * @return True when other is the same playlist: the same id.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * @return True when other is this playlist, or the same playlist with the same tracks in order.
     */
    public boolean contentEquals(Playlist other) {
        if (other == this) {
            return true;
        }
        if (!isSameAs(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSameTrack(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next track: any other one in shuffle order, else the following one, and after
     * the last back to the first only when repeating all. When a track has ended (AUTOMATIC) and
     * one track repeats, it stays.
     * @return False when there is no track to move to.
     */
    public boolean next(AdvanceType advanceType) {
        int size = items.size();
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (playbackMode == PlayOrder.SHUFFLE && size > 1) {
            int index = random.nextInt(currentIndex < 0 ? size : size - 1);
            currentIndex = currentIndex >= 0 && index >= currentIndex ? index + 1 : index;
        } else if (currentIndex + 1 < size) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && size > 0) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the track before; from the first to the last only when repeating all.
     * @return False when there is no track to move to.
     */
    public boolean previous() {
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && items.size() > 0) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    private static String at(String[] array, int index) {
        return array != null && index < array.length ? array[index] : null;
    }

    /**
     * Collects a playlist's settings and tracks.
     */
    public static class PlaylistBuilder {
        public String id;
        public String sourceId;
        public String shortName;
        public String iconName;
        public String author;
        public String title;
        public String description;
        public AudioItem.TrackType trackType;
        public int flags;
        public PlaylistSource source;
        public LoadMode loadMode;
        public PlayOrder playbackMode = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        long lastModified = System.currentTimeMillis();
        int currentIndex = -1;
        final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
        }

        PlaylistBuilder() {
        }

        /**
         * Adds one track per entry of the parallel arrays, feeds and lists as they are: nothing is
         * fetched.
         */
        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.parse(at(types, i))));
            }
            return this;
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }

    /**
     * A builder that fetches the feeds and lists among the track entries and adds what they name.
     * The manager runs it on its worker thread and may cancel it from the main thread.
     */
    public static class PlaylistExpander extends PlaylistBuilder {
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String sourceId) {
            this.id = id;
            this.sourceId = sourceId;
        }

        @Override
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            super.addTracks(context, filesResId, titlesResId, descriptionsResId, trackTypesResId);
            return this;
        }

        /**
         * Adds the tracks of the parallel arrays: a feed entry gives one track per enclosure, a list
         * entry one stream per URL, any other entry itself. A fetch that fails (and was not
         * cancelled) fails the expansion.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            try {
                for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(at(trackTypes, i));
                    if (type == AudioItem.TrackType.FEED) {
                        readFeed(files[i], at(titles, i));
                    } else if (type == AudioItem.TrackType.PLAYLIST) {
                        readStreams(files[i], at(titles, i), at(descriptions, i));
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * @return The expanded playlist, or null when the expansion failed.
         */
        @Override
        public Playlist build() {
            return failed ? null : super.build();
        }

        /**
         * Stops the expansion after the fetch under way: its result is dropped. (Called on the main
         * thread, so it does not wait for the connection to close.)
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return !started;
        }

        private InputStream open(String url) throws IOException {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + ((HttpURLConnection) connection).getResponseCode());
            }
            return connection.getInputStream();
        }

        /**
         * Adds one FILE per enclosure of the RSS feed at url, in document order. The channel title
         * (else the entry's title) is the album.
         */
        private void readFeed(String url, String entryTitle) throws IOException, XmlPullParserException {
            InputStream in = open(url);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                String album = null;
                String channelAuthor = null;
                Map<String, String> fields = null;
                List<String> enclosures = new ArrayList<String>();
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            fields = new HashMap<String, String>();
                            enclosures.clear();
                        } else if ("enclosure".equals(name) && fields != null) {
                            enclosures.add(parser.getAttributeValue(null, "url"));
                        } else if (fields != null && parser.getDepth() == 4 && name.matches("title|description|pubDate|author|itunes:author|itunes:duration")) {
                            fields.put(name, parser.nextText().trim());
                        } else if (fields == null && parser.getDepth() == 3 && name.matches("title|itunes:author")) {
                            String text = parser.nextText().trim();
                            if ("title".equals(name)) {
                                album = text;
                            } else {
                                channelAuthor = text;
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name) && fields != null) {
                        for (String enclosure : enclosures) {
                            AudioItem item = new AudioItem(enclosure, fields.get("title"), fields.get("description"), AudioItem.TrackType.FILE);
                            item.date = fields.get("pubDate");
                            item.artist = fields.containsKey("author") ? fields.get("author")
                                    : fields.containsKey("itunes:author") ? fields.get("itunes:author") : channelAuthor;
                            item.album = album != null ? album : entryTitle;
                            item.duration = seconds(fields.get("itunes:duration"));
                            items.add(item);
                        }
                        fields = null;
                    }
                }
            } finally {
                in.close();
            }
        }

        /**
         * Adds one STREAM per URL of the .pls (FileN=, with TitleN=) or .m3u list at url.
         */
        private void readStreams(String url, String entryTitle, String entryDescription) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(open(url), "UTF-8"));
            try {
                List<String> keys = new ArrayList<String>();
                Map<String, String> streams = new HashMap<String, String>();
                Map<String, String> titles = new HashMap<String, String>();
                for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
                    line = line.trim();
                    int equals = line.indexOf('=');
                    String key = equals > 0 ? line.substring(0, equals).toLowerCase(Locale.US) : "";
                    if (key.matches("file\\d+")) {
                        keys.add(key.substring(4));
                        streams.put(key.substring(4), line.substring(equals + 1).trim());
                    } else if (key.matches("title\\d+")) {
                        titles.put(key.substring(5), line.substring(equals + 1).trim());
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && equals < 0) {
                        keys.add(line);
                        streams.put(line, line);
                    }
                }
                for (String key : keys) {
                    String title = titles.containsKey(key) ? titles.get(key) : entryTitle;
                    items.add(new AudioItem(streams.get(key), title, entryDescription, AudioItem.TrackType.STREAM));
                }
            } finally {
                reader.close();
            }
        }

        /**
         * @return Seconds of an itunes:duration (s, m:s or h:m:s), 0 when it is missing or broken.
         */
        private static int seconds(String text) {
            int seconds = 0;
            try {
                for (String part : (text != null ? text : "0").split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Saves a playlist to an app-private file as JSON and loads it back. The managers run it on
     * their worker thread and may cancel it from the main thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded content was made, in ms. */
        public long lastModified;
        private final Playlist playlist;
        private PlaylistBuilder loaded;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file; a cancel before or during the read leaves nothing loaded.
         * @throws FileNotFoundException When there is no such file.
         * @throws IOException When it cannot be read or is not a playlist.
         */
        public void load(Context context, String filename) throws IOException {
            if (!moveTo(LoaderState.LOADING)) {
                return;
            }
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                PlaylistBuilder builder = fromJson(new JSONObject(bytes.toString("UTF-8")));
                if (moveTo(LoaderState.DONE)) {
                    loaded = builder;
                    lastModified = builder.lastModified;
                }
            } catch (JSONException | RuntimeException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(filename + ": " + e.getMessage(), e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * @return The loaded playlist, or null when nothing was loaded.
         */
        public Playlist createPlaylist(Context context) {
            return loaded != null ? loaded.build() : null;
        }

        /**
         * Writes the playlist to the named file, through a temporary file so that a reader never
         * meets half of it.
         */
        public void save(Context context, String filename) throws IOException {
            if (!moveTo(LoaderState.SAVING)) {
                return;
            }
            File tmp = context.getFileStreamPath(filename + ".tmp");
            try {
                OutputStream out = new FileOutputStream(tmp);
                try {
                    out.write(toJson(playlist).toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                if (!tmp.renameTo(context.getFileStreamPath(filename))) {
                    throw new IOException("cannot write " + filename);
                }
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(filename + ": " + e.getMessage(), e);
            } catch (IOException e) {
                tmp.delete();
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /**
         * @return False, changing nothing, once cancelled.
         */
        private synchronized boolean moveTo(LoaderState next) {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id).put("sourceId", playlist.sourceId).put("shortName", playlist.shortName).put("iconName", playlist.iconName)
                    .put("author", playlist.author).put("title", playlist.title).put("description", playlist.description)
                    .put("trackType", playlist.trackType != null ? playlist.trackType.name() : null).put("flags", playlist.flags)
                    .put("activityClassName", playlist.activityClassName).put("repeatMode", playlist.repeatMode.name())
                    .put("playbackMode", playlist.playbackMode.name()).put("currentIndex", playlist.currentIndex)
                    .put("lastModified", playlist.lastModified);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                        .put("trackType", item.trackType.name()).put("artist", item.artist).put("album", item.album)
                        .put("date", item.date).put("year", item.year).put("duration", item.duration));
            }
            return json.put("tracks", tracks);
        }

        private static PlaylistBuilder fromJson(JSONObject json) throws JSONException {
            PlaylistBuilder builder = new PlaylistBuilder();
            builder.id = text(json, "id");
            builder.sourceId = text(json, "sourceId");
            builder.shortName = text(json, "shortName");
            builder.iconName = text(json, "iconName");
            builder.author = text(json, "author");
            builder.title = text(json, "title");
            builder.description = text(json, "description");
            builder.trackType = json.has("trackType") ? AudioItem.TrackType.valueOf(json.getString("trackType")) : null;
            builder.flags = json.getInt("flags");
            builder.activityClassName = text(json, "activityClassName");
            builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            builder.playbackMode = PlayOrder.valueOf(json.getString("playbackMode"));
            builder.currentIndex = json.getInt("currentIndex");
            builder.lastModified = json.getLong("lastModified");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), text(track, "title"), text(track, "description"),
                        AudioItem.TrackType.valueOf(track.getString("trackType")));
                item.artist = text(track, "artist");
                item.album = text(track, "album");
                item.date = text(track, "date");
                item.year = text(track, "year");
                item.duration = track.getInt("duration");
                builder.items.add(item);
            }
            return builder;
        }

        private static String text(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
