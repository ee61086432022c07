package com.dorvezo.everglow.adios;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * What the audio cache may do. Nothing sets these yet: caching is on, and downloading is allowed
 * while a network is connected. AudioCacheService hands over the application context when it is
 * created; before that downloads are allowed and there is no cache directory.
 */
public final class CachePreferences {

    private static Context appContext;

    private CachePreferences() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isDownloadingAllowed() {
        if (appContext == null) return true;
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    public static boolean isAutoDownloadEnabled() {
        return isDownloadingAllowed();
    }

    public static boolean isStorageAvailable() {
        File directory = getCacheDirectory();
        return directory != null && (directory.isDirectory() || directory.mkdirs());
    }

    public static boolean canDownload() {
        return isCacheEnabled() && isDownloadingAllowed();
    }

    /**
     * The audio files live in the app's private files, next to the cache record files.
     */
    static File getCacheDirectory() {
        return appContext != null ? new File(appContext.getFilesDir(), "audio_cache") : null;
    }
}
