/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread and reports each
 * outcome to other components through local broadcasts. Every status change goes through
 * setStatus, which keeps it in a field and writes its name to private shared preferences, so the
 * static getStatus and is* queries see the last stored value. The loaded or expanded playlist is
 * kept in a static field; EXPAND and SAVE work on that field, so a LOAD or a setCurrentPlaylist
 * call must come first. CANCEL is acted on in onStartCommand on the main thread, which marks the
 * cancelled flag and the active loader or expander that onHandleIntent checks.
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

// This class manages playlist loading and saving in an asynchronous Service.
public class Audio574686_PlaylistManager extends IntentService {

	/**
	 * Expander for the running EXPAND request; volatile because onStartCommand and onDestroy read
	 * and cancel it on the main thread while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Loader from the latest load or save, shared across threads the same way as the expander.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Set by a CANCEL intent; LOAD checks it after loading, and EXPAND checks it before building.
	 */
	private volatile boolean cancelled;
	/**
	 * Last value passed to setStatus; error broadcasts read it for their STATUS extra, and
	 * onDestroy reads it to spare a running save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives this service instance and stays reachable from other components
	 * through the getters.
	 */
	private static Playlist currentPlaylist;

	private static final String SHARED_PREFS_FILE_NAME = "com.dorvezo.everglow.adios.Audio574686.PlaylistManager";
	/**
	 * Key under which saveStatus stores the status enum name.
	 */
	static final String SHARED_PREFS_STATUS_KEY = "STATUS";

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Builds a LOAD request for startService; onHandleIntent reads back the filename and max-age
	 * extras set here.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent("com.dorvezo.everglow.adios.Audio574686.PlaylistManager.action.LOAD", null, context, Audio574686_PlaylistManager.class);
		// Extra parameters needed for load intents; a max age of 0 accepts any file age.
		intent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	// Loads the playlist file if it's not older than maxAge (when maxAge is positive).
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				// A cancelled or failed open returns null and leaves the status at LOADING, as set
				// by onHandleIntent.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// Nothing loaded.
				} else {
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, the
					// age exceeds maxAge, so the status is STALE and null is returned; a negative
					// age, meaning a timestamp after now, is treated as stale too.
					final long age = now - playlistFile.timestamp;
					if (maxAge > 0 &&
						(age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(pl);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file is recorded without a stack trace, while other IO errors are
				// printed.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * The field is set first, so a sendErrorBroadcast made right after this call reports the new
	 * status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(SHARED_PREFS_STATUS_KEY, newStatus);
	}

	// Persists the status so that other components can query it.
	private void saveStatus(String key, PlaylistStatus newStatus) {
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously on the calling worker thread; its boolean result is
				// not checked.
				editor.commit();
			}
		}
	}

	// Returns the prefix shared by this service's actions and broadcasts.
	public static String getActionPrefix() {
		return "com.dorvezo.everglow.adios.Audio574686.PlaylistManager.";
	}

	// Reads the last saved playlist status, UNKNOWN if none was saved.
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SHARED_PREFS_STATUS_KEY)) {
				// The stored string is the enum name written by saveStatus, turned back into a
				// value with valueOf.
				playlistStatus = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Audio574686_PlaylistManager() {
		super(Audio574686_PlaylistManager.class.getSimpleName());
	}

	// Tells receivers that the playlist was saved to the given file.
	private void sendPlaylistSavedBroadcast(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.dorvezo.everglow.adios.Audio574686.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * STATUS is always added from the current status, but FILENAME and PLAYLIST_ID only when
	 * non-null, so receivers must handle either one being absent.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.dorvezo.everglow.adios.Audio574686.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	// Saves the playlist to the given file and reports the result.
	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
		// broadcast, with no SAVING step.
		if (pl == null || filename == null ||
			"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(pl);
			if (playlistFile == null) {
				return;
			}
			try {
				// On success the status becomes SAVED and PLAYLIST_SAVED is sent; an IOException
				// gives ERROR_SAVING and an error broadcast instead.
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSavedBroadcast(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			}
	    }
	}

	@Override
	public void onDestroy() {
		// Stop unfinished file work, unless a save is in progress.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null &&
				(playlistFile.isPending() || playlistFile.isRunning())) {
				// The loader is cancelled by setting its state field, which the load path later
				// sees through isCancelled.
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		// IntentService's own onDestroy stops its worker looper, so it must run after the
		// cancellations above.
		super.onDestroy();
	}

	// Handles load, expand and save requests.
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one queued intent at a time in arrival order.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dorvezo.everglow.adios.Audio574686.PlaylistManager.action.LOAD".equals(action)) {
				String filename;
				long maxAge;
				// LOADING is set before the filename check, so a missing filename moves straight
				// from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME");
				// Without this extra the limit is one day; createLoadIntent always sets 0, which
				// turns the age check off.
				maxAge = intent.getLongExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				// Any of the three cancel signals overrides the result, reporting
				// CANCELLED_LOADING even when a playlist was read, and that playlist is not
				// stored.
				final Playlist pl = loadPlaylist(filename, maxAge);
				if (cancelled ||
					(playlistFile != null && playlistFile.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					if (pl != null) {
						if (pl != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dorvezo.everglow.adios.Audio574686.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the one that later EXPAND and SAVE
							// requests use.
							currentPlaylist = pl;
							broadcastIntent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.PLAYLIST_ID", pl.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Tell receivers why nothing was loaded.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dorvezo.everglow.adios.Audio574686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the open failed without throwing.
						broadcastIntent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.dorvezo.everglow.adios.Audio574686.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String filename, playlistId;
				// The expander reads its track data from string-array resources passed by id.
				Playlist pl = currentPlaylist;
				// Expanding needs a current playlist; without one the error broadcast has neither
				// a filename nor an id.
				if (pl != null) {
					playlistId = pl.id;
					// Each id names a string-array resource, and the four arrays go to addTracks
					// together; a missing extra gives 0.
					final int filesResId = intent.getIntExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					Playlist expandedPlaylist = null;
					filename = intent.getStringExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME");
					// Saving needs the SAVE_AFTER_EXPANDING extra and a filename that is not
					// empty; a null filename passes this test and is then rejected by savePlaylist
					// as ERROR_SAVING.
					boolean andSave = ! "".equals(filename) && intent.getBooleanExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						return;
					} else {
						if (pl != null) {
							final Resources res = getResources();
							if (res != null) {
								playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
								if (playlistExpander != null) {
									final String[] origFiles = res.getStringArray(filesResId);
									final String[] origTitles = res.getStringArray(titlesResId);
									final String[] origDescriptions = res.getStringArray(descriptionsResId);
									final String[] origTrackTypes = res.getStringArray(trackTypesResId);
									// The expanded playlist keeps the current one's id, name and
									// metadata, and adds tracks from the four arrays.
									playlistExpander.description = pl.description;
									playlistExpander.author = pl.author;
									playlistExpander.category = pl.category;
									playlistExpander.artwork = pl.artwork;
									playlistExpander.ownerClassName = pl.ownerClassName;
									expandedPlaylist = playlistExpander.addTracks(origFiles, origTitles, origDescriptions, origTrackTypes).build();
								}
							}
						}
					}
					// Cancellation is checked before the result, so a playlist built while the
					// expander was being cancelled is dropped.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; then currentPlaylist is replaced, and the
						// broadcast carries the new playlist's id.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dorvezo.everglow.adios.Audio574686.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (andSave) {
							// The save runs within the same request, moving the status from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if ("com.dorvezo.everglow.adios.Audio574686.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment; null ends as ERROR_SAVING
				// inside savePlaylist.
				final Playlist pl = currentPlaylist;
				savePlaylist(pl,
							 intent.getStringExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME"));
			} else if ("com.dorvezo.everglow.adios.Audio574686.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
		    }
		}
	}

	// Handles cancellation request.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each startService call arrives, before the intent waits in
		// the worker queue, so CANCEL takes effect while an earlier request is still running.
		if (intent != null) {
			if ("com.dorvezo.everglow.adios.Audio574686.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues the intent, including CANCEL, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}

}
