package com.mivorio.dev137436.app252899;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: starts the services the app asks for, runs the main looper,
 * and serves stubs/ on this machine as the static server of the README does.
 */
final class Host {
    static final int PORT = 8045;

    /** The running instance of each service class, as Android keeps one, for the app below. */
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static Application runningApp;
    private static int startId;
    /** Requests the stub server has answered. */
    static final AtomicInteger requests = new AtomicInteger();

    private Host() {}

    /** Serves the files under stubs/ (with "missing" ones answering 404) until stopped. */
    static HttpServer serveStubs() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            File file = new File("stubs", exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : "not found".getBytes();
            String type = URLConnection.guessContentTypeFromName(file.getName());
            // No kept-alive connections: a later test's server must not meet a stale one.
            exchange.getResponseHeaders().set("Connection", "close");
            exchange.getResponseHeaders().set("Content-Type", file.isFile() && type != null ? type : "text/plain");
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /**
     * Hands each start asked for since the last call to the service's running instance (created
     * first if there is none), and destroys each service asked to stop.
     */
    @SuppressWarnings("unchecked")
    static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != runningApp) {
            running.clear();
            runningApp = app;
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            try {
                if (service == null) {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    running.put(name, service);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = running.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
    }

    /** Destroys the running services, as the end of the app's process would. */
    static void stopServices() {
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
        running.clear();
    }

    /** The binder that bindService(intent) hands over: from the running service the intent names. */
    static IBinder bind(Intent intent) {
        startServices();
        return running.get(intent.getComponent().getClassName()).get().onBind(intent);
    }

    /**
     * The host's part for the player screens: every data source gets media info of durationMs
     * (the shadow player reads no file), and the screens' bindService reaches the running
     * AudioService and AudioCacheService, as Android's would.
     */
    static void hostPlayers(int durationMs) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        Application app = RuntimeEnvironment.getApplication();
        String p = "com.mivorio.dev137436.app252899.";
        Intent audio = new Intent(p + "audio.action.START", null, app, AudioService.class);
        Intent cache = new Intent(p + "AudioCache.action.START", null, app, AudioCacheService.class);
        app.startService(audio);
        app.startService(cache);
        IBinder player = bind(audio);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audio, audio.getComponent(), player);
        Intent play = new Intent(p + "audio.action.PLAY", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(play, play.getComponent(), player);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), bind(cache));
    }

    /** Runs services and the main looper until done holds, for at most the given time. */
    static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            startServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Records each local broadcast that the filter takes (in CATEGORY_DEFAULT, as the app sends them). */
    static BroadcastReceiver record(List<Intent> into, IntentFilter filter) {
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        return receiver;
    }

    /** Runs until a recorded broadcast whose action ends with name matches, and takes it from the list. */
    static Intent await(List<Intent> broadcasts, String name, java.util.function.Predicate<Intent> match) throws InterruptedException {
        Intent[] found = new Intent[1];
        org.junit.Assert.assertTrue(name, runUntil(() -> {
            for (Intent intent : broadcasts) {
                if (intent.getAction().endsWith("." + name) && match.test(intent)) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        }, 10000));
        broadcasts.remove(found[0]);
        return found[0];
    }
}
