/*
 * Reads the artist, album and year tags of an asset-stored track. doInBackground reads from the
 * first descriptor it is given, and onPostExecute passes the result, or null, to the listener.
 */
package com.dorvezo.everglow.adios;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year of a track played from the app's assets.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {

    private final DetailsListener listener;

    public AssetInfoTask(DetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor fd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length limit the retriever to this asset's part of the
            // descriptor's file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return FileInfoTask.read(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot read yields null, which the listener gets as no
            // details.
            return null;
        } finally {
            // Runs on every path, so the retriever is released and the descriptor closed.
            FileInfoTask.release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                // Nothing is left to read from it.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        if (listener != null) {
            listener.onDetailsLoaded(details);
        }
    }
}
