/*
 * Handles playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread. Each step's status is written to shared preferences, so other components can poll it
 * through readStatus and its helpers. A load reads a file through a Playlist.PlaylistLoader,
 * checks its age and, on success, stores the result in the static loadedPlaylist. Expand and save
 * both work from that static field, so a load or setLoadedPlaylist has to come first. Cancel
 * intents are handled in onStartCommand on the main thread, which flags the running loader or
 * expander while onHandleIntent is still busy. Outcomes go out as local broadcasts carrying the
 * status name, file name or playlist id.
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

/**
 * Background service that loads, expands and saves playlists. Its current status is kept in shared
 * preferences, and results are reported through local broadcasts.
 */

public class Audio574679_PlaylistManager extends IntentService
{
	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	/**
	 * Static so it outlives this service instance. It is set by broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setLoadedPlaylist, and read by the expand and save actions.
	 */
	private static Playlist loadedPlaylist;

	
	/**
	 * These work during static initialisation because getPrefix is a static method returning a
	 * constant.
	 */
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	
	static final String EXTRA_STATUS = "com.dorvezo.everglow.adios.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvezo.everglow.adios.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.dorvezo.everglow.adios.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.dorvezo.everglow.adios.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.dorvezo.everglow.adios.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvezo.everglow.adios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvezo.everglow.adios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvezo.everglow.adios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static final String PREFS_NAME = "com.dorvezo.everglow.adios.Audio574679.PlaylistManager";
	public static final String STATUS = "STATUS";
	
	/**
	 * Only ever set to true, by a cancel intent, so it stays set for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelled;
	/**
	 * The expander and loader are created on the worker thread but cancelled from onStartCommand
	 * or onDestroy on the main thread, which is why they are volatile. fileTask is reused for both
	 * loading and saving.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader fileTask;
	private LocalBroadcastManager broadcastManager;

	
	public static String getPrefix() 
	{
		return "com.dorvezo.everglow.adios.Audio574679.PlaylistManager.";
	}

	
	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age. Without this extra,
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String fileName) 
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio574679_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}			
	

	public Audio574679_PlaylistManager() 
	{
	    super("Audio574679_PlaylistManager");
	}

	
    /**
     * These helpers read the stored status rather than a running instance, so they report the last
     * recorded step even when no service is running.
     */
    static boolean isExpanding(ContextWrapper context) 
    {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    
    static boolean isLoadingOrExpanding(ContextWrapper context) 
    {
    	PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    
    static boolean isSavingOrExpanding(ContextWrapper context) 
    {
    	PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    
    /**
     * Returns UNKNOWN when nothing is stored. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
	{
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if ((preferences != null) && preferences.contains(STATUS))
	   	{
    		String value = PlaylistStatus.UNKNOWN.name();
       		value = preferences.getString(STATUS, value);
       		status = PlaylistStatus.valueOf(value);
    	}
    	
    	return status;
	}

    
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		// Every broadcast method sends through this manager, so it must exist before any intent is
		// handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * Runs on the main thread as the intent arrives, so a cancel takes effect while the worker is
	 * still inside onHandleIntent. The cancel intent is still passed to super, which queues it and
	 * later reaches the empty branch in onHandleIntent.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) 
        {
        	this.cancelled = true;
        	
			if (this.fileTask != null)
				this.fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        	
			if (this.expander != null)
				this.expander.cancel();
						
			this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
	
	
	@Override
	public void onDestroy() 
	{
		// The loader is not cancelled while the status is SAVING, which keeps cancellation away
		// from a save in progress.
		if ((this.status != PlaylistStatus.SAVING) && (this.fileTask != null) && (this.fileTask.isPending() || this.fileTask.isRunning()))
			this.fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();
			
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{	
		if (intent != null) 
		{
			final String action = intent.getAction();
	
			if (ACTION_LOAD.equals(action)) 
			{
				// Set before validation, so a missing filename still passes through LOADING on its
				// way to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
					
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read. A cancelled expander left
					// from an earlier intent in this instance also counts. A null playlist is
					// reported as not loaded, carrying the status loadPlaylist left.
					if (this.cancelled || ((this.fileTask != null) && this.fileTask.isCancelled()) || ((this.expander != null) && this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) 
						broadcastPlaylistLoaded(playlist, filename);
					else
						broadcastPlaylistNotLoaded(filename);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy, so a concurrent setLoadedPlaylist cannot swap the playlist in the
				// middle of expansion.
				Playlist loadedPlaylist = Audio574679_PlaylistManager.loadedPlaylist;
				if (loadedPlaylist != null)
				{
					String playlistId = loadedPlaylist.id;						
					// Each resource id defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so all four ids must be supplied.
					int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns saving off. A null name passes this test, but
					// savePlaylist then rejects it and reports ERROR_SAVING with neither a file
					// name nor an id.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Kept in the field so a cancel intent can reach it while addTracks
							// and build are running.
							this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (this.expander != null)
							{
								String[] fileMappings = resources.getStringArray(fileListResId);
								String[] titles = resources.getStringArray(titlesListResId);
								String[] descs = resources.getStringArray(descriptionsListResId);
								String[] trackTypes = resources.getStringArray(trackTypesListResId);
								// The expanded playlist keeps the loaded playlist's metadata and
								// takes its tracks from the four resource arrays.
								Playlist.PlaylistExpander builder = this.expander;
								builder.description = loadedPlaylist.description;
								builder.category = loadedPlaylist.category;
								builder.author = loadedPlaylist.author;
								builder.artwork = loadedPlaylist.artwork;
								builder.ownerClassName = loadedPlaylist.ownerClassName;
								expandedPlaylist = builder.addTracks(fileMappings, titles, descs, trackTypes).build();
							}
						}
					}		
					// A cancel during the build wins over a playlist that was built anyway.
					if ((this.expander != null) && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						// AudioService is told first, and then the broadcast replaces
						// loadedPlaylist with the expanded one. Only after that does the optional
						// save run, with its SAVING and SAVED statuses replacing EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no loaded playlist there is neither a file name nor an id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}				
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null loadedPlaylist or a null or empty filename ends in ERROR_SAVING.
				savePlaylist(Audio574679_PlaylistManager.loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) 
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	
	/**
	 * Returns null if the file is stale, missing or unreadable, or if the loader was cancelled or
	 * failed. In those last two cases the status stays LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxStalenessMilliseconds) 
	{
		Playlist playlist = null;
		this.fileTask = new Playlist.PlaylistLoader();
		if (this.fileTask != null)
		{
	    	try 
	    	{
				// Taken before open, so the time spent opening the file does not count towards its
				// age.
				long now = System.currentTimeMillis();
	    		this.fileTask.open(this, fileName);
	    		if (!this.fileTask.isCancelled() && !this.fileTask.hasFailed())
	    		{
	        		// With a maximum of 86,400,000 ms (one day) and a timestamp 7,200,000 ms old,
	        		// the file is fresh. A timestamp in the future gives a negative age, which
	        		// counts as stale unless the maximum is 0 or less.
	        		long fileAge = now - this.fileTask.timestamp;
	    
	            	// A maximum age of zero or less accepts a file of any age.
	            	if ((maxStalenessMilliseconds <= 0L) || ((fileAge >= 0L) && (fileAge <= maxStalenessMilliseconds)))
	            	{
	            		playlist = this.fileTask.readPlaylist(this);
	            		setStatus(PlaylistStatus.FRESH);
	            		AudioService.onPlaylistLoaded(playlist);
	            	}
	            	else
	            		setStatus(PlaylistStatus.STALE);
	    		}
	    	} 
	    	catch (FileNotFoundException e) 
	    	{
	    		// FileNotFoundException is a subclass of IOException, so this catch has to come
	    		// first to give NOT_FOUND rather than ERROR_LOADING.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} 
	    	catch (IOException e) 
	    	{
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
		}
	
		return playlist;		
	}

	
	private void savePlaylist(Playlist playlist, String fileName) 
	{
		boolean ok = false;
		if ((playlist != null) && (fileName != null) && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// Storing the saving loader in fileTask lets onDestroy see it, and because the status
			// is SAVING, onDestroy leaves it alone.
			this.fileTask = new Playlist.PlaylistLoader(playlist);
			if (this.fileTask == null)
				return;
			
	    	try 
			{
	    		this.fileTask.save(this, fileName);
	    		ok = true;
	    	}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		
		if (ok)
		{
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fileName);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	
	/**
	 * The in-memory copy supplies EXTRA_STATUS in broadcasts, and the stored copy serves
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus playlistStatus)
	{
		this.status = playlistStatus;
		saveStatus(STATUS, this.status);		
	}
	
	
	private void saveStatus(String statusKey, PlaylistStatus status)
	{
    	SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (preferences != null)
    	{
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null)
    		{
    			editor.putString(statusKey, status.name());
    			// commit writes synchronously, so the status is stored before any broadcast that
    			// follows, and receivers polling readStatus see it.
    			editor.commit();
    		}
    	}
	}
	
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) 
	{
		Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers calling getLoadedPlaylist get this playlist.
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(intent);
	}

	
	/**
	 * Lets a caller supply the playlist for expand or save without going through a load.
	 */
	static void setLoadedPlaylist(Playlist playlist) 
	{
		Audio574679_PlaylistManager.loadedPlaylist = playlist;
	}

	
	private void broadcastPlaylistExpanded(Playlist playlist) 
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        loadedPlaylist = playlist;
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        this.broadcastManager.sendBroadcast(intent);
		}
	}
	
	
	private void broadcastSaved(String filename) 
	{
		Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
	}

	
	private void broadcastPlaylistNotLoaded(String fileName) 
	{
		Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart. It reads
        // LOADING when the loader was cancelled or failed.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
	}

	
	private void broadcastError(String filename, String playlistId) 
	{
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always attached, while the file name and playlist id are added only when
        // non-null.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
        	intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Null until a load, an expansion or setLoadedPlaylist has stored a playlist.
	 */
	static Playlist getLoadedPlaylist() 
	{
		return loadedPlaylist;
	}


}
