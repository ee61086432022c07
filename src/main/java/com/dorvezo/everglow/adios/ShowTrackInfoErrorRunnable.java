/*
 * Closes dialog 3 on the Audio574693 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.dorvezo.everglow.adios;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {

	private final Audio574693 audio;

	ShowTrackInfoErrorRunnable(Audio574693 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
