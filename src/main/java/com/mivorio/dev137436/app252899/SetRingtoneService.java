/*
 * Handles one request per intent on the worker thread. It reads the AudioItem, asset folder and
 * ringtone type extras and copies the track into the public folder for that type. It then
 * registers the copy in the MediaStore with the matching flag and makes it the system default for
 * the type. Any exception along the way, including a missing item, turns the result into the ERROR
 * broadcast. LocalBroadcastManager delivers the result only to receivers in this process.
 */
package com.mivorio.dev137436.app252899;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it (asset, device file or
 * remote file) to the shared storage folder of that type, adds it to the MediaStore and makes it
 * the default. Broadcasts RINGTONE_SET, or ERROR with an ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev137436.app252899.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and no broadcast is sent.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without this extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // The file name is the part after the last slash, or the whole uri when it has none.
            // An existing file with that name is overwritten.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            // TYPE_ALARM goes to the alarms folder, TYPE_NOTIFICATION to notifications, and every
            // other value to ringtones.
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
                    ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            dir.mkdirs();
            File target = new File(dir, name);
            copy(open(item, folder), target);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            // Exactly one of the three flags is true for the three known types; any other type
            // value sets none.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            if (uri == null) {
                // A failed insert gives no URI to make the default, so it is reported as an error
                // naming the file.
                throw new IOException(target.getAbsolutePath());
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            result = new Intent(PREFIX + "ERROR");
            // A null message is sent as the text "null".
            result.putExtra("com.mivorio.dev137436.app252899.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The track's bytes: from the app's assets (under folder when it names one), a device file or
     * the network.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "tones" and uri "bell.mp3", the asset read is tones/bell.mp3. A null or
            // empty folder reads uri from the asset root.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isLocalFile()) {
            // file: URIs are reduced to their path; other local values are used as paths
            // unchanged.
            return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
        }
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, File target) throws IOException {
        // Taking in into the try closes it along with the output, including when reading or
        // writing fails.
        try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
