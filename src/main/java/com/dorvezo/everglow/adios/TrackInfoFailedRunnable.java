package com.dorvezo.everglow.adios;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long failure toast. As a Runnable it can be posted to the UI
 * thread, which Toast needs.
 */
final class TrackInfoFailedRunnable implements Runnable {
    final Audio574679 audio;

    TrackInfoFailedRunnable(Audio574679 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(
                audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }

}
