package com.dorvezo.everglow.adios;

/**
 * Told the artist, album and year that AssetInfoTask or FileInfoTask read; null when none could
 * be read.
 */
public interface DetailsListener {
    void onDetailsLoaded(TrackDetails details);
}
