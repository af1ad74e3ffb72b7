package com.mivorio.dev137436.app252899;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the listener statistics of a live stream from its server's status page, "7.html"
 * beside the stream's path (at the server's root for a stream at the root).
 */
public class MetadataLoader extends TrackInfoTask<String> {
    public MetadataLoader(TrackInfoLoaderListener listener) {
        super(listener);
    }

    static String statsUrl(String streamUrl) throws IOException {
        return new URL(new URL(streamUrl), "7.html").toString();
    }

    @Override
    protected ListenerStats doInBackground(String... streamUrls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(statsUrl(streamUrls[0])).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Stream servers answer their status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ListenerStats.empty();
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    page.write(buffer, 0, n);
                }
            }
            ListenerStats stats = ListenerStats.parse(page.toString("UTF-8"));
            return stats != null ? stats : ListenerStats.empty();
        } catch (IOException e) {
            return ListenerStats.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
