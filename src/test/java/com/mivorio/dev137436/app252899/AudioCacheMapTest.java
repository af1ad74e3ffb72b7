/*
 * Checks two rules of AudioCacheMap that the cache service relies on. The first is that loading an
 * absent file throws FileNotFoundException, and that a save or load given an already cancelled
 * CancelToken leaves both the file and the map as they were. The second is that a map with a
 * capacity of 2 drops its earliest-touched entry once a third arrives, deletes that entry's file
 * and reports it to its listener, which the test polls for rather than expecting at once.
 */
package com.mivorio.dev137436.app252899;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.mivorio.dev137436.app252899.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/** The rules of the cache map that the service's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void missingFileAndCancelledSaveOrLoad() throws Exception {
        try {
            // The load must throw; fail() on the next line catches the case where it returns
            // normally.
            new AudioCacheMap().load(app, "none.dat", new CancelToken());
            fail();
        } catch (FileNotFoundException expected) {
        }
        AudioCacheMap map = new AudioCacheMap();
        map.setStatus("a", CacheState.DOWNLOADED);
        map.save(app, "cache.dat", new CancelToken());
        CancelToken cancelled = new CancelToken();
        // Cancelled before either call, so the save is expected not to overwrite DOWNLOADED on
        // disk and the load not to replace the in-memory ERROR.
        cancelled.cancel();
        map.setStatus("a", CacheState.ERROR);
        map.save(app, "cache.dat", cancelled);
        map.load(app, "cache.dat", cancelled);
        assertEquals(CacheState.ERROR, map.getStatus("a"));
        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(app, "cache.dat", new CancelToken());
        assertEquals(CacheState.DOWNLOADED, loaded.getStatus("a"));
        // Only cache.dat may exist, so neither the failed load of none.dat nor the cancelled save
        // may leave a file behind.
        assertEquals(1, app.getFilesDir().list().length);
    }

    @Test
    public void beyondCapacityTheLeastUsedEntryAndItsFileGo() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The listener records the key and its success flag, so an eviction of "a" whose file was
        // deleted shows as "a true".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File file = new File(map.generatePath("http://host/a.wav?x=1"));
        assertTrue(file.getName().matches("a-\\w+\\.wav"));
        // generatePath only names a path, so its directory must be made before createNewFile can
        // succeed.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setPath("a", file.getPath());
        map.setDownloaded("a", true);
        map.setStatus("b", CacheState.QUEUED);
        // A third key exceeds capacity 2, and "a", set before "b" and "c", is the one expected to
        // go.
        map.setStatus("c", CacheState.QUEUED);
        // The eviction is awaited by running services and the main looper for up to 5000 ms.
        assertTrue(Host.runUntil(() -> !deleted.isEmpty(), 5000));
        assertEquals("[a true]", deleted.toString());
        assertFalse(file.exists() || map.contains("a"));
    }
}
