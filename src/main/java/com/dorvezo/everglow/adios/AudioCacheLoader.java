package com.dorvezo.everglow.adios;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the record file named by the FILENAME extra from the app's private files, registers the
 * map with AudioCacheService under that name and answers LOADED; FILE_NOT_FOUND or ERROR when it
 * cannot. The answer carries the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dorvezo.everglow.adios.extra.FILENAME");
        String action = "com.dorvezo.everglow.adios.AudioCacheLoader.broadcast.ERROR";

        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheService.registerCache(filename, load(this, filename));
                action = "com.dorvezo.everglow.adios.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                action = "com.dorvezo.everglow.adios.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Throws FileNotFoundException when there is no record file of that name.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            cacheMap.read(in);
        } finally {
            in.close();
        }
        return cacheMap;
    }
}
