/*
 * Opens a MediaMetadataRetriever on one path in doInBackground, pulls three tags through read(),
 * always releases the retriever, and hands the result, or null on any runtime failure, to the
 * DetailsListener in onPostExecute.
 */
package com.dorvezo.everglow.adios;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year of a track from a file path or an HTTP address.
 */
public class FileInfoTask extends TrackInfoTask<String, TrackDetails> {

    private final DetailsListener listener;

    public FileInfoTask(DetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... paths) {
        String path = paths[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Addresses starting with http or https use the overload that takes request headers,
            // here an empty map; anything else is treated as a local file path.
            if (path.startsWith("http://") || path.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    static TrackDetails read(MediaMetadataRetriever retriever) {
        TrackDetails details = new TrackDetails();
        // extractMetadata gives null for a tag the file lacks, so any of these fields may be null.
        details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return details;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Already released.
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        if (listener != null) {
            listener.onDetailsLoaded(details);
        }
    }
}
