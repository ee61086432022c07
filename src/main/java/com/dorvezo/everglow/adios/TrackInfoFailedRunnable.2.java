package com.dorvezo.everglow.adios;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    final AudioPlayerActivity outer;
    TrackInfoFailedRunnable(final AudioPlayerActivity outer) {
        this.outer = outer;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
