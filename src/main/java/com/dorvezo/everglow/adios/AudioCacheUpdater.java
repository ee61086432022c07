package com.dorvezo.everglow.adios;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one. SET_DOWNLOADED names
 * the file (AUDIO_CACHE_FILENAME), the URL (KEY) and the downloaded file (PATH); the registered map
 * of that name is used, else the record file is read. The answer, SAVED or ERROR, carries the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started as a foreground service, like the saver.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dorvezo.everglow.adios.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dorvezo.everglow.adios.extra.KEY");
        String path = intent.getStringExtra("com.dorvezo.everglow.adios.extra.PATH");
        boolean saved = false;

        if ("com.dorvezo.everglow.adios.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
            try {
                if (cacheMap == null) cacheMap = AudioCacheLoader.load(this, filename);
            } catch (FileNotFoundException e) {
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (cacheMap != null) {
                cacheMap.setFilePath(key, path);
                cacheMap.setComplete(key, true);
                cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                saved = AudioCacheSaver.save(this, filename, cacheMap);
            }
        }

        Intent result = new Intent(saved ? "com.dorvezo.everglow.adios.AudioCacheUpdater.broadcast.SAVED"
                : "com.dorvezo.everglow.adios.AudioCacheUpdater.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
