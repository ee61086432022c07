package com.dorvezo.everglow.adios;

import android.content.Context;

/**
 * The station this app plays: its id and name, from the app's resources.
 */
public final class AppInfo {

    private AppInfo() {
    }

    public static int getStationId(Context context) {
        return context.getResources().getInteger(R.integer.station_id);
    }

    public static String getStationName(Context context, int stationId) {
        String[] names = context.getResources().getStringArray(R.array.station_names);
        return stationId >= 0 && stationId < names.length ? names[stationId] : context.getString(R.string.app_name);
    }
}
