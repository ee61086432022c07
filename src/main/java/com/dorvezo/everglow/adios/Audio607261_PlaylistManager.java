/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the latest playlist in a static field that other classes can read and replace. Each
 * step sets a status that is held in a volatile field and also written to private shared
 * preferences, so the static readStatus helpers can report progress from any context, even after
 * the service has stopped. LOAD opens a file through a PlaylistLoader and rejects it if it is
 * older than the max age. EXPAND builds a full playlist from four string-array resources on top of
 * the current one, and SAVE writes the current playlist. Results go out as local broadcasts, and a
 * CANCEL intent is caught in onStartCommand on the main thread so it can reach the running tasks.
 */
package com.dorvezo.everglow.adios;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

import static com.dorvezo.everglow.adios.PlaylistStatus.*;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio607261_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance of the service and by the static accessors. Only a successful LOAD
     * or EXPAND replaces it, and EXPAND and SAVE read it as their input.
     */
    private static   Playlist               currentPlaylist;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     * Broadcasts report its name, so it must be set before any broadcast is sent.
     */
    private volatile PlaylistStatus         status          = UNKNOWN;
    /**
     * Holds the loader for a load, or the loader built to write a save. It is kept in a field so
     * that onStartCommand and onDestroy can cancel it from the main thread.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set only by a CANCEL intent on the main thread. The worker thread checks it after a load and
     * before an expand.
     */
    private volatile boolean                cancelled;
    private          LocalBroadcastManager broadcastManager;

    public Audio607261_PlaylistManager()
    {
        super("Audio607261_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        return "com.dorvezo.everglow.adios.Audio607261.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written. valueOf throws for a string that is not
     * a constant name; setStatus only ever stores names.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.dorvezo.everglow.adios.Audio607261.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context)
    {
        // EXPANDING counts as loading here and also counts as saving in isSaving.
        PlaylistStatus status = readStatus(context);
        return status == LOADING || status == EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == EXPANDING;
    }
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    /**
     * Creates an intent that makes this service load the given playlist file. A max age of 0 means the file is
     * loaded regardless of its age.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        // The explicit 0L replaces the one-day default that onHandleIntent would otherwise use,
        // which turns off the age check in loadPlaylist.
        return new Intent(context, Audio607261_PlaylistManager.class)
                .setAction("com.dorvezo.everglow.adios.Audio607261.PlaylistManager.action.LOAD")
                .putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME", fileName)
                .putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Skips the loader while a save is in progress, so a write that has started is not
        // abandoned. The loader is cancelled by setting its state field directly, while the
        // expander has a cancel method.
        if(status != SAVING && fileTask != null) {
            if(fileTask.isRunning() || fileTask.isPending()) {
                fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

        }
        if(expandTask != null) {
            if(expandTask.isRunning() || expandTask.isPending()) {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles load, expand and save requests on the worker thread and reports the results as local broadcasts.
     *
     * @param intent Intent. The value passed to {@link android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dorvezo.everglow.adios.Audio607261.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written to preferences before the file is opened, so isLoading
                // reports true for the whole load.
                setStatus(LOADING);
                final String fileName = intent.getStringExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAge = intent.getLongExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null name leads to an error broadcast with no FILENAME extra, while an empty
                // name sends an empty FILENAME.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAge);

                    // A CANCEL can arrive on the main thread while loadPlaylist is running. This
                    // check reports CANCELLED_LOADING and returns without publishing whatever was
                    // read.
                    if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }

                    if(playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dorvezo.everglow.adios.Audio607261.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so a
                            // receiver that calls getCurrentPlaylist sees the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME", fileName);
                            broadcastIntent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.dorvezo.everglow.adios.Audio607261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING. It stays LOADING when the loader reported cancellation or
                        // failure without throwing.
                        broadcastIntent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            else if ("com.dorvezo.everglow.adios.Audio607261.PlaylistManager.action.EXPAND".equals(action)){
                setStatus(EXPANDING);
                // Takes a local copy of the static field, so a later replacement does not change
                // the input halfway through the expand.
                final Playlist simplePlaylist = currentPlaylist;

                String fileName = null;
                boolean save = false;

                Playlist playlist = null;
                int     filesResId            = 0;
                int     titlesResId           = 0;
                int     descriptionsResId     = 0;
                int     trackTypesResId       = 0;
                String  playlistId            = null;

                if(simplePlaylist == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {

                    filesResId = intent.getIntExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    playlistId = simplePlaylist.id;
                    fileName = intent.getStringExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME");
                    // A null name passes this test, so SAVE_AFTER_EXPANDING is still honoured.
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        save = intent.getBooleanExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // Checked before any resources are read. Once CANCEL has been received by this
                    // instance, every later EXPAND ends here.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, simplePlaylist.id);
                        return;
                    } else if (simplePlaylist != null) {
                        Resources res = getResources();
                        if(res != null) {
                            expandTask = new Playlist.PlaylistExpander(simplePlaylist.id, simplePlaylist.name);
                            if (expandTask != null) {
                                // Missing extras default to 0, and getStringArray throws
                                // Resources.NotFoundException for an id that does not name a
                                // string array. Each of the four ids must therefore be supplied.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copies the metadata of the simple playlist, so the expanded
                                // playlist keeps its folder, type, order, tag and owner.
                                expandTask.folder = simplePlaylist.folder;
                                expandTask.mediaType = simplePlaylist.mediaType;
                                expandTask.sortOrder = simplePlaylist.sortOrder;
                                expandTask.tag = simplePlaylist.tag;
                                expandTask.ownerClassName = simplePlaylist.ownerClassName;
                                playlist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander may have been cancelled from the main thread during addTracks
                    // or build. This is reported as CANCELLED_EXPANDING even if build returned a
                    // playlist.
                    if(expandTask != null && expandTask.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(playlist != null) {
                        setStatus(EXPANDED);

                        // AudioService is told about the expanded playlist before any receiver
                        // hears of it.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dorvezo.everglow.adios.Audio607261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio607261_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then either PLAYLIST_SAVED or ERROR.
                        if(save) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }

            else if ("com.dorvezo.everglow.adios.Audio607261.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(SAVING);
                // Saves whatever playlist is current. If none exists, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
            }

            else if ("com.dorvezo.everglow.adios.Audio607261.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent may be busy with an
            // earlier request. Handling CANCEL here lets it act at once instead of waiting in the
            // queue behind that request.
            if ("com.dorvezo.everglow.adios.Audio607261.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
       // The CANCEL intent is still queued by the superclass, but onHandleIntent does nothing with
       // it.
       return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        Playlist playlist = null;
        // A new loader is made for each load and published in the field before open, so a cancel
        // on the main thread can reach it.
        fileTask = new Playlist.PlaylistLoader();
        if(fileTask != null) {
            try {
                // The clock is read before open, so the time spent opening the file does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                fileTask.open(this, fileName);
                if (fileTask.isCancelled() || fileTask.hasFailed()) {
                    // leave playlist null
                } else {
                    final long lastModified = fileTask.timestamp;
                    final long age = now - lastModified;
                    // With the one-day default of 86,400,000 ms, a file modified two days ago has
                    // an age of 172,800,000 ms and is marked STALE. A timestamp in the future
                    // gives a negative age and is also stale. A maxAge of 0 or less skips the
                    // check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(STALE);
                        // leave playlist null
                    } else {
                        // FRESH is set and AudioService is notified here, before onHandleIntent
                        // checks for cancellation and broadcasts the result.
                        playlist = fileTask.readPlaylist(this);
                        setStatus(FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        boolean saved = false;
        try {
            if (playlist != null && fileName != null && !"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);
                // Replaces the load task with a loader that wraps the playlist. Because the status
                // is SAVING at this point, onDestroy leaves this loader alone.
                fileTask = new Playlist.PlaylistLoader(playlist);
                if(fileTask != null) {
                    fileTask.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    saved = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Covers every path that did not finish: a null playlist, a null or empty file name, or an
        // IOException. Each of these becomes ERROR_SAVING with an error broadcast.
        if(!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field feeds the broadcasts of this instance, and the preference feeds the static
        // readStatus helpers.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences("com.dorvezo.everglow.adios.Audio607261.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the caller sends
                // any broadcast that refers to it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dorvezo.everglow.adios.Audio607261.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current field value, so callers set the final status first and then call this
        // method.
        broadcastIntent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null) {
            broadcastIntent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME", fileName);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dorvezo.everglow.adios.Audio607261.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers match this FILENAME extra against the file name they asked to have saved.
        broadcastIntent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
