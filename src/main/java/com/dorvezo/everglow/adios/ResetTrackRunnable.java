/*
 * Resets the Audio574693 track-info fields from an AudioItem alone, blanking artist, album, year
 * and shoutcast and resetting scroll, then replaces dialog 3 with dialog 2.
 */
package com.dorvezo.everglow.adios;

final class ResetTrackRunnable implements Runnable {

	private final Audio574693 audio;
	private final AudioItem item;

	ResetTrackRunnable(Audio574693 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
