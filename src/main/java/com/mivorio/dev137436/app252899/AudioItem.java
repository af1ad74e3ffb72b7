package com.mivorio.dev137436.app252899;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: where it plays from (its uri, also the cache key) and what the screens
 * show of it.
 */
public class AudioItem implements Parcelable {
    /**
     * Kind of a track entry. Feeds and lists are expanded by the playlist managers into the tracks
     * they name.
     */
    public enum TrackType {
        /** An audio file: an asset, a file on the device or a URL. */
        FILE,
        /** A live stream: it plays as it comes and is never downloaded. */
        STREAM,
        /** An RSS feed: one FILE per enclosure. */
        FEED,
        /** A .pls or .m3u list: one STREAM per URL. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * @param name Entry of a track-types array, in any case; blank or unknown is FILE.
         * @return The type it names.
         */
        static TrackType parse(String name) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType trackType;
    public String artist;
    public String album;
    /** Publication date as the feed gives it, for DateParser; null when there is none. */
    public String date;
    public String year;
    /** Length in seconds, 0 when unknown. */
    public int duration;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType != null ? trackType : TrackType.FILE;
    }

    /**
     * @return The shared item that stands for no track: it is the same as no real one.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * @return True when both are tracks with the same uri and the same title.
     */
    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && a.uri.equals(b.uri) && TextUtils.equals(a.title, b.title);
    }

    public boolean isSameItem(AudioItem other) {
        return areSameTrack(this, other);
    }

    /**
     * @return True for an http or https uri.
     */
    public boolean isRemote() {
        String lower = uri != null ? uri.toLowerCase(Locale.US) : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * @return True for a remote file that can be saved: a live stream cannot.
     */
    public boolean isDownloadable() {
        return isRemote() && !trackType.isLiveStream();
    }

    /**
     * @return True for a path or file: uri on the device.
     */
    public boolean isLocalFile() {
        return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
    }

    /**
     * @return True for a name under the app's assets: neither remote nor a device file.
     */
    public boolean isAsset() {
        return !TextUtils.isEmpty(uri) && !isRemote() && !isLocalFile();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeString(year);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.year = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
