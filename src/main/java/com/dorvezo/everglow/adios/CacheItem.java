package com.dorvezo.everglow.adios;

/**
 * The cache record of one source URL: what is happening to it, the saved progress, the name of its
 * file in the cache directory, and whether that file was downloaded whole.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheStatus status = CacheStatus.NONE;
    public int progress;
    public String fileName = "";
    public boolean complete;

    /**
     * A new record with nothing cached, for a URL the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
