/*
 * Posted work for Audio574679 that closes dialog 3, clears the pending info task and item, fills
 * the track-info fields from the AudioItem alone, and opens dialog 2. Title and description come
 * from the item. Artist, album, year and shoutcast are all set to an empty string, since no
 * metadata was fetched.
 */
package com.dorvezo.everglow.adios;

final class TrackInfoShowRunnable implements Runnable {
    final Audio574679 audio;
    final AudioItem item;

    TrackInfoShowRunnable(Audio574679 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        final Audio574679 activity = audio;
        activity.removeDialog(3);
        activity.clearInfoTask();
        // Unlike TrackMetadataCallback, clearPendingInfoItem runs here before showingTrackInfo is set.
        activity.clearPendingInfoItem();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist =
                activity.trackInfoAlbum =
                        activity.trackInfoYear =
                                activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
