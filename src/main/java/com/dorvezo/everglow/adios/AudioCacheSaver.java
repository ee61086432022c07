package com.dorvezo.everglow.adios;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under the FILENAME extra to the record
 * file of that name in the app's private files, and answers SAVED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts the saver as a foreground service, which must show a notification
     * at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    static Notification getNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dorvezo.everglow.adios.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        boolean saved = cacheMap != null && save(this, filename, cacheMap);

        Intent result = new Intent(saved ? "com.dorvezo.everglow.adios.AudioCacheSaver.broadcast.SAVED"
                : "com.dorvezo.everglow.adios.AudioCacheSaver.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dorvezo.everglow.adios.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Writes a temporary file first and renames it over the record file, so a failed save keeps
     * the previous records.
     */
    static boolean save(Context context, String filename, AudioCacheMap cacheMap) {
        File file = context.getFileStreamPath(filename);
        File temp = context.getFileStreamPath(filename + ".tmp");
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            try {
                cacheMap.write(out);
            } finally {
                out.close();
            }
            return temp.renameTo(file);
        } catch (IOException e) {
            e.printStackTrace();
            temp.delete();
            return false;
        }
    }
}
