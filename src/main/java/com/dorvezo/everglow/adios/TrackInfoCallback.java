/*
 * When details arrive, this callback fills the Audio574693 track-info fields, taking title and
 * description from the item and artist, album and year from the details. It clears the pending
 * task and item, then replaces dialog 3 with dialog 2.
 */
package com.dorvezo.everglow.adios;

final class TrackInfoCallback implements DetailsListener {

	private final Audio574693 audio;
	private final AudioItem item;

	TrackInfoCallback(Audio574693 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDetailsLoaded(TrackDetails details) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// A null details object still opens the dialog, with the three detail fields left empty.
		if (details != null) {
			audio.trackInfoArtist = details.artist;
			audio.trackInfoAlbum = details.album;
			audio.trackInfoYear = details.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}

}
