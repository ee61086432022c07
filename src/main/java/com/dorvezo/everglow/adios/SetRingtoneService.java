/*
 * An IntentService that handles each request on its worker thread. onHandleIntent reads the track,
 * asset folder and sound type from extras. store copies the audio and creates its media-store
 * entry, and only a returned URI leads to setting the system default for that type. Each request
 * ends in exactly one local broadcast: RINGTONE_SET when store returns a URI and setting the
 * default does not throw, otherwise ERROR. Either one carries the type, so a receiver knows which
 * sound it concerns.
 */
package com.dorvezo.everglow.adios;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
import java.net.URLConnection;

/**
 * Copies a track to the device's shared audio storage, registers it with the media store and
 * makes it the ringtone, notification sound or alarm sound.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extras and broadcast actions are all this prefix plus a suffix, so senders and receivers
     * must use the same full keys.
     */
    private static final String PREFIX = "com.dorvezo.everglow.adios.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the error result, so a null URI or any caught exception leaves ERROR as the
        // broadcast.
        Intent result = new Intent(PREFIX + "ERROR");
        try {
            Uri uri = store(item, folder, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = new Intent(PREFIX + "RINGTONE_SET");
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the sounds folder of its kind and returns its media-store entry.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // Anything other than alarm or notification, including an unknown type, is filed under
        // ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The file name is the URL's last path segment, e.g. sounds/bell.ogg gives bell.ogg. Its
        // extension also drives the MIME guess, which falls back to audio/mpeg when no type is
        // recognised.
        String name = Uri.parse(item.url).getLastPathSegment();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of the three flags is true, matching the requested type.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        Uri uri;
        OutputStream out;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Shared storage is written through the media store itself.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert can return null, and then so does store, because out stays null.
            out = uri != null ? getContentResolver().openOutputStream(uri) : null;
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs runs only when the folder is missing, and failing to create it aborts with an
            // IOException that becomes the ERROR broadcast.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            File file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // The file is opened before the media-store insert. If that insert returns null the
            // audio is still copied, but store returns null and no default is set.
            out = new FileOutputStream(file);
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        if (out == null) {
            return null;
        }
        InputStream in;
        // The source is an app asset, optionally under the folder (folder tones and url bell.ogg
        // open tones/bell.ogg), else a streamed URL, else a local file path.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        } else if (item.hasShareableUrl()) {
            in = new URL(item.url).openStream();
        } else {
            in = new FileInputStream(item.url);
        }
        try {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        return uri;
    }
}
