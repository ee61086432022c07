/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a saved playlist
 * from a file and checks its age, EXPAND builds a fuller playlist from string-array resources, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a field
 * and in SharedPreferences, so the static helpers can answer status questions from any context.
 * The playlist being worked on is held in a static field that LOAD and EXPAND replace on success
 * and that EXPAND and SAVE read. Results reach listeners as local broadcasts. A CANCEL intent is
 * acted on from onStartCommand, so it can interrupt the loader or expander while the worker thread
 * is still inside a job.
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

public class Audio574693_PlaylistManager extends IntentService
{
    private static final String PREFS_NAME = "com.dorvezo.everglow.adios.Audio574693.PlaylistManager";
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Points to the loader of the current job so cancellation from the main thread can reach it;
     * savePlaylist also replaces it with a loader that wraps the playlist being written.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent; nothing in this class sets it back to false, so it stays true for
     * the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; EXPAND and SAVE read it, and a successful
     * LOAD or EXPAND replaces it before sending its broadcast.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate, which must run before any broadcast is sent.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio574693_PlaylistManager()
    {
        super("Audio574693_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This literal must stay equal to PREFS_NAME, since saveStatus writes to that file.
        final SharedPreferences prefs = context.getSharedPreferences("com.dorvezo.everglow.adios.Audio574693.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if
            // the stored text is not a constant name, while saveStatus stores status.name().
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        // Reflects the last persisted status, not a live job: if a job stops without a later
        // setStatus, LOADING or EXPANDING stays stored.
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static Intent createLoadIntent(final Context context, final String filename) {
        // The explicit component makes the intent reach this service even though the action string
        // is a plain custom name.
        final Intent intent = new Intent("com.dorvezo.everglow.adios.Audio574693.PlaylistManager.action.LOAD", null, context, Audio574693_PlaylistManager.class);
        intent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist accept a playlist of any age; a LOAD intent without
        // this extra gets the one-day default instead.
        intent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The result is PREFS_NAME with a trailing dot, for example
     * "com.dorvezo.everglow.adios.Audio574693.PlaylistManager.".
     */
    static public String  getPrefix() {
        return PREFS_NAME + '.';
    }

    private void broadcastSaved(final String filename) {
        // Sent with the filename only; receivers read the saved playlist itself through
        // getCurrentPlaylist.
        final Intent intent = new Intent();
        intent.setAction("com.dorvezo.everglow.adios.Audio574693.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, because then it holds the playlist being written;
        // the expander is cancelled in any status.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // CANCEL is handled here on the main thread so it acts at once instead of waiting in the
        // queue behind the running job; it is still passed to super, so it is also queued and
        // later ignored by onHandleIntent.
        if (intent != null && "com.dorvezo.everglow.adios.Audio574693.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dorvezo.everglow.adios.Audio574693.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before any work so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, and
                    // leaves LOADING when the loader reports cancellation or failure after open.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over any result, so a playlist read before the cancel
                    // arrived is dropped and the current playlist is not replaced.
                    if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent iLoaded = new Intent();
                            iLoaded.setAction("com.dorvezo.everglow.adios.Audio574693.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            iLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast so a receiver calling
                            // getCurrentPlaylist gets this playlist.
                            Audio574693_PlaylistManager.currentPlaylist = playlist;
                            iLoaded.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME", filename);
                            iLoaded.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(iLoaded);
                        }
                    }
                    else {
                        // A null playlist without cancellation reaches here; the STATUS extra, for
                        // example STALE or NOT_FOUND, tells receivers why.
                        final Intent brintent = new Intent();
                        brintent.setAction("com.dorvezo.everglow.adios.Audio574693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        brintent.addCategory(Intent.CATEGORY_DEFAULT);
                        brintent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.STATUS", this.status.name());
                        brintent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(brintent);
                    }
                }
            }
            else if ("com.dorvezo.everglow.adios.Audio574693.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever LOAD or setCurrentPlaylist stored earlier; with nothing
                // stored it ends in ERROR_EXPANDING.
                final Playlist playlist2expand = Audio574693_PlaylistManager.currentPlaylist;
                if (playlist2expand != null) {
                    final String playlist2expandId = playlist2expand.id;
                    Playlist expandedPlaylist = null;
                    // A missing extra gives 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so callers must pass all four array ids.
                    final int filesResId = intent.getIntExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME");
                    // For a null filename the comparison with "" is true, so the flag alone
                    // decides; savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Checked before building so a cancel that arrived earlier skips resource
                    // reading entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist2expand.id);
                        return;
                    }
                    else if (playlist2expand != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist2expand.id, playlist2expand.name);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander gets only id and name in its constructor, so the
                                // rest of the metadata is copied here to carry it into the
                                // expanded playlist.
                                this.expander.name = playlist2expand.name;
                                this.expander.author = playlist2expand.author;
                                this.expander.description = playlist2expand.description;
                                this.expander.artwork = playlist2expand.artwork;
                                this.expander.ownerClassName = playlist2expand.ownerClassName;
                                // The four arrays are handed over together, so entries at the same
                                // index are expected to describe one track.
                                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during addTracks or build is seen here, after the
                    // work, and wins over any playlist it produced.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist2expandId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before the static field is replaced and before
                        // listeners hear of the expansion.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        
                        if (expandedPlaylist != null) {
                            final Intent iExpanded = new Intent();
                            iExpanded.setAction("com.dorvezo.everglow.adios.Audio574693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            iExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio574693_PlaylistManager.currentPlaylist = expandedPlaylist;
                            iExpanded.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(iExpanded);
                        }
                        // Saving runs after the EXPANDED broadcast, and its SAVING then SAVED or
                        // ERROR_SAVING status replaces EXPANDED in preferences.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist2expandId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.dorvezo.everglow.adios.Audio574693.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, but only after its checks, so an invalid request
                // still shows SAVING here briefly before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME");
               savePlaylist(Audio574693_PlaylistManager.currentPlaylist, filename);
            }
            else if ("com.dorvezo.everglow.adios.Audio574693.PlaylistManager.action.CANCEL".equals(action)) {
              // disregard
            }
        }
    }

    /**
     * Returns null for cancellation, loader failure, a stale file, a missing file or an
     * IOException; only the fresh case returns a playlist.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before open, so the time spent opening the file adds nothing
                // to the measured age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    return null;
                }
                // Example: timestamp 1,000 and now 5,000 give an age of 4,000 ms, accepted under
                // the one-day default of 86,400,000; a timestamp later than now gives a negative
                // age, which counts as stale unless the max age is zero or less.
                final long ageMillis = currentTimeMillis - this.loader.timestamp;
                // a max age of zero or less accepts a playlist of any age
                if (maxAgeMillisecs <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillisecs)) {
                    playlist = this.loader.readPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the playlist here, before onHandleIntent checks for
                    // cancellation, so it may be told of a load that then reports
                    // CANCELLED_LOADING.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    this.setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass, which
                // keeps NOT_FOUND apart from ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null filename or an empty filename skips straight to the ERROR_SAVING
        // broadcast below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing the loader while status is SAVING means onDestroy leaves this write
            // running.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
                // Returning here is what keeps a successful save from falling through to the error
                // tail.
                return;
            }
            catch (IOException e) {
                // An IOException falls through to the same ERROR_SAVING report as invalid input.
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * STATUS is always set and is read from the field, so callers must call setStatus first;
     * FILENAME and PLAYLIST_ID appear only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent brintent = new Intent();
        brintent.setAction("com.dorvezo.everglow.adios.Audio574693.PlaylistManager.broadcast.ERROR");
        brintent.addCategory(Intent.CATEGORY_DEFAULT);
        brintent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            brintent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            brintent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(brintent);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated before the preferences, and both hold the same value once
        // saveStatus returns.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before the job goes on to its next step or broadcast.
                editor.commit();
            }
        }
    }
}
