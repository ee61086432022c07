/*
 * Runs playlist work in an IntentService: LOAD reads and parses a playlist file, EXPAND rebuilds
 * the current playlist with tracks taken from string-array resources, and SAVE writes the current
 * playlist to a file. Each step goes through setStatus, which keeps the status both in a volatile
 * field and in private SharedPreferences, so the static helpers can query it from any context
 * without a service instance. Results leave as local broadcasts that carry the filename, the
 * playlist id or the status name. The static currentPlaylist carries a playlist from a LOAD into
 * later EXPAND and SAVE requests. CANCEL is acted on in onStartCommand on the main thread, while
 * onHandleIntent works through the queue one intent at a time on a worker thread.
 */
package com.dorvezo.everglow.adios;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio574656_PlaylistManager extends IntentService {

    /**
     * Preference key under which setStatus stores the status name.
     */
    private static final String STATUS = "STATUS";

    private static final String PREFERENCES_NAME = "com.dorvezo.everglow.adios.Audio574656.PlaylistManager";

    /**
     * These action names and the broadcast names below all start with the prefix returned by
     * getActionPrefix; the extra keys further down use a different prefix.
     */
    private static final String ACTION_LOAD = "com.dorvezo.everglow.adios.Audio574656.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dorvezo.everglow.adios.Audio574656.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dorvezo.everglow.adios.Audio574656.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dorvezo.everglow.adios.Audio574656.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.dorvezo.everglow.adios.Audio574656.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.dorvezo.everglow.adios.Audio574656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.dorvezo.everglow.adios.Audio574656.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.dorvezo.everglow.adios.Audio574656.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.dorvezo.everglow.adios.Audio574656.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dorvezo.everglow.adios.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dorvezo.everglow.adios.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dorvezo.everglow.adios.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_EXPANDED_FILES_RES_ID =
            "com.dorvezo.everglow.adios.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_EXPANDED_TITLES_RES_ID =
            "com.dorvezo.everglow.adios.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_EXPANDED_DESCRIPTIONS_RES_ID =
            "com.dorvezo.everglow.adios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_EXPANDED_TRACK_TYPES_RES_ID =
            "com.dorvezo.everglow.adios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dorvezo.everglow.adios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Max age used when a LOAD intent has no max-age extra: 24 × 60 × 60 × 1000 ms.
     */
    private static final long MILLISECS_IN_ONE_DAY = 86400000L;

    /**
     * Read when an EXPAND intent lacks the matching resource id extra.
     */
    private static final int EXPANDED_FILES_RES_ID_DEFAULT = 0;
    private static final int EXPANDED_TITLES_RES_ID_DEFAULT = 0;
    private static final int EXPANDED_DESCRIPTIONS_RES_ID_DEFAULT = 0;
    private static final int EXPANDED_TRACK_TYPES_RES_ID_DEFAULT = 0;

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * once set to true it stays true for this instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds either the loader of a LOAD or the one built by savePlaylist for a SAVE; onDestroy
     * uses the status to tell the two apart.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so all instances share it: set by a successful LOAD or EXPAND and by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Audio574656_PlaylistManager() {
        super("Audio574656_PlaylistManager");
    }

    /**
     * Creates an intent for action LOAD that loads the given file whatever its age.
     *
     * @see android.app.IntentService
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio574656_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check, because loadPlaylist compares ages only when maxAge > 0;
        // without this extra, onHandleIntent would use one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns the parsed playlist, or null when the file is stale, missing or unreadable (each of
     * which sets its own status), or when the loader reports that it was cancelled or failed
     * (which leaves the status unchanged).
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        final Playlist playlist;
        // Stored in the field so onStartCommand and onDestroy can cancel it while open() runs.
        Playlist.PlaylistLoader loader = this.loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            PlaylistStatus newStatus = null;

            try {
                final long loadTime = System.currentTimeMillis();

                // Load it from the filename specified in filename.
                loader.open(this, filename);

                // Skip this if loading was cancelled or failed.
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // Age of the loaded data at the time loading started, for comparison to maxAge.
                    final long diff = loadTime - loader.timestamp;
                    // Example: with maxAge 86400000 and data stamped 90000000 ms before loading
                    // started, diff exceeds maxAge, so the result is STALE. A negative diff,
                    // meaning a timestamp after the load time, also counts as stale.
                    if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // Parse it.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // FRESH is stored and AudioService is told here, before onHandleIntent checks
                    // for cancellation.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else {
                    // The status stays LOADING, as set by onHandleIntent; the caller decides
                    // whether this counts as a cancel.
                    return null;
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to give NOT_FOUND rather than ERROR_LOADING.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Set new status.
            setStatus(newStatus);
        }

        return null;
    }

    /**
     * Gives the status last stored by setStatus, or UNKNOWN when none is stored. valueOf can parse
     * the stored string because storeStatus writes only enum names.
     */
    static PlaylistStatus readStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(
                sharedPrefs.getString(
                    STATUS,
                    PlaylistStatus.UNKNOWN.name()
            ));
        }

        return status;
    }

    /**
     * Covers the ACTION_ and BROADCAST_ names but not the EXTRA_ keys.
     */
    public static String getActionPrefix() {
        return "com.dorvezo.everglow.adios.Audio574656.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {currentPlaylist = playlist;}

    /**
     * A null or empty filename, or a null playlist, is reported as ERROR_SAVING with an error
     * broadcast. Otherwise the result is SAVED with PLAYLIST_SAVED, or ERROR_SAVING with an error
     * broadcast if writing throws.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, which is why onDestroy leaves the loader alone while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Handles the actions LOAD, EXPAND, SAVE and CANCEL on the worker thread.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService may pass null when the system restarts the service.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is missing, data older than one day counts as stale.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_ONE_DAY);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // Cancellation is checked before the result, so a playlist that finished loading just
            // before a CANCEL is still reported as CANCELLED_LOADING, and currentPlaylist keeps
            // its old value.
            if (cancelled
                || (loader != null && loader.isCancelled())
                || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (playlist != null) {
                // Broadcast playlist loaded message.
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // On LOAD, currentPlaylist changes only on this path: the load succeeded and
                    // was not cancelled.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // Broadcast playlist not loaded message.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Holds whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                // when the loader failed without throwing.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Each of these four ids must name a string-array resource, because getStringArray
            // below throws Resources.NotFoundException for an id with no such resource.
            final int filesId = intent.getIntExtra(
                    EXTRA_EXPANDED_FILES_RES_ID,
                    EXPANDED_FILES_RES_ID_DEFAULT
            );
            final int titlesId = intent.getIntExtra(
                    EXTRA_EXPANDED_TITLES_RES_ID,
                    EXPANDED_TITLES_RES_ID_DEFAULT
            );
            final int descriptionsId = intent.getIntExtra(
                    EXTRA_EXPANDED_DESCRIPTIONS_RES_ID,
                    EXPANDED_DESCRIPTIONS_RES_ID_DEFAULT
            );
            final int trackTypesId = intent.getIntExtra(
                    EXTRA_EXPANDED_TRACK_TYPES_RES_ID,
                    EXPANDED_TRACK_TYPES_RES_ID_DEFAULT
            );
            final String filename = intent.getStringExtra(
                    EXTRA_FILENAME
            );
            // A null filename passes this test; savePlaylist then reports it as ERROR_SAVING.
            final boolean savePlaylist = !"".equals(filename)
                    && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false
            );

            // EXPAND works only on a playlist that an earlier LOAD or setCurrentPlaylist put in
            // place.
            Playlist playlist = currentPlaylist, new_playlist = null;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String id = playlist.id;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                final Resources res = getResources();
                if (res != null) {
                    // Kept in the field so that a CANCEL handled in onStartCommand, or onDestroy,
                    // can cancel it while it builds.
                    this.expander = new Playlist.PlaylistExpander(
                            playlist.id,
                            playlist.name
                    );
                    if (expander != null) {
                        final String[] files = res.getStringArray(filesId);
                        final String[] titles = res.getStringArray(titlesId);
                        final String[] descriptions = res.getStringArray(descriptionsId);
                        final String[] track_types = res.getStringArray(trackTypesId);
                        // The rebuilt playlist keeps the current playlist's id, name and metadata;
                        // only the tracks come from the resources.
                        expander.description = playlist.description;
                        expander.category = playlist.category;
                        expander.author = playlist.author;
                        expander.created = playlist.created;
                        expander.ownerClassName = playlist.ownerClassName;

                        new_playlist = expander.addTracks(
                                files, titles, descriptions, track_types
                        ).build();
                    }
                }
            }

            // After the cancelled check above, only the expander's own flag can stop this path.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            } else if (new_playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService hears of the new playlist before the broadcast goes out, and
                // currentPlaylist is replaced, so a later SAVE writes the expanded version.
                AudioService.onPlaylistExpanded(new_playlist);
                playlist = new_playlist;
                if (playlist != null) {
                    // Broadcast playlist expanded message.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // The save runs on the same worker thread after the broadcast, so its
                // PLAYLIST_SAVED or error broadcast always follows PLAYLIST_EXPANDED.
                if (savePlaylist) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // The real work for CANCEL was done in onStartCommand; here the queued intent is only
            // drained.
            return;
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(final String filename, final String id) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name comes from the field, so each caller sets the status before it calls
        // this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored preference, not the field, so any component holding a
     * ContextWrapper can call them.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStoredStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStoredStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field serves broadcasts from this instance; the stored copy serves the static helpers.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS, status);
    }

    private void storeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPrefs = getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the static helpers see the
                // new status as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any broadcast; IntentService runs onCreate before it delivers intents
        // to onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel loading and expanding.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        final String action = intent.getAction();
        // onStartCommand runs on the main thread as each intent arrives, so a CANCEL takes effect
        // while onHandleIntent is still busy with earlier work. The intent is still passed to
        // super below and later returns early in onHandleIntent.
        if (Audio574656_PlaylistManager.ACTION_CANCEL.equals(action)) {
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

}
