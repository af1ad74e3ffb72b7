package com.mivorio.dev137436.app252899;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. Each request reports DOWNLOADING and
 * PROGRESS, then exactly one of DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE), by local
 * broadcast carrying the request's extras. The file is written under a temporary name and renamed
 * when complete, so a cancelled or failed download leaves no file. The CANCEL action is handled as
 * it arrives, not in the queue.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.mivorio.dev137436.app252899.";

    /** Running downloads by URI, so that a CANCEL reaches them. */
    private static final Map<String, Cancelable> running = new ConcurrentHashMap<>();

    /** Time of the last CANCEL for each URI: a request made at or before it is skipped. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private static final long PROGRESS_INTERVAL = 500;

    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if (uri != null) {
                cancelTimes.put(uri, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
                Cancelable task = running.get(uri);
                if (task != null) {
                    task.cancel();
                }
            }
        }
        // CANCEL also goes through the queue, where it is ignored, so that the service stops once
        // the queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        File target = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        File part = new File(target.getPath() + ".part");
        Cancelable token = new CancelToken();
        running.put(uri, token);
        Long cancelTime = cancelTimes.get(uri);
        if (cancelTime != null && cancelTime >= intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0)) {
            token.cancel();
        }
        Intent result;
        try {
            result = token.isCancelled() ? result("CANCELLED", intent) : download(intent, uri, target, part, token);
        } catch (IOException e) {
            result = error(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            running.remove(uri);
        }
        // Only a cancelled or failed download leaves the temporary file.
        part.delete();
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * @return The DOWNLOADED, CANCELLED or ERROR broadcast to send.
     */
    private Intent download(Intent intent, String uri, File target, File part, Cancelable token) throws IOException {
        if (!intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) && target.exists()) {
            return error(intent, "File exists: " + target);
        }
        localBroadcastManager.sendBroadcast(result("DOWNLOADING", intent));
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return error(intent, "HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                String mime = type.split(";")[0].trim();
                for (String unacceptable : refused) {
                    if (unacceptable.equalsIgnoreCase(mime)) {
                        return error(intent, "Unacceptable content type " + mime);
                    }
                }
            }
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                for (int n; !token.isCancelled() && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - reported >= PROGRESS_INTERVAL) {
                        reported = now;
                        Intent progress = result("PROGRESS", intent);
                        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        localBroadcastManager.sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (token.isCancelled()) {
                return result("CANCELLED", intent);
            }
            if (!part.renameTo(target)) {
                return error(intent, "Unable to write " + target);
            }
            return result("DOWNLOADED", intent);
        } finally {
            connection.disconnect();
        }
    }

    private static Intent result(String name, Intent request) {
        Intent result = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(request);
        return result;
    }

    private static Intent error(Intent request, String message) {
        Intent result = result("ERROR", request);
        result.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        return result;
    }
}
