package com.dorvezo.everglow.adios;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's choice of how podcasts and streams are played.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
