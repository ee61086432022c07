/*
 * Runs playlist jobs one intent at a time on an IntentService worker thread: loading a playlist
 * file, expanding the shared current playlist from string-array resources, and saving a playlist
 * to a file. Each stage is written to private SharedPreferences as a PlaylistStatus, so the static
 * is* helpers can report progress without a service instance. Each outcome is announced by local
 * broadcast. Loaded and expanded playlists are also passed to AudioService and stored in the
 * static current playlist that later expand and save jobs read. Cancel intents are acted on in
 * onStartCommand on the main thread, where they set volatile flags that a running job checks when
 * its step returns.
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

public class Audioplayer_1583988527_d15a955727_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.dorvezo.everglow.adios.Audioplayer_1583988527_d15a955727.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.dorvezo.everglow.adios.Audioplayer_1583988527_d15a955727.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.dorvezo.everglow.adios.Audioplayer_1583988527_d15a955727.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.dorvezo.everglow.adios.Audioplayer_1583988527_d15a955727.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.dorvezo.everglow.adios.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dorvezo.everglow.adios.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dorvezo.everglow.adios.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvezo.everglow.adios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvezo.everglow.adios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.dorvezo.everglow.adios.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvezo.everglow.adios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.dorvezo.everglow.adios.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.dorvezo.everglow.adios.Audioplayer_1583988527_d15a955727.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvezo.everglow.adios.Audioplayer_1583988527_d15a955727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorvezo.everglow.adios.Audioplayer_1583988527_d15a955727.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dorvezo.everglow.adios.Audioplayer_1583988527_d15a955727.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.dorvezo.everglow.adios.Audioplayer_1583988527_d15a955727.PlaylistManager.broadcast.ERROR";

	private static final String PREFS_NAME = "com.dorvezo.everglow.adios.Audioplayer_1583988527_d15a955727.PlaylistManager";

	/**
	 * Static, so it outlives each service instance; it is replaced only by setCurrentPlaylist and
	 * the loaded/expanded broadcast senders, and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
	 * name, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;

	public Audioplayer_1583988527_d15a955727_PlaylistManager() {
		super("Audioplayer_1583988527_d15a955727_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies it only when the
	 * age is above 0; an intent without this extra gets the one-day default in onHandleIntent
	 * instead.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583988527_d15a955727_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader neither cancels nor fails and the file is fresh
	 * enough; otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING set, or with the
	 * caller's LOADING left in place. For example, with maxAgeMillis of 86,400,000 (one day) and a
	 * timestamp two days old, the age is 172,800,000, so the status becomes STALE and nothing is
	 * read.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillis) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return null;

		try {
			// Taken before open, so time spent opening the file does not add to the measured age.
			final long currMillis = System.currentTimeMillis();

			playlistLoader.open(this, filename);

			if (!playlistLoader.isCancelled() && (!playlistLoader.hasFailed())) {
				final long playlistAge = currMillis
						- playlistLoader.timestamp;

				// A negative age, meaning a timestamp later than now, is treated as stale as well.
				if ((maxAgeMillis > 0)
						&& ((playlistAge < 0) ||
                                (playlistAge > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told here, before onHandleIntent checks for cancellation, so
					// it receives the playlist even if the load is then reported as cancelled.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (final FileNotFoundException e) {
            // This catch must come before the IOException catch because FileNotFoundException is a
            // subclass; that order is what lets a missing file report NOT_FOUND instead of
            // ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;

	}

	/**
	 * Reads the persisted status rather than the instance field, so callers get the last written
	 * stage even when no service is running; with no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME,
				MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			final String statusName = prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			statusResult = PlaylistStatus.valueOf(statusName);
		}
		return statusResult;
	}

	/**
	 * Matches the start of the ACTION_ and BROADCAST_ names and PREFS_NAME, but not the EXTRA_
	 * keys, which use a shorter prefix.
	 */
	public static String getPrefix() {
		return "com.dorvezo.everglow.adios.Audioplayer_1583988527_d15a955727.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audioplayer_1583988527_d15a955727_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, ends at ERROR_SAVING with an error broadcast;
	 * otherwise the stages run SAVING, then SAVED with a saved broadcast, or ERROR_SAVING if the
	 * write throws.
	 */
	private void savePlaylist(
			final Playlist playlist,
			final String saveFilename) {
		if ((playlist == null) || (saveFilename == null)
				|| "".equals(saveFilename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// The loader field is replaced by this save loader; because the status is SAVING
			// meanwhile, onDestroy does not cancel it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;

			try {
				playlistLoader.save(this, saveFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(saveFilename);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(saveFilename, null);
			}
		}
	}

	/**
	 * Keeps the field and the stored value in step; the stored one is what readStatus and the is*
	 * helpers see.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String saveFilename) {
		final Intent playlistSaved = new Intent();
		playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSaved.putExtra(EXTRA_FILENAME, saveFilename);
		localBroadcastManager.sendBroadcast(playlistSaved);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// sees the new stage.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name as the reason, so callers set the failure status first;
	 * filename and playlist id are added only when not null.
	 */
	private void broadcastError(final String filename,
                                final String errorPlaylistId) {
		final Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (errorPlaylistId != null) {
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, errorPlaylistId);
		}
		localBroadcastManager.sendBroadcast(errorBroadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus statusResult = readStatus(context);
		return (statusResult == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus statusResult = readStatus(context);
		return ((statusResult == PlaylistStatus.LOADING) || (statusResult == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus statusResult = readStatus(context);
		return ((statusResult == PlaylistStatus.SAVING) || (statusResult == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set here because every broadcast method uses it, and IntentService calls
		// onHandleIntent only after onCreate.
		localBroadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * A running save is left to finish; loading and expanding are cancelled.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
				&& (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		// The expander is cancelled through cancel(), while the loader above is cancelled by
		// setting its state directly.
		if ((playlistExpander != null)
				&& (playlistExpander.isRunning() || playlistExpander
						.isPending()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so isLoading reports true for the whole job.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE,
						DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillis);
					// Checked after the load returns: a cancel intent, a cancelled loader, or a
					// cancelled expander left from an earlier expand in this instance all turn the
					// result into CANCELLED_LOADING.
					if (!cancelled
							&& ((playlistLoader == null) || !playlistLoader
                                    .isCancelled())
							&& ((playlistExpander == null) || !playlistExpander
                                    .isCancelled())) {
						if (playlist != null) {
							sendPlaylistLoadedBroadcast(filename, playlist);
						} else {
							final Intent notLoadedBroadcast = new Intent();
							notLoadedBroadcast
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
							notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(notLoadedBroadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist was last loaded, expanded or set, so one of
				// those must come first or the job ends at ERROR_EXPANDING.
				final Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null) {
					String unexpandedPlaylistId = unexpandedPlaylist.id;
					Playlist expandedPlaylist = null;

					// All four array resource ids must be supplied; missing ones are read as 0 and
					// passed to getStringArray as they are.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent
							.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off here; a null filename with the flag
					// set still reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveFilename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expansion started stops the job here, before
					// any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									unexpandedPlaylist.id,
									unexpandedPlaylist.name);
							if (playlistExpander != null) {
								final String[] files = res
										.getStringArray(filesResId);
								final String[] titles = res
										.getStringArray(titlesResId);
								final String[] descriptions = res
										.getStringArray(descriptionsResId);
								final String[] trackTypes = res
										.getStringArray(trackTypesResId);
								playlistExpander.description = unexpandedPlaylist.description;
								playlistExpander.author = unexpandedPlaylist.author;
								playlistExpander.artwork = unexpandedPlaylist.artwork;
								playlistExpander.category = unexpandedPlaylist.category;
								playlistExpander.ownerClassName = unexpandedPlaylist.ownerClassName;
								// The expander takes the title and metadata from the unexpanded
								// playlist and the four parallel arrays, then build produces the
								// new playlist.
								expandedPlaylist = playlistExpander
										.addTracks(files, titles, descriptions,
												trackTypes)
										.build();
							}
						}
					}

					// Cancellation takes priority over a built playlist, so a cancelled expansion
					// is never announced or saved.
					if ((playlistExpander != null)
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					} else if (expandedPlaylist != null) {
						// The order is EXPANDED status, AudioService, then the broadcast, which
						// also replaces currentPlaylist; an optional save afterwards overwrites
						// EXPANDED with the saving stages.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						sendPlaylistExpandedBroadcast(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again or ERROR_SAVING, and it writes whatever is
				// current at this moment.
				setStatus(PlaylistStatus.SAVING);
				final String saveFilename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, saveFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
				;
			}
		}
	}

	private void sendPlaylistExpandedBroadcast(final Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			final Intent expandedPlaylistBroadcast = new Intent();
			expandedPlaylistBroadcast
					.setAction(Audioplayer_1583988527_d15a955727_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			expandedPlaylistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before sending because the broadcast carries only the id, so receivers that
			// call getCurrentPlaylist must already get the expanded playlist.
			currentPlaylist = expandedPlaylist;

			expandedPlaylistBroadcast.putExtra(EXTRA_PLAYLIST_ID,
					expandedPlaylist.id);
			localBroadcastManager.sendBroadcast(expandedPlaylistBroadcast);
		}
	}

	private void sendPlaylistLoadedBroadcast(final String filename,
                                             final Playlist playlist) {
		if (playlist != null) {
			final Intent playlistBroadcast = new Intent();
			playlistBroadcast
					.setAction(Audioplayer_1583988527_d15a955727_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Same reason as in the expanded broadcast: receivers get only the filename and id and
			// read the playlist itself from the static field.
			currentPlaylist = playlist;

			playlistBroadcast.putExtra(EXTRA_FILENAME, filename);
			playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(playlistBroadcast);
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, unlike onHandleIntent, which waits
	 * behind the job in progress; that is what lets a cancel reach a running load or expand.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null)
					playlistExpander.cancel();

				// Stopping the service leads to onDestroy, which repeats the cancellation checks.
				stopSelf();
			}
		}
		// The super call still queues the cancel intent, and onHandleIntent ignores it when its
		// turn comes.
		return super.onStartCommand(intent, flags, startId);
	}

}
