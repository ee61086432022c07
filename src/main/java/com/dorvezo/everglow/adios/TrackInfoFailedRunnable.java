package com.dorvezo.everglow.adios;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long failure toast. As a Runnable it can be posted to the UI
 * thread, which Toast needs. It serves every screen that shows track info this way.
 */
final class TrackInfoFailedRunnable implements Runnable {
    final AndromoActivity audio;

    TrackInfoFailedRunnable(AndromoActivity audio) {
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
