package com.dorvezo.everglow.adios;

/**
 * Told what MetadataLoadTask found. A failed load first reports the stream it could not read
 * with a negative code (-1: the page is not a status page, -2: no answer, -3: an HTTP error),
 * then onLoaded with LoadResult.empty().
 */
public interface LoadListener {
    void onLoaded(LoadResult result);

    void onLoadFailed(String html, int statusCode);
}
