package com.mivorio.dev137436.app252899;

import android.content.Context;
import android.os.Environment;

import com.mivorio.dev137436.app252899.CacheItem.CacheState;
import com.mivorio.dev137436.app252899.CacheStatusProvider.CacheStatusListener;
import com.mivorio.dev137436.app252899.FileDeleteTask.FileDeleteCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The cache entries of audio files keyed by media URI, safe to use from any thread. Every status
 * change goes to statusListener. Beyond its capacity the map drops the entry used least recently
 * and deletes that entry's file, reporting the result to deleteListener.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /** Stands for "no map": it is only compared. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private static final int VERSION = 1;

    /** Numbers the generated file names; it starts at the clock so that they differ across runs. */
    private static final AtomicLong sequence = new AtomicLong(System.currentTimeMillis());

    volatile CacheStatusListener statusListener;
    volatile CacheDeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCapacity(), null);
    }

    public AudioCacheMap(final int capacity, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                if (eldest.getValue().cached) {
                    deleteFile(eldest.getKey(), eldest.getValue().fileName);
                }
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        new FileDeleteTask(new FileDeleteCallback() {
            @Override
            public void onResult(boolean success) {
                CacheDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(key, path, success);
                }
            }
        }).execute(path);
    }

    /** The entry for key, added when absent. The caller holds the lock. */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.cached = item.cached;
        copy.status = item.status;
        copy.fileName = item.fileName;
        copy.progress = item.progress;
        return copy;
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> snapshot = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            snapshot.put(e.getKey(), copy(e.getValue()));
        }
        return snapshot;
    }

    /**
     * Puts every entry of other into this map, replacing entries under the same keys.
     * @param other Map to copy.
     */
    public void copyFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries = other.snapshot();
        synchronized (this) {
            items.putAll(entries);
        }
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : -1;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setProgressWithStatus(String key, int progress, CacheState status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public void setStatus(String key, CacheState status) {
        CacheState old;
        synchronized (this) {
            CacheItem item = entry(key);
            old = item.status;
            item.status = status;
        }
        CacheStatusListener listener = statusListener;
        if (old != status && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheState.NONE;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).cached = downloaded;
    }

    /**
     * @return Path of the entry's file, empty when there is none.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public synchronized void setPath(String key, String path) {
        entry(key).fileName = path;
    }

    public String getName(String key) {
        return AudioCacheService.getFileName(getPath(key));
    }

    /**
     * @return A copy of the entry, or an empty item for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * @return Directory of the downloaded files: the app's podcasts folder on external storage, or
     * its private files when there is none.
     */
    public String getDirectory() {
        Context context = NetworkState.appContext();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "audio");
        }
        return dir.getAbsolutePath();
    }

    /**
     * A path in the download directory that no file has yet, named after the URI's last segment.
     * @param key Media URI.
     * @return Absolute path.
     */
    public String generatePath(String key) {
        String name = AudioCacheService.getFileName(key.replaceAll("[?#].*", "")).replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        if (stem.length() == 0) {
            stem = "audio";
        }
        File file;
        do {
            file = new File(getDirectory(), stem + "-" + Long.toString(sequence.incrementAndGet(), 36) + extension);
        } while (file.exists());
        return file.getAbsolutePath();
    }

    /**
     * Writes the whole map to the app-private file of the given name. A cancelled save returns
     * and leaves the file as it was.
     */
    public void save(Context context, String filename, Cancelable token) throws IOException {
        Map<String, CacheItem> entries = snapshot();
        String temp = filename + ".tmp";
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(temp, Context.MODE_PRIVATE)));
        try {
            out.writeInt(VERSION);
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
                if (token.isCancelled()) {
                    break;
                }
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
        File tempFile = context.getFileStreamPath(temp);
        if (token.isCancelled()) {
            tempFile.delete();
        } else if (!tempFile.renameTo(context.getFileStreamPath(filename))) {
            tempFile.delete();
            throw new IOException("Unable to write " + filename);
        }
    }

    /**
     * Reads the app-private file of the given name into this map. A cancelled load returns and
     * leaves the map as it was.
     * @throws java.io.FileNotFoundException When there is no such file.
     */
    public void load(Context context, String filename, Cancelable token) throws IOException {
        Map<String, CacheItem> entries = new LinkedHashMap<>();
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            if (in.readInt() != VERSION) {
                throw new IOException("Unknown cache format in " + filename);
            }
            for (int count = in.readInt(); count > 0; count--) {
                if (token.isCancelled()) {
                    return;
                }
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                item.status = CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                entries.put(key, item);
            }
        } finally {
            in.close();
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }
}
