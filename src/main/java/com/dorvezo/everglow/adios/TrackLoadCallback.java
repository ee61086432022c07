/*
 * Passes a successful load result with its item to showTrackInfo; on failure it keeps the returned
 * HTML on the Audio574693.
 */
package com.dorvezo.everglow.adios;

final class TrackLoadCallback implements LoadListener {

	private final Audio574693 audio;
	private final AudioItem item;

	TrackLoadCallback(Audio574693 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onLoadFailed(String badHtml, int statusCode) {
		// Only status codes -3 and -1 store the HTML; other codes leave lastBadHtml unchanged.
		if (statusCode == -3 ||
			statusCode == -1) {
			audio.lastBadHtml = badHtml;
		}
	}

}
