package com.dorvezo.everglow.adios;

import android.os.AsyncTask;

/**
 * A background load of a track's info, which a screen keeps so that it can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
