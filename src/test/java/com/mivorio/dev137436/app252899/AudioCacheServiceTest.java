/*
 * Drives AudioCacheService end to end under Robolectric, through its intents and its binder. It
 * runs against Host's stub server, plus a /slow/ route that stalls after 4096 bytes until release
 * opens. Every cache and downloader broadcast is recorded in broadcasts, and await takes the
 * matching one off that list, so the same name can be awaited again later. Nothing the service
 * posts runs until a test waits, because Host.runUntil is what runs queued starts and idles the
 * main looper.
 */
package com.mivorio.dev137436.app252899;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev137436.app252899.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The cache service as the screens use it: its intents and its binder, with stubs/ served. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the app's action and extra names; every action and extra here is this plus
     * a suffix.
     */
    private static final String P = "com.mivorio.dev137436.app252899.";
    private static final String EPISODE = "http://localhost:8045/audio/episode1.wav";
    /** Served in part until release opens. */
    private static final String SLOW = "http://localhost:8045/slow/episode1.wav";

    /**
     * Shared with the /slow/ handler thread, which waits on it mid-body; it counts down once, from
     * a test or from tearDown.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    private final List<Intent> broadcasts = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private BroadcastReceiver receiver;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = Host.serveStubs();
        byte[] audio = Files.readAllBytes(new File("stubs/audio/episode1.wav").toPath());
        // Announces the full length but sends only the first 4096 bytes, so a client sees the real
        // TOTAL_BYTES while its progress stays at most 4096 until release opens.
        server.createContext("/slow/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio, 0, 4096);
                out.flush();
                // When the downloader is cancelled, this wait or the later write fails, and the
                // catch below swallows it.
                release.await();
                out.write(audio, 4096, audio.length - 4096);
            } catch (Exception e) {
                // The downloader has hung up.
            }
        });
        IntentFilter filter = new IntentFilter();
        // These are the names await and statuses look for; PROGRESS is the one broadcast sent
        // under FileDownloader's prefix.
        for (String name : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        receiver = Host.record(broadcasts, filter);
        service = start();
    }

    @After
    public void tearDown() {
        // Opens release before stopping, so a /slow/ handler still waiting returns and server.stop
        // is not left with a blocked exchange.
        release.countDown();
        Host.stopServices();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private AudioCacheService start() {
        Intent intent = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        app.startService(intent);
        // Host.bind first runs the pending START, so the running instance exists before its binder
        // is asked for.
        return (AudioCacheService) ((AudioBinder) Host.bind(intent)).service.get();
    }

    private void send(String action, String uri) {
        // Each request names its file in extra.FROM_URI.
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri));
    }

    /** Runs until the service broadcasts name for uri (or any, for null), and returns that. */
    private Intent await(String name, String uri) throws Exception {
        // STATUS_CHANGE carries the URI in extra.FILE and the others in extra.FROM_URI; for
        // example, await("DOWNLOADED", EPISODE) matches when FROM_URI equals EPISODE.
        return Host.await(broadcasts, name, intent -> uri == null
                || uri.equals(intent.getStringExtra(P + (name.equals("STATUS_CHANGE") ? "extra.FILE" : "extra.FROM_URI"))));
    }

    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Reads without removing, in the order received; since await is never called for
            // STATUS_CHANGE here, this gives a URI's whole status history.
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(P + "extra.FILE"))) {
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return statuses;
    }

    private List<String> downloads() {
        String[] names = new File(service.getCacheDirectory()).list();
        // list() is null while the cache directory does not exist, which counts as no downloads.
        return names == null ? new ArrayList<String>() : Arrays.asList(names);
    }

    @Test
    public void downloadsOnceThenAnswersFromCache() throws Exception {
        send("DOWNLOAD", EPISODE);
        String path = await("DOWNLOADED", EPISODE).getStringExtra(P + "extra.TO_PATH");
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(EPISODE));
        assertEquals(service.getCachedPath(EPISODE), path);
        // The downloaded name starts with the stub's base name and a dash, as
        // AudioCacheMap.generatePath names files.
        assertTrue(path.startsWith(service.getCacheDirectory() + "/episode1-"));
        assertTrue(Arrays.equals(Files.readAllBytes(new File("stubs/audio/episode1.wav").toPath()), Files.readAllBytes(new File(path).toPath())));

        // The second request for a file already downloaded is expected to start no download: it
        // gets ALREADY_IN_CACHE with the same path, the status becomes READY and no notification
        // is shown.
        send("DOWNLOAD", EPISODE);
        assertEquals(path, await("ALREADY_IN_CACHE", EPISODE).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheState.READY, service.getStatus(EPISODE));
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void missingFileAndHtmlPageEndInError() throws Exception {
        String missing = "http://localhost:8045/audio/missing.wav";
        String page = "http://localhost:8045/audio/index.html";
        send("DOWNLOAD", missing);
        // A null URI matches any ERROR; this one is taken off the list, so the await below waits
        // for the second error.
        Intent error = await("ERROR", null);
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(missing, error.getStringExtra(P + "extra.FILE"));
        send("DOWNLOAD", page);
        // The stub server types index.html as text/html, so the download is expected to be refused
        // for its content type rather than its status code.
        assertTrue(await("ERROR", null).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheState.ERROR, service.getStatus(missing));
        assertEquals(CacheState.ERROR, service.getStatus(page));
        assertEquals(new ArrayList<String>(), downloads());
    }

    @Test
    public void cancelEndsRunningAndQueuedDownloads() throws Exception {
        String queued = "http://localhost:8045/audio/episode2.wav";
        // SLOW stalls after 4096 bytes, so the second download is still queued when both are
        // cancelled, and exactly one partial file exists.
        send("DOWNLOAD", SLOW);
        send("DOWNLOAD", queued);
        Intent progress = await("PROGRESS", SLOW);
        long bytes = progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0);
        assertTrue(bytes > 0 && bytes <= 4096 && downloads().size() == 1);
        assertEquals(new File("stubs/audio/episode1.wav").length(), progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        service.cancelDownload(SLOW);
        service.cancelDownload(queued);
        // Runs any starts the cancels caused before release lets the stalled response go on.
        Host.startServices();
        release.countDown();
        assertTrue(Host.runUntil(() -> service.getStatus(queued) == CacheState.CANCELLED, 10000));
        // The running download is expected to stop as CANCELLED, the queued one never to reach
        // DOWNLOADING, and the partial file to be removed.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(SLOW));
        assertEquals(Arrays.asList("QUEUED", "CANCELLED"), statuses(queued));
        assertEquals(new ArrayList<String>(), downloads());
    }

    @Test
    public void downloadForAnotherCacheIsSavedInItsFile() throws Exception {
        service.setActiveCache("first.dat");
        send("DOWNLOAD", SLOW);
        // Waits until the partial file exists, so the download has begun while first.dat is
        // active.
        assertTrue(Host.runUntil(() -> downloads().size() == 1, 10000));
        // Switching saves first.dat (the SAVED awaited next); the download ending afterwards must
        // still be recorded in first.dat with its status and path.
        service.setActiveCache("second.dat");
        await("SAVED", null);
        release.countDown();
        String path = await("DOWNLOADED", SLOW).getStringExtra(P + "extra.TO_PATH");
        AudioCacheMap first = new AudioCacheMap();
        first.load(app, "first.dat", new CancelToken());
        assertEquals(CacheState.DOWNLOADED, first.getStatus(SLOW));
        assertTrue(first.isDownloaded(SLOW) && new File(path).exists());
        assertEquals(path, first.getPath(SLOW));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        send("DOWNLOAD", EPISODE);
        String path = await("DOWNLOADED", EPISODE).getStringExtra(P + "extra.TO_PATH");
        send("DELETE", EPISODE);
        assertEquals(path, await("DELETED", EPISODE).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasCachedFile(EPISODE));
        assertEquals(CacheState.READY, service.getStatus(EPISODE));
    }

    @Test
    public void savedCacheComesBackMergedWithASecondFile() throws Exception {
        service.setActiveCache("audio_cache.dat");
        send("DOWNLOAD", EPISODE);
        String path = await("DOWNLOADED", EPISODE).getStringExtra(P + "extra.TO_PATH");
        // The progress is changed after the download, so the save below must include it.
        service.setProgress(EPISODE, 1234);
        // A change and a save stamped in the same millisecond count as unsaved, and the stopping
        // service would then save again while the new one loads.
        Thread.sleep(2);
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        await("SAVED", null);
        String other = "http://localhost:8045/audio/episode2.wav";
        AudioCacheMap second = new AudioCacheMap();
        second.setStatus(other, CacheState.PAUSED);
        second.setProgress(other, 77);
        // A second cache file under another name, to be merged in by loadCache.
        second.save(app, "Podcast4545_cache.dat", new CancelToken());

        // A new process: the service is gone and no map is registered.
        app.stopService(new Intent(app, AudioCacheService.class));
        // Runs the stop, which destroys the service; with the map unregistered, the new instance
        // can only get its entries from the file.
        Host.startServices();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        service = start();
        service.setActiveCache("audio_cache.dat");
        await("LOADED", null);
        // Merges the second file into the active map: the file's entries are expected alongside
        // those of audio_cache.dat.
        service.loadCache("Podcast4545_cache.dat");
        await("LOADED", null);
        assertEquals(CacheState.DOWNLOADED, service.getStatus(EPISODE));
        assertTrue(service.hasCachedFile(EPISODE));
        assertEquals(path, service.getCachedPath(EPISODE));
        assertEquals(1234, service.getProgress(EPISODE));
        assertEquals(CacheState.PAUSED, service.getStatus(other));
        assertEquals(77, service.getProgress(other));
        // The merged file is expected to be deleted afterwards, within 5000 ms.
        assertTrue(Host.runUntil(() -> !app.getFileStreamPath("Podcast4545_cache.dat").exists(), 5000));
    }

    @Test
    public void saverAnswersACancelWithError() throws Exception {
        List<Intent> results = new ArrayList<>();
        BroadcastReceiver saver = Host.record(results, new IntentFilter(P + "AudioCacheSaver.broadcast.ERROR"));
        app.startService(new Intent(P + "AudioCacheSaver.action.CANCEL", null, app, AudioCacheSaver.class));
        // Host.await asserts that the saver answered the CANCEL with its own ERROR broadcast
        // within 10000 ms.
        Host.await(results, "ERROR", intent -> true);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(saver);
    }

    @Test
    public void firstActivationMergesEntriesRecordedBefore() throws Exception {
        String other = "http://localhost:8045/audio/episode2.wav";
        AudioCacheMap saved = new AudioCacheMap();
        saved.setProgress(other, 77);
        saved.save(app, "first_activation.dat", new CancelToken());
        // Set before any cache is active; after activation, both this value and the file's value
        // for the other URI must be there.
        service.setProgress(EPISODE, 1234);
        service.setActiveCache("first_activation.dat");
        await("LOADED", null);
        assertEquals(1234, service.getProgress(EPISODE));
        assertEquals(77, service.getProgress(other));
    }

    @Test
    public void changeMadeWhileASaveRunsIsSavedNext() throws Exception {
        service.setActiveCache("changes.dat");
        // No changes.dat exists yet, and the first activation is awaited as an ERROR broadcast.
        await("ERROR", null);
        service.setStatus(EPISODE, CacheState.PAUSED);
        // saveIfChanged starts AudioCacheSaver; the test takes that start itself rather than
        // letting Host run it.
        AudioCacheService.saveIfChanged(app, service);
        // Started with no looper run after it, so the save's result waits until the change is made
        // once the save has written its file.
        Intent save = shadowOf(app).getNextStartedService();
        ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class, save).create();
        saver.get().onStartCommand(save, 0, 1);
        // As with the sleep before SAVE_CACHE above, this keeps the later change from sharing the
        // save's millisecond.
        Thread.sleep(2);
        // Polls for up to about 10 seconds, in 5 ms steps, until the saver has written the file.
        for (int wait = 0; wait < 2000 && !app.getFileStreamPath("changes.dat").exists(); wait++) {
            Thread.sleep(5);
        }
        // Made after the file is written but before SAVED is handled, so that save must not count
        // this change as saved.
        service.setStatus(EPISODE, CacheState.ERROR);
        await("SAVED", null);
        saver.destroy();
        // The second save must write ERROR; the load below checks that the change was not lost.
        AudioCacheService.saveIfChanged(app, service);
        await("SAVED", null);
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, "changes.dat", new CancelToken());
        assertEquals(CacheState.ERROR, saved.getStatus(EPISODE));
    }

    @Test
    public void deleteEndingAfterTheServiceStopsUpdatesItsMap() throws Exception {
        service.setActiveCache("deleted.dat");
        send("DOWNLOAD", EPISODE);
        String path = await("DOWNLOADED", EPISODE).getStringExtra(P + "extra.TO_PATH");
        // Waits for the download's own save, so the delete below is the only change left.
        await("SAVED", null);
        // As the screens call it, and with no start left to run the looper before the stop.
        assertTrue(service.deleteCache(EPISODE));
        app.stopService(new Intent(app, AudioCacheService.class));
        assertEquals(path, await("DELETED", EPISODE).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        // findCacheMap reaches the map registered under deleted.dat even though its service has
        // stopped.
        assertFalse(AudioCacheService.findCacheMap("deleted.dat").isDownloaded(EPISODE));
    }
}
