package com.dorvezo.everglow.adios;

/**
 * The cache records as the screens see them, keyed by source URL.
 */
public interface AudioStatusInfo {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void setProgress(String key, int progress);

    void setProgress(String key, int progress, CacheItem.CacheStatus status);

    void setStatus(String key, CacheItem.CacheStatus status);

    void setComplete(String key, boolean complete);

    boolean isCached(String uri);

    String getFilePath(String key);

    String getSourceUrl(String key);
}
