/*
 * Fills Audio574679's track-info fields once the track details arrive, then closes dialog 3,
 * clears the info task and the pending item, and opens dialog 2. The title and description come
 * from the AudioItem, while artist, album and year come from the details. The shoutcast field is
 * always cleared to an empty string.
 */
package com.dorvezo.everglow.adios;

final class TrackMetadataCallback implements DetailsListener {
    final Audio574679 audio;
    final AudioItem item;

    TrackMetadataCallback(Audio574679 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDetailsLoaded(TrackDetails trackDetails) {
        audio.removeDialog(3);
        audio.clearInfoTask();
        audio.trackInfoTitle = item.title;
        // A null TrackDetails still opens the dialog, with artist, album and year set to an empty
        // string.
        if (trackDetails != null) {
            audio.trackInfoArtist = trackDetails.artist;
            audio.trackInfoAlbum = trackDetails.album;
            audio.trackInfoYear = trackDetails.year;
        } else {
            audio.trackInfoArtist =
                    audio.trackInfoAlbum =
                            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.clearPendingInfoItem();
        audio.showDialog(2);
    }
}
