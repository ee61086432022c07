/*
 * Drives a track-list player screen: a RecyclerView of tracks plus play, pause, previous, next,
 * shuffle and repeat controls that send intents to a bound audio service, with a second bound
 * cache service for downloaded copies. onStart binds both services and registers three local
 * broadcast receivers, and onStop saves the list, cancels the cache sync task, unbinds and
 * unregisters them. The track list is either built at once from resource arrays in onCreate or
 * loaded and expanded by a playlist manager service that answers with broadcasts, after which
 * syncServicePlaylist hands it to the audio service. Audio-service broadcasts and a once-a-second
 * progress runnable keep the seek bar, time texts and title current, while CacheSyncTask
 * reconciles cache entries with files on disk and with the player's state. Shuffle and repeat
 * modes are written to shared preferences and read back from there first, and track info, ringtone
 * requests and sharing run from per-row context menus.
 */
package com.dorvezo.everglow.adios;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for three things: clicks on the transport and mode buttons
 * arrive in onClick, row taps arrive in onTrackClick, and row long-press menus are built in
 * onCreateTrackContextMenu. The PlaylistAdapter created in refreshListAdapter receives this
 * activity for both adapter callbacks.
 */
public class Audio574656 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
    /**
     * Set once in onCreate and assumed non-null afterwards; several methods call getAdapter on it
     * without a null check, so it must be found in the layout before any broadcast or service
     * callback arrives.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to save and restore the first fully visible row, so the list scroll position survives a
     * rebuild of the adapter or a restart.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Name handed to the cache service's prefetch call each time the cache connection is made.
     */
    private static final String CACHE_FILE = "Audio574656_cache.dat";
    /**
     * One file name shared by the load, save and expand requests sent to the playlist manager, and
     * by the load intent packed into the download-then-play request, so all of them work on the
     * same stored list.
     */
    private static final String PLAYLIST_FILE = "Audio574656_playlist.json";

    /**
     * -1 means the station id has not been looked up yet; onCreate fills it from AppInfo, and the
     * share actions use it for their fallback text when no track text can be built.
     */
    int stationId = -1;

    // Activity state
    private static boolean firstRun = true;
    private boolean activityPaused;

    // UI elements
    private TextView trackTitleView;
    /**
     * Views below are looked up lazily with findViewById and cached; setters re-find a view
     * whenever its field is null, so clearing a field forces a fresh lookup.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * onStop sets this to null, which also stops the progress runnable, since that runnable
     * returns early without reposting when the seek bar is missing.
     */
    private SeekBar seekBar;
    /**
     * Mirrors the last text passed to setTrackTitleText, even when the title view was not found.
     * Code compares it with the no_track string to tell a real title from the placeholder, and it
     * is saved in instance state so the title can be restored.
     */
    private String statusText;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and stays null when refresh is not
     * needed; refresh-progress calls made while it is null are remembered in progressPending
     * instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshProgress runs before the menu exists; onCreateOptionsMenu replays the
     * start once the item is available, and it is saved across recreation.
     */
    private boolean progressPending;

    // Audio data
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    // Audio Service
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected; bindPending is raised just before
     * bindService. onStart binds only when both are false, which keeps a second bind from being
     * issued while one is in flight.
     */
    private boolean serviceBound = false;
    /**
     * Cleared only in onStop, so after one bind in a started period onStart will not bind again
     * until the activity stops.
     */
    private boolean bindPending = false;

    // Audio service receiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is dropped unless the audio service's playlist is the same playlist as
         * this activity's, so a service playing another screen's list does not change this
         * screen's controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If this activity's playlist isn't the one being played,
            // we aren't interested in the broadcasts.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            // STATE_CHANGED
            if ("com.dorvezo.everglow.adios.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlayerState state;

                String stateName = intent.getStringExtra("com.dorvezo.everglow.adios.extra.STATE");
                intent.getIntExtra("com.dorvezo.everglow.adios.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to hold the exact name of a PlayerState constant; a
                // missing or unknown name throws rather than falling to the default case.
                state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and resets progress to zero before any
                    // position broadcast arrives. Passing true still shows pause only if the
                    // service's list is ours, as updatePlayPauseButtons rechecks that.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped rewinds the bar and shows the play button. The title is blanked only
                    // when statusText holds something other than the no_track placeholder; a
                    // placeholder or null status is left as it is.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // If we don't have a real title, clear
                        // title text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    // Playing goes through updatePlaybackUi, which re-reads duration and position
                    // from the service and schedules the progress runnable, so the bar resumes
                    // moving.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused leaves position and title alone and starts the blink on the
                    // current-time text; the Preparing, Stopped and Playing cases each stop it
                    // again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // Any state change redraws every row so the adapter can show which item is playing
                // or paused.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            // POSITION_CHANGED
            } else if ("com.dorvezo.everglow.adios.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is used both as seek-bar progress and as the time text, so it
                // is in the same units as getDuration, which updatePlaybackUi uses as the bar's
                // maximum. A missing extra reads as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dorvezo.everglow.adios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            // NOW_PLAYING_TEXT_CHANGED
            } else if ("com.dorvezo.everglow.adios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.dorvezo.everglow.adios.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes the no_track placeholder, so the title slot is never
                // left blank by this branch.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // If we're stopped, clear text.
                    if (audioService != null
                            && audioService.getState() == AudioService.PlayerState.Stopped) {
                        // If we don't have a real title, clear title
                        // text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            // A real title arriving while the service is Stopped is blanked
                            // instead of shown, but only when the current status is not the
                            // placeholder.
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitleText(nowPlayingText);

            // TRACK_CHANGED
            } else if ("com.dorvezo.everglow.adios.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.

            // ERROR
            } else if ("com.dorvezo.everglow.adios.broadcast.ERROR".equals(action)) {
                // The error message takes over the title slot; a broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.dorvezo.everglow.adios.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }

            }
        }
    }

    /**
     * Created and registered in onStart only while null, and unregistered and nulled in onStop, so
     * at most one instance is registered with the broadcast manager at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Cache service
    private AudioCacheService cacheService;
    /**
     * Set true when the cache connection completes and false on disconnect or in onStop; onStart
     * binds only while it is false.
     */
    private boolean cacheBound;

    // Cache status
    private AudioStatusInfo cacheStatus;

    /**
     * Background pass that reconciles the cache service's per-url records with the files on disk
     * and, when the audio service is bound, with the player's state. It returns whether anything
     * changed so the UI thread redraws the list only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; cacheConnection does this right after constructing the task.
         * The task reads the activity's fields from its worker thread.
         */
        Audio574656 activity;

        /**
         * Two loops share one rule: a record marked complete whose file is gone, or whose cache is
         * disabled, loses the mark, and a DOWNLOADED record is either marked complete or reset to
         * NONE. Only the bound-service loop also starts queued downloads and syncs play states.
         */
        @Override
        protected Boolean doInBackground(Void... param) {
            // This local copy is only used for the null check; the loops below read
            // activity.playlist again on each access.
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // If we don't have a playlist or a cache service, there's nothing to sync.
            if (playlist == null || activity.cacheService == null) {
                // No playlist or no cache service yet means nothing to reconcile, so false is
                // returned and no redraw happens.
                return changed;
            }

            // Both preferences are read once per run; a change during the loop takes effect on the
            // next sync.
            boolean cacheEnabled = CachePreferences.isCacheEnabled();
            boolean downloadingAllowed = CachePreferences.isDownloadingAllowed();

            if (activity.audioService != null) {
                // When the service plays another playlist, an empty item is used as the current
                // item, so isSameAs does not mark any row of this list as current.
                boolean isPlaylistCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem = isPlaylistCurrent
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();

                // Audio service is bound.
                int count = activity.playlist.size();
                // The loop checks isCancelled on each pass, so the cancel from onStop ends the run
                // between items rather than mid-item.
                for (int pos = 0; pos < count && !isCancelled(); ++pos) {
                    AudioItem item = activity.playlist.getItem(pos);
                    // Null slots are skipped rather than treated as errors.
                    if (item == null) {
                        continue;
                    }

                    // Check for changes in item status that we need to react to.
                    String itemUrl = item.url;
                    boolean isCurrentItem = item.isSameAs(currentItem);

                    // Only urls the cache service already has a record for are reconciled; items
                    // it has never seen are left untouched.
                    if (activity.cacheService.hasItem(itemUrl)) {
                        CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                        if (cacheItem.complete) {
                            // A complete record survives only if caching is on and the file
                            // exists. For example, a complete record whose file was deleted gets
                            // setComplete false and counts as a change.
                            if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                activity.cacheService.setComplete(itemUrl, false);
                                changed = true;
                            }
                        } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                            if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                activity.cacheService.setComplete(itemUrl, true);
                            } else {
                                activity.cacheService.setStatus(itemUrl, CacheItem.CacheStatus.NONE);
                            }

                            changed = true;
                        }

                        CacheItem.CacheStatus status = cacheItem.status;

                        // Queued items are handed to downloadFile only when downloading is allowed
                        // and the item is cacheable and not a live stream; otherwise the queued
                        // status stays.
                        if (downloadingAllowed && status == CacheItem.CacheStatus.QUEUED) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                activity.cacheService.downloadFile(item.url);
                            }
                        } else if ((status == CacheItem.CacheStatus.PLAYING
                                || status == CacheItem.CacheStatus.STREAMING)
                                && (!isPlaylistCurrent || !isCurrentItem)) {
                            // This item isn't the current item,
                            // set its status to STOPPED.
                            activity.cacheService.setStatus(itemUrl, CacheItem.CacheStatus.STOPPED);
                            changed = true;
                        }
                    }

                    // The current item's record is overwritten with the player's live state:
                    // STREAMING or PLAYING while playing, PAUSED while paused.
                    if (isPlaylistCurrent && isCurrentItem) {
                        // If this is the current item, sync its status with
                        // the player.
                        CacheItem.CacheStatus status;
                        if (activity.audioService.isPlaying()) {
                            status = activity.audioService.isStreaming()
                                    ? CacheItem.CacheStatus.STREAMING
                                    : CacheItem.CacheStatus.PLAYING;
                        } else if (activity.audioService.isPaused()) {
                            status = CacheItem.CacheStatus.PAUSED;
                        } else {
                            // When the player is neither playing nor paused, the current item's
                            // record is left alone and no change is counted for it.
                            continue;
                        }
                        activity.cacheService.setStatus(itemUrl, status);
                        changed = true;
                    }
                }
            } else {
                // Audio service is not bound.
                // Just check cache working state vs. actual cached state
                // for cached files.
                int count = activity.playlist.size();
                // Without the audio service there is no current item, so only the complete-mark
                // and downloaded-file checks run; play states are left as stored.
                for (int pos = 0; pos < count && !isCancelled(); ++pos) {
                    AudioItem audioItem = activity.playlist.getItem(pos);
                    if (audioItem == null) {
                        continue;
                    }

                    String itemUrl = audioItem.url;
                    if (activity.cacheService.hasItem(itemUrl)) {
                        CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                        if (cacheItem.complete) {
                            // A complete record whose file is present with caching on needs
                            // nothing, so the loop moves on without counting a change.
                            if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                continue;
                            }
                            activity.cacheService.setComplete(itemUrl, false);
                        } else {
                            // Records in any state other than DOWNLOADED need no file check here.
                            if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                continue;
                            }
                            if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                activity.cacheService.setComplete(itemUrl, true);
                            } else {
                                activity.cacheService.setStatus(itemUrl, CacheItem.CacheStatus.NONE);
                            }
                        }
                        // Reached only after one of the set calls above, so each pass that reaches
                        // it really changed a record.
                        changed = true;
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread; a cancelled run or one with no changes skips the full redraw.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // Redraw the view...
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Replaced on each cache connection and cancelled with interruption in onStop.
     */
    private CacheSyncTask cacheTask;

    // Cache service receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Obtained in onCreate; onStart uses it to register receivers, so it must be set before the
     * first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Like the audio receiver, created and registered only while null and cleared in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;

    // Set ringtone receiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // RINGTONE_SET
            if ("com.dorvezo.everglow.adios.SetRingtoneService.RINGTONE_SET".equals(action)) {

            // ERROR
            } else if ("com.dorvezo.everglow.adios.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    // Playlist manager receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's replies: a loaded or expanded list replaces this
         * activity's playlist and is passed on to the audio service; a list that could not be
         * loaded triggers an expansion; an expansion error stops the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // PLAYLIST_LOADED
            if ("com.dorvezo.everglow.adios.Audio574656.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Is the current playlist playing?
                boolean currentPlaylistIsPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Save modes so we can restore them later
                Playlist.RepeatMode loopMode = getRepeatMode();
                // Modes are read before the playlist field is replaced, since getRepeatMode and
                // getShuffleMode can fall back to the current list; the new list is then given the
                // same modes.
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                // The manager exposes its result through a static current playlist rather than
                // through the broadcast extras.
                Playlist newPlaylist = Audio574656_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = loopMode;
                    playlist.shuffleMode = playlistMode;

                    // syncServicePlaylist carries the service's current track and player state
                    // over into the new list before the adapter and icons are refreshed.
                    syncServicePlaylist(playlist);

                    // Update the view with the new playlist.
                    refreshListAdapter();
                    updateModeIcons();

                    // Cache new playlist
                    savePlaylist();

                    // If the current playlist was playing,
                    // switch audio service to the new playlist.
                    if (currentPlaylistIsPlaying) {
                        // currentPlaylistIsPlaying was computed before the field changed, and it
                        // is also true when the service has no playlist, so a bound but idle
                        // service is given the new list too.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // If the service is paused on this list, the blink is restarted, since
                    // updatePlaybackUi does not start it.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                    }
                }

            // PLAYLIST_NOT_LOADED
            } else if ("com.dorvezo.everglow.adios.Audio574656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be loaded, so it is rebuilt from the resource arrays;
                // expandPlaylist also starts the refresh progress.
                expandPlaylist();

            // PLAYLIST_EXPANDED
            } else if ("com.dorvezo.everglow.adios.Audio574656.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Is the current playlist playing?
                boolean currentPlaylistIsPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Save modes so we can restore them later
                Playlist.RepeatMode loopMode = getRepeatMode();
                // Same replacement steps as for a loaded list, without an explicit save here,
                // since expandPlaylist asked the manager to save after expanding.
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                Playlist newPlaylist = Audio574656_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = loopMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    // Update the view with the new playlist.
                    refreshListAdapter();
                    updateModeIcons();

                    // If the current playlist was playing, switch audio
                    // service to the new playlist.
                    if (currentPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Progress stops even when the manager returned no playlist, so the refresh
                // indicator does not spin forever.
                stopRefreshProgress();

            // PLAYLIST_SAVED
            } else if ("com.dorvezo.everglow.adios.Audio574656.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.

            // ERROR
            } else if ("com.dorvezo.everglow.adios.Audio574656.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.dorvezo.everglow.adios.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf needs the extra to be the exact name of a PlaylistStatus constant.
                    // Only ERROR_EXPANDING changes the UI, by stopping the refresh progress
                    // started in expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Audio icons
    private int activeColor = -536870913;
    /**
     * Both colors start at the same constant and are overwritten by applyThemeColors, which
     * onCreate calls before any icon is tinted.
     */
    private int inactiveColor = -536870913;

    // Misc. variables
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    // Options
    private boolean playlistExpandable;
    /**
     * These flags gate both the context-menu entries and the matching handlers in
     * onContextItemSelected; nothing in this class sets them to false.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareInActionBar = true;

    // Resources
    private Toast toast = null;

    // Current time blink state
    private boolean timeBlinkState = false;

    // Original theme color
    private int toolbarColor;

    /**
     * Created with the activity, so posted runnables run on the activity's main looper; the
     * track-info flow posts dialog work here from its callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent, -1 for none. Whichever of onServiceConnected or
     * refreshListAdapter runs with both a playlist and a service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start at track zero; onCreate resets it to false and the two consumers clear it
     * after use.
     */
    private boolean autoPlayPending;

    private int lastRotation = -1;

    // Settings trampoline variables
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Decides whether the refresh item stays in the options menu; true only for expandable lists
     * and saved across recreation.
     */
    private boolean refreshNeeded;

    // Track info variables
    boolean trackInfoShowing;
    /**
     * Text for the track-info dialog, filled by fillTrackInfo and showTrackInfo, read by
     * onPrepareDialog, and saved in instance state so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated when dialog 2 is first created and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched while the progress dialog is up; restored from instance
     * state so the fetch is restarted after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    int trackInfoScrollY;
    /**
     * Holds the value given to onLoadFailed for status codes -3 and -1. isNewHtml compares a live
     * stream's url against it, and a match makes the info dialog show without a new metadata load.
     */
    volatile String lastBadHtml;

    private ServiceConnection audioConnection = new ServiceConnection() {
        // The binder is expected to be a ServiceBinder whose reference yields the service; later
        // steps null-check audioService in case that reference is empty.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // When connected to the service, cast the binder
            // to a service binder and set local flags.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Update the UI (if it's not already been
            // updated).
            updatePlaybackUi();

            // updatePlaybackUi does not start the blink, so a service already paused on this list
            // needs it started here.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startTimeBlink();
            }

            // Reconciles the two copies of the list: when the service already holds this playlist
            // with items, the activity adopts the service's object so both share one current
            // index; when the service's list is empty or missing, it is given this one.
            if (playlist != null && audioService != null) {
                // Does the service's playlist have items?
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's copy if it is the same playlist.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // After this, the adapter is switched to the same object, so rows reflect
                        // the service's copy.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The else branch also covers a service holding another playlist that is
                    // empty; a non-empty different playlist is left in the service untouched.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // If we have a track to start playing, play
                // that; else, if we're supposed to play, play
                // track zero.
                if (autoPlayTrack >= 0) {
                    // An explicit track wins over the play-from-start request; both flags are
                    // cleared so a later reconnect does not replay.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Modes may now come from the service when preferences and the playlist provide none,
            // so the icons are refreshed last.
            updateModeIcons();
        }

        // Only the flag drops; audioService keeps its last reference until onDestroy clears it.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Each connection creates a fresh sync task, so reconnecting the cache service
            // reconciles records again.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The current-file call and the prefetch of CACHE_FILE come before the sync task
            // starts, since the task reads records through this service.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.prefetch(CACHE_FILE);

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio574656.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cached status is dropped along with the connection.
            cacheStatus = null;
        }
    };

    // Blink controller for the current time text.
    private BlinkController blinkController = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    // The blink acts on the current-time view. The state
                    // flips after each tick, so the view alternates between visible and invisible.
                    if (currentTimeView != null) {
                        currentTimeView
                                .setVisibility(timeBlinkState ? View.VISIBLE
                                        : View.INVISIBLE);
                        timeBlinkState = !timeBlinkState;
                    }
                }
            });

    /**
     * Self-rescheduling updater: each run copies the service position into the seek bar and time
     * text and posts itself again 1000 ms later while the service is playing. It stops once
     * playback stops or once onStop nulls the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The do-while(false) gives early exits through break; the same pattern appears in
            // many methods here.
            do {
                if (audioService == null) {
                    break;
                }

                if (seekBar == null) {
                    break;
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    // A position of -1 is passed to setProgress as is, which the progress bar
                    // clamps to its minimum, while the time text shows 0:00.
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Posted on the seek bar view, so the repost goes through that view's message
                    // queue.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } while (false);
        }
    };

    /**
     * Binds the audio and cache services and registers the three receivers, each step guarded so
     * that a repeated start without a stop does not duplicate them; the UI is then filled from
     * whatever state is already known.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Player type is re-read each start so a preference change between visits is picked up.
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;

            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent svc = new Intent("com.dorvezo.everglow.adios.audio.action.START", null, this,
                    AudioService.class);
            svc.putExtra("com.dorvezo.everglow.adios.extra.PLAYER_TYPE", 0);
            bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The five audio-service actions registered here are the ones AudioServiceReceiver
            // switches on; adding a case there needs the action added here too.
            IntentFilter filter = new IntentFilter(
                    "com.dorvezo.everglow.adios.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvezo.everglow.adios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvezo.everglow.adios.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvezo.everglow.adios.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvezo.everglow.adios.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (ringtoneReceiver == null) {
            // The ringtone receiver listens for the set and error results of SetRingtoneService.
            IntentFilter filter = new IntentFilter(
                    "com.dorvezo.everglow.adios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvezo.everglow.adios.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null) {
            // The five manager actions handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.dorvezo.everglow.adios.Audio574656.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvezo.everglow.adios.Audio574656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvezo.everglow.adios.Audio574656.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvezo.everglow.adios.Audio574656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvezo.everglow.adios.Audio574656.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        filter);
            }
        }

        // Update the UI from the data we have so far
        // (which may or may not be anything).
        updatePlaybackUi();
    }

    /**
     * Tears down in a fixed order: save the list, cancel the cache task, unbind the cache service,
     * unbind the audio service, unregister receivers, then drop cached views and stop the refresh
     * progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable && !Audio574656_PlaylistManager.isSavingOrExpanding(this)) {
            // The save runs only for expandable lists and only while the manager is neither saving
            // nor expanding, so a save cannot overlap one of its own operations.
            savePlaylist();
        }

        // Cache Check
        if (cacheTask != null) {
            // Cancelled with interruption before the cache service is unbound, since the task
            // calls that service.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbind audio service if bound, or while its bind is pending
        if (serviceBound || bindPending) {
            // unbindService is called when the bind is still pending as well, since bindService
            // was already issued for it.
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Receivers are unregistered and nulled so the next onStart creates and registers new
        // ones.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views forces fresh lookups on the next start and makes the progress
        // runnable stop at its seek-bar check.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Rebuilds the control area from the service: with no service, or a service on another list,
     * everything is reset and disabled; otherwise the seek bar gets the duration as its maximum,
     * the current position and a user-seek listener. The seek bar is looked up again on each call.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Covers both the unbound case and a service playing another screen's list; in both
            // the bar is disabled and the title shows the placeholder.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                // Stop time blink
                stopTimeBlink();

                // Redraw the view.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn so none of them keeps a playing indicator.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when the view has not been found
                    // yet or the placeholder or nothing is shown, so an error or a title already
                    // shown is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position;
                    position = audioService.getPosition();
                    // -1 means the service has no position yet; it shows as zero progress and
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration;
                    duration = audioService.getDuration();
                    // The same -1 rule holds for duration, showing 0:00 as the total.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second updater; while paused it is not started, which
                        // freezes the bar.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // With no track loaded, only the progress resets; time texts and title keep
                    // their values.
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar s, int progress,
                                                  boolean fromUser) {
                        // Only user drags count. The service is told to seek only while it plays
                        // this list, but the time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar s) {
                    }
                });

                // Buttons follow the service's actual playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when play is true and the service
     * holds this list; for example, a Playing broadcast while the service holds another list still
     * shows play.
     */
    private void updatePlayPauseButtons(boolean play) {
        // Do we have a playlist and are we playing it?
        boolean isPlayingThisPlaylist = play && isCurrentPlaylistPlaying();

        // Update the play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A missing telephony manager counts as having a radio; only PHONE_TYPE_NONE makes this false,
     * which hides and blocks the ringtone option.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads the row index from this activity's private preferences, defaulting to 0, and scrolls
     * there.
     */
    private void restoreListPosition() {
        do {
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs == null) {
                break;
            }

            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        } while (false);
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible. When a playlist exists,
     * the player state name and current index are also stored; commit writes synchronously.
     */
    private void saveListPosition() {
        do {
            if (layoutManager == null) {
                break;
            }

            int listIndex = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs == null) {
                break;
            }

            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null) {
                break;
            }

            editor.putInt("listIndex", listIndex);

            if (playlist != null) {
                editor.putString("playerState",
                        playlist.playerState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }

            editor.commit();

        } while (false);
    }

    /**
     * If the menu item is not ready the request is remembered and onCreateOptionsMenu expands the
     * action view later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem == null) {
            progressPending = true;
        } else {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
    }

    /**
     * Clearing progressPending here keeps a stop from being undone by a start that was deferred
     * earlier.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Saving on pause means the scroll position is stored before the activity can be stopped or
     * destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        activityPaused = false;
    }

    /**
     * Supplies audio_main as the layout for the base activity's content-view hook.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls and list, restores saved state, reads autoplay from the intent and then
     * obtains the playlist in one of three ways depending on whether the manager is busy and
     * whether the list is expandable. Volume keys, the ad and the theme colors are set up last.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Activity state
        boolean showingTrackInfo = false;

        Intent intent;

        // Must run before onStart, which registers receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Main layout
        setToolbarTitle(R.string.Audio574656_activity_title);

        // Inflate music controls view stub if not already inflated
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            musicStub.setInflatedId(View.NO_ID);
            if (musicStub.inflate() == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // Play button
        if (playButton == null) {
            // Each control may be missing from the inflated layout, so listeners are set only on
            // views that exist.
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous button
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Next button
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Shuffle button
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Repeat button
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain this view; later code uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Station ID
        if (stationId == -1) {
            // Looked up once; a value other than -1 is kept.
            stationId = AppInfo.getStationId(this);
        }

        // Restore saved state, if any.
        if (state != null) {
            // A restored pending info item means the info fetch was interrupted, so it counts as
            // showing track info; that affects the playlist max age below.
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            trackInfoShowing = showingTrackInfo;

            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = state.getString("LastBad7Html");

            pendingTrackItem = state.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            // Restoring the title here means the placeholder logic in updatePlaybackUi sees the
            // previous real title.
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // The refresh flags and the expandable flag come from the bundle, so the menu looks
            // the same after recreation.
            progressPending = state.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (intent != null) {
            // Track to autoplay?
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        do {
            // Three cases follow. While the manager is neither loading nor expanding, an expandable
            // track list is loaded through the manager, and a non-expandable one is built right
            // away from the resource arrays. While it is busy, only the flags are restored.
            if (!Audio574656_PlaylistManager.isLoadingOrExpanding(this)) {
                // Expandability is decided from the track type and file resource arrays; an
                // expandable list triggers a load request, whose reply arrives through
                // PlaylistManagerReceiver.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio574656_track_types,
                        R.array.Audio574656_track_files);
                if (playlistExpandable) {
                    refreshNeeded = true;
                    // A day is the maximum age passed to the
                    // manager. 0 is passed instead while a track info dialog is being shown or
                    // restored.
                    loadPlaylist(!trackInfoShowing && !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
                } else {
                    // Using pre-installed assets.
                    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
                            this);

                    // Same name as expandPlaylist gives the list it builds.
                    builder.name = "Audio574656/playlist_0";
                    Playlist.PlaylistExpander trackBuilder = builder.fromResources(this,
                            R.array.Audio574656_track_files,
                            R.array.Audio574656_track_titles,
                            R.array.Audio574656_track_descriptions,
                            R.array.Audio574656_track_types);

                    // The list built here from the resource arrays takes its modes from
                    // preferences and records this activity's class name as owner.
                    trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                    trackBuilder.shuffleMode = getShuffleMode();
                    trackBuilder.repeatMode = getRepeatMode();
                    trackBuilder.ownerClassName = getClass().getName();

                    // The adapter is created right away, so this list is visible before any
                    // service connects.
                    playlist = trackBuilder.build();
                    refreshListAdapter();
                }
                break;
            }

            // Only on a fresh create; with saved state the flags were restored from the bundle
            // above.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio574656_track_types,
                        R.array.Audio574656_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Restarts the refresh indicator for an expansion still running from before
            // recreation.
            if (Audio574656_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } while (false);

        // Control the music volume control.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach Ad View
        AdHelper.attachAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            // Rotation of the default display when the activity was created.
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info view and dialog 3 is the progress shown while info loads;
     * onPrepareDialog fills 2 and starts the load for 3.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                // Both the OK button and cancel clear the flag, so a closed dialog
                                // is not reopened after recreation.
                                trackInfoShowing = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                trackInfoShowing = false;
                            }
                        }).create();
                break;

            case 3:
                // Indeterminate, since the info tasks report no progress.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the task, forgets the pending item
                        // and removes the dialog, but only while a task exists.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared helper with a fixed theme key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    /**
     * Parks the request, then asks the user to open the system write-settings screen for this app
     * with request code 50; onActivityResult resumes the request when that screen returns and
     * writing is allowed.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI points the settings screen at this application.
                                intent.setData(Uri
                                        .parse("package:com.dorvezo.everglow.adios"));
                                startActivityForResult(intent, 50);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // A negative answer or any other button drops the parked request.
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Three paths: storage permission missing with a rationale shows the app's dialog first;
     * missing without a rationale asks the system directly; already granted applies the sound at
     * once. The first two end in onRequestPermissionsResult with the same request code.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display UI and wait for user interaction.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Uses the parked request code, which equals requestCode
                                        // since both are stored above.
                                        ActivityCompat.requestPermissions(Audio574656.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // Request the permission. Results are reported via
                //  onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already available, set the sound.
            switch (requestCode) {
                // Codes 1, 2 and 3 map to ringtone, notification and alarm; the same mapping is
                // used in onRequestPermissionsResult and in the context-menu group ids.
                case 1:
                    setRingtoneFromList(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromList(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromList(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The request was handled synchronously, so nothing stays parked.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener).create().show();
    }

    private static boolean isExternalStorageMounted() {
        // True only for the fully mounted state, so read-only or absent storage blocks setting a
        // sound.
        return (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState()));
    }

    /**
     * Looks the view up lazily; if the layout has no such view the text is silently dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Rewinds the bar and time text but leaves the maximum and total time as they were.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startTimeBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * The blink is stopped only when the time view is known, and the view is then forced visible
     * so a blink cannot leave it hidden.
     */
    private void stopTimeBlink() {
        // Stop the blink timer and leave the text visible
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setTrackTitleText(String text) {
        // statusText is updated first, so the placeholder checks see the new text even when the
        // title view is not yet found.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private boolean isNewHtml(String html) {
        // A null url never counts as new; any other value is new unless it equals lastBadHtml.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean cacheFileExists(String fileName) {
        // True only for a bound cache service, a non-empty name and an existing file at the path
        // the service resolves; for example, a null name or an unbound service gives false without
        // touching the disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Puts an empty list carrying only name, modes and owner into the manager's static slot, then
     * asks the manager to expand it from the four resource arrays and save it to PLAYLIST_FILE.
     * The reply is PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, and both stop the progress
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.dorvezo.everglow.adios.Audio574656.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio574656_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.name = "Audio574656/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio574656_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio574656_track_files);
        intent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio574656_track_titles);
        intent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio574656_track_descriptions);
        intent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio574656_track_types);

        intent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Asks the manager to load PLAYLIST_FILE with the given maximum age; the answer comes back as
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.dorvezo.everglow.adios.Audio574656.PlaylistManager.action.LOAD", null, this,
                Audio574656_PlaylistManager.class);
        intent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        intent.putExtra(
                "com.dorvezo.everglow.adios.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.dorvezo.everglow.adios.Audio574656.PlaylistManager.action.SAVE", null, this,
                Audio574656_PlaylistManager.class);
        intent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        // The manager saves whatever list sits in its static slot, so this list is put there
        // before the service starts.
        Audio574656_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the
    // service's current track and state where the lists match.
    private void syncServicePlaylist(Playlist newList) {
        // Reconciles the service's list with a new one: when both describe the same playlist but
        // differ in content, the new list's current index is moved to the service's current track,
        // matched by item and then by url; the player state is copied over and the service
        // switches to the new list. A different playlist in the service is left alone.
        if (audioService == null || newList == null) {
            return;
        }

        Playlist currentList = audioService.getPlaylist();
        if (currentList != null) {
            Playlist.validate();

            // Is the new list identical to the old list?
            if (!currentList.isIdenticalTo(playlist)) {
                // Not compatible at all, leave the service alone.
                if (!currentList.isSamePlaylist(newList)) {
                    // Returning here skips setPlaylist, so the service keeps playing its own list.
                    return;
                }

                // Find the current track in the new list.
                int currentIndex = currentList.getCurrentIndex();
                // The old index is trusted only if the service's current item really sits there;
                // otherwise the track is searched in the new list, first as an item and then by
                // url, giving -1 when neither matches.
                if (currentIndex == -1 || !AudioItem.areSame(currentList.getItem(currentIndex),
                        audioService.getCurrentItem())) {
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        currentIndex = newList.indexOf(currentTrack);
                        if (currentIndex == -1) {
                            currentIndex = newList.indexOf(currentTrack.url);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }

                // Set track position in new list
                if (newList.isValidIndex(currentIndex)) {
                    // An index that is invalid in the new list, such as -1, leaves the new list's
                    // own current index unchanged.
                    newList.setCurrentIndex(currentIndex);
                }
            }

            // Set new list playback state to match current state
            newList.playerState = audioService.getState();
        }

        // Reached with a null service list too, so a service without a list simply takes the new
        // one.
        audioService.setPlaylist(newList);
        audioService.startPosition = 0;
    }

    /**
     * Creates the adapter on first use, with this activity as both listeners, or swaps the
     * playlist into the existing one; then restores the scroll position and starts any autoplay
     * request.
     */
    private void refreshListAdapter() {
        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this, this, this, playlist,
                                R.layout.audio_list_row_audio574656));
            } else {
                // Redraw the view.
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore previous list position in case the
            // list was rebuilt.
            restoreListPosition();

            // Play the list if we're supposed to.
            do {
                if (playlist == null) {
                    break;
                }

                if (audioService == null) {
                    break;
                }

                // An autoplay track starts only if the service is stopped, or paused on another
                // list. For example, with track 2 requested and the service paused on this same
                // list, nothing plays, yet the request is still cleared.
                if (autoPlayTrack >= 0) {
                    boolean directPlay = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused()
                            && !directPlay)) {
                        playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else {
                    // Without an explicit track, playback from index zero happens only when
                    // autoPlayPending was set.
                    if (!autoPlayPending) {
                        break;
                    }

                    boolean directPlay = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused()
                            && !directPlay)) {
                        playTrackAt(0);
                    }
                }

                // Both requests are spent after the attempt.
                autoPlayPending = false;
            } while (false);
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // A fixed file name shared by every instance of this activity, so modes persist across
        // launches.
        return getSharedPreferences("com.dorvezo.everglow.adios.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        // The stored name defaults to OFF when absent, so the result is null only if no
        // preferences object is returned; valueOf throws on a stored name that is not a RepeatMode
        // constant.
        Playlist.RepeatMode mode = null;
        do {
            SharedPreferences prefs = getPlayerPreferences();
            if (prefs == null) {
                break;
            }

            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        } while (false);

        return mode;
    }

    /**
     * Saved preference first, then the playlist, then the service, then OFF; since the saved value
     * is non-null whenever preferences exist, the fallbacks are reached only when the preferences
     * object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            do {
                if (playlist != null) {
                    mode = playlist.repeatMode;
                    break;
                }

                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                    break;
                }

                mode = Playlist.RepeatMode.OFF;
            } while (false);
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        // Same scheme as the repeat mode, under its own key with SEQUENTIAL as the default.
        Playlist.ShuffleMode mode = null;
        do {
            SharedPreferences prefs = getPlayerPreferences();
            if (prefs == null) {
                break;
            }

            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } while (false);

        return mode;
    }

    /**
     * Same fallback order as getRepeatMode: preferences, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            do {
                if (playlist != null) {
                    mode = playlist.shuffleMode;
                    break;
                }

                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                    break;
                }

                mode = Playlist.ShuffleMode.SEQUENTIAL;
            } while (false);
        }
        return mode;
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * SHUFFLE only changes the tint to the active color; SEQUENTIAL and any other value also reset
     * the drawable before applying the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicator.setColorFilter(
                            activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local list, reshuffling it for SHUFFLE, then to the service's list,
     * persists the mode and shows the optional message. An empty or null message shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playerPlaylist = null;
        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        }

        // The service's list gets the mode even when it is a different playlist from this one.
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no local list or
                // hasSameOrder reports a different order.
                if (playlist == null ? true : !playerPlaylist.hasSameOrder(playlist)) {
                    playerPlaylist.shuffle();
                }
            }
        }

        // The icon follows the requested mode rather than re-reading preferences.
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // If shuffle mode announcement is required, show a status message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the drawable and tint per mode: repeat-one drawable for ONE_TRACK, plain repeat
     * drawable otherwise, active tint for ONE_TRACK and ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(
                            activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The later setColorFilter call replaces this one, so ALL_TRACKS ends up in
                    // the active color.
                    indicator.setColorFilter(ThemeAttributes.resolveColor(this,
                            R.attr.colorPrimary));
                    indicator.setColorFilter(
                            activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told directly, unlike shuffle, and the local list gets the mode too; the
     * choice is persisted so getRepeatMode returns it from preferences next time.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // If repeat mode announcement is required, show a status message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For expandable lists the manager's stored status decides the refresh on return: EXPANDED
     * rebuilds from resources and SAVED reloads with a one-day maximum age. Other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio574656_PlaylistManager.readStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog's fields and scroll position, the pending info item, the refresh
     * and expandable flags and the title text, so onCreate can restore the same screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is written.
        if (trackInfoShowing && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio574656_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Dialog 2 is filled from the track-info fields each time it is shown; dialog 3 starts the
     * load for pendingTrackItem with a task chosen by item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        switch (id) {
            case 2:
                if (trackInfoShowing && trackInfoView != null) {
                    TextView text;
                    View heading;
                    View line;

                    text = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or missing title shows the no-title string instead.
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    heading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream-server text and description each show heading,
                    // divider and text only when the field is non-empty, and hide all three
                    // otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView
                            .findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView
                            .findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    line = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView
                            .findViewById(R.id.description_heading);
                    line = trackInfoView
                            .findViewById(R.id.description_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the text is laid out;
                            // scrolling at once would not reach the restored offset.
                            final ScrollView scroller = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    return;
                }
                break;

            case 3:
                final AudioItem pendingItem = pendingTrackItem;
                do {
                    // With no pending item the progress dialog has nothing to wait for, so it is
                    // removed through the handler after this callback returns.
                    if (pendingItem == null) {
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        break;
                    }

                    // Live streams fetch server metadata unless the url equals lastBadHtml, in
                    // which case the dialog opens at once with an empty result.
                    if (pendingItem.type.isLiveStream()) {
                        if (!isNewHtml(pendingItem.url)) {
                            showTrackInfo(pendingItem, LoadResult.empty());
                            break;
                        }

                        pendingTrackItem = pendingItem;
                        LoadListener callback = new LoadListener() {
                            @Override
                            public void onLoaded(LoadResult result) {
                                showTrackInfo(pendingItem, result);
                            }

                            @Override
                            public void onLoadFailed(String html, int statusCode) {
                                // Only -3 and -1 keep the stream whose status page was bad.
                                if (statusCode == -3 || statusCode == -1) {
                                    lastBadHtml = html;
                                }
                            }
                        };

                        MetadataLoadTask task = new MetadataLoadTask(callback);
                        // Stored so the progress dialog's cancel and onDestroy can cancel it.
                        infoTask = task;
                        task.execute(pendingItem.url);
                        break;
                    }

                    pendingTrackItem = pendingItem;

                    // Asset and file items share one callback, which passes the found artist,
                    // album and year to showTrackInfo.
                    DetailsListener callback = new DetailsListener() {
                        @Override
                        public void onDetailsLoaded(TrackDetails details) {
                            showTrackInfo(pendingItem, LoadResult.empty(), details);
                        }
                    };

                    if (pendingItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;

                        try {
                            String fullPath = pendingItem.url;
                            // A restored dialog can come before the playlist is loaded again. Asset
                            // paths are relative to the playlist's folder when it is set; for
                            // example, folder "music" and url "a.mp3" open "music/a.mp3".
                            String directory = playlist != null ? playlist.folder : null;
                            if (directory != null && !"".equals(directory)) {
                                fullPath = directory + "/" + fullPath;
                            }
                            task.execute(getAssets().openFd(fullPath));
                        } catch (IOException e) {
                            e.printStackTrace();

                            // A failed open clears the task and pending item, then, through the
                            // handler, closes the progress dialog and shows the url in a toast.
                            infoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showToast(pendingItem.url);
                                    }
                                });
                            }
                        }

                        break;
                    }

                    // Items that are neither live streams nor assets are read as files by url.
                    FileInfoTask task = new FileInfoTask(callback);
                    infoTask = task;
                    task.execute(pendingItem.url);
                } while (false);

                break;

            default:
                break;
        }
    }

    /**
     * Fills the dialog fields from the item and, when the result is non-null and not the empty
     * result, from the stream server. Artist, album and year are cleared here and only
     * showTrackInfo refills them from file details.
     */
    private void fillTrackInfo(AudioItem audioItem, LoadResult loadResult) {
        String shoutcastText;
        // Did the stream server respond with useful metadata?
        if (loadResult != null && loadResult != LoadResult.empty()) {
            String newline = System.getProperty("line.separator");
            // For example, title "Song A" with stream title "News" gives "Song A", two line
            // separators, then "News"; an empty stream title leaves just "Song A".
            trackInfoTitle = loadResult.getStreamTitle().length() > 0
                    ? audioItem.title + newline + newline
                        + loadResult.getStreamTitle()
                    : audioItem.title;
            // A non-zero status selects the online text; listener counts and bitrate each get
            // their own line, with no separator after the last.
            shoutcastText = new StringBuilder()
                    .append(getString(loadResult.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            loadResult.currentListeners,
                            loadResult.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            loadResult.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            loadResult.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            loadResult.bitrate)).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private void showTrackInfo(final AudioItem audioItem, final LoadResult loadResult) {
        showTrackInfo(audioItem, loadResult, null);
    }

    /**
     * The task and pending item are cleared at once, while the dialog work is posted to the
     * handler, so it runs on the handler's thread whichever thread calls this.
     */
    private void showTrackInfo(final AudioItem audioItem, final LoadResult loadResult,
                               final TrackDetails details) {
        // Forget the info task and the pending track, since we're
        // done with them one way or another.
        infoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, loadResult);
                    if (details != null) {
                        trackInfoArtist = details.artist;
                        trackInfoAlbum = details.album;
                        trackInfoYear = details.year;
                    }
                    // Fresh info starts scrolled to the top; only a restored dialog keeps its old
                    // offset.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;

                    showDialog(2);
                    isNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Cancels any info task, forgets the pending item and drops the service reference before the
     * base class finishes.
     */
    @Override
    public void onDestroy() {
        // If there's a pending async info task, cancel it.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackItem = null;

        // Forget the audio service.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Share is forced into the action bar with its icon when enabled, and removed otherwise. The
     * refresh item is kept only when refreshNeeded, and a refresh start requested before the menu
     * existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show share item in the action bar if it's enabled...
        if (showShareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Set the share icon
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show refresh item in the action bar if there's a playlist to
        // refresh.
        if (!refreshNeeded) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Set up initial state of action buttons.
            if (progressPending) {
                startRefreshProgress();
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry matching the current shuffle and repeat modes, using the same
     * fallback order as the getters.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        // set menu checkboxes
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Anything other than SEQUENTIAL checks the shuffle-on entry.
                item = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * consumed starts true; cases that set it false also fall through to the base class, which is
     * how the shuffle and repeat entries reach it after being applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                do {
                    // Without a loaded track in the service, the text comes from this list's
                    // current item, and stays empty when there is none.
                    if (audioService == null || !audioService.hasTrack()) {
                        if (playlist != null
                                && playlist.getCurrentIndex() != -1) {
                            text = buildNowPlayingText(playlist
                                    .getCurrentItem());
                        }
                        break;
                    }

                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        // The listening_to text is used only for a real title, then a shareable
                        // url is appended after a space, giving title followed by url.
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem link = audioService
                            .getCurrentItem();
                    if (link != null && link.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + link.url;
                    }
                } while (false);

                // When nothing could be built, the station name from stationId fills the share
                // text.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppInfo.getStationName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
            }
            break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.repeat_mode_all:
                // Repeat entries need a playlist; without one the selection passes to the base
                // class unhandled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.refresh:
                // The row position is saved first, since the expanded list is rebuilt and
                // restoreListPosition scrolls back to it.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    // The service supplies its own stop action, and the intent targets the
                    // service's class.
                    Intent svc = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(svc);
                }
                break;

            default:
                consumed = false;
                break;
        }

        return consumed ? consumed : super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Attach the ad view
        AdHelper
                .attachAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid item, not a live stream, and a phone
     * radio for the ringtone type; the first failure shows a toast and stops. Only then does
     * SetRingtoneService get the item, folder and type.
     */
    private void setRingtoneFromList(int position, int ringtoneType) {
        do {
            if (!isExternalStorageMounted()) {
                Toast.makeText(
                        this,
                        getString(
                                R.string.unable_to_set_no_external_storage,
                                getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                break;
            }

            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                break;
            }

            AudioItem audioItem = playlist.isValidIndex(position)
                    ? playlist.getItem(position) : null;
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                break;
            }

            if (audioItem.type.isLiveStream()) {
                Toast.makeText(
                        this,
                        getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                break;
            }

            // A device without a phone radio can still set notification and alarm sounds; only the
            // ringtone type is refused.
            if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(
                        this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                break;
            }

            Intent svc = new Intent(this,
                    SetRingtoneService.class);
            svc.putExtra("com.dorvezo.everglow.adios.SetRingtoneService.AUDIO_ITEM", audioItem);
            svc.putExtra("com.dorvezo.everglow.adios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            svc.putExtra("com.dorvezo.everglow.adios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(svc);
        } while (false);
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }

        return getString(resId);
    }

    private void showToast(String message) {
        // save toast and show it
        if (message != null && message.length() > 0) {
            // One toast instance is created once and reused with new text for each message; null
            // or empty messages show nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Ignore it if we don't have a valid position.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local current index, gives the service this list with autoplay off, and sends the
     * play action with the track index. If the service is not yet bound, it is bound with the same
     * intent and onServiceConnected refreshes the UI; otherwise the UI refreshes at once.
     */
    private void playTrackAt(int position) {
        // Update play position within list
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        // The item comes from the adapter at the same position; without an adapter nothing is sent
        // to the service.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        do {
            if (audioItem == null) {
                break;
            }

            if (audioService == null) {
                break;
            }

            // Switch to current playlist in audio player.
            // The audio player has its own copy of the playlist,
            // so we need to update that copy.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent svc = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            svc.putExtra("com.dorvezo.everglow.adios.extra.TRACK_INDEX", position);
            startService(svc);

            // Force the track title view to be looked up again.
            trackTitleView = null;

            // Update the UI.
            if (!serviceBound) {
                bindPending = true;
                // The play intent doubles as the bind intent, and bindPending keeps onStart from
                // binding a second time.
                bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }

        } while (false);
    }

    /**
     * Routes the transport and mode buttons; play, pause and stop need the service, while previous
     * and next fall back to moving the local index when the service is not on this list.
     */
    @Override
    public void onClick(View view) {
        do {
            if (view == null) {
                break;
            }

            int id = view.getId();
            if (id == R.id.play) {
                do {
                    if (audioService == null) {
                        break;
                    }

                    // Switch to current playlist in audio player
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent svc = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Plays the list's current index, or 0 when there is no playlist.
                    int trackNumber = playlist != null ? playlist.getCurrentIndex() : 0;
                    svc.putExtra("com.dorvezo.everglow.adios.extra.TRACK_INDEX", trackNumber);
                    svc.putExtra("com.dorvezo.everglow.adios.extra.PLAYER_TYPE", 0);
                    startService(svc);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                } while (false);
            } else if (id == R.id.pause) {
                do {
                    if (audioService == null) {
                        break;
                    }

                    Intent svc = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(svc);
                } while (false);
            } else if (id == R.id.stop) {
                do {
                    if (audioService == null) {
                        break;
                    }

                    Intent svc = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(svc);
                } while (false);
            } else if (id == R.id.prev) {
                do {
                    // When the service plays this list it handles previous itself; otherwise only
                    // the local index moves and the rows redraw, without starting playback.
                    if (isCurrentPlaylistPlaying()) {
                        Intent svc = new Intent(
                                audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        startService(svc);
                        break;
                    }

                    if (playlist != null) {
                        playlist.previous();

                        // Redraw the view.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } while (false);
            } else if (id == R.id.next) {
                do {
                    if (isCurrentPlaylistPlaying()) {
                        Intent svc = new Intent(
                                audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(svc);
                        break;
                    }

                    if (playlist != null) {
                        // The MANUAL reason marks this as a user step rather than an automatic
                        // advance.
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        // Redraw the view.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } while (false);
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                String message;
                // Toggles between SEQUENTIAL and SHUFFLE and passes a message, so the change is
                // announced in a toast.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(mode, message);
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step announced.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }

        } while (false);
    }

    private static String getAnalyticsEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row position and its
     * group id selects the action in onContextItemSelected: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, followed by the adapter's cache entries.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        do {
            if (playlist == null) {
                break;
            }

            if (!playlist.isValidIndex(position)) {
                break;
            }

            // Menu group IDs: 6 track info, 1 ringtone, 2 notification
            // sound, 3 alarm sound, 4 share.
            AudioItem audioItem = playlist.getItem(position);
            // A null item still gets a menu header, but no track-info entry.
            if (audioItem == null) {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            } else {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }

            // The ringtone entry needs both the option and a phone radio as reported by
            // hasPhoneRadio.
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            PlaylistAdapter.addCacheEntries(menu, position, playlist, audioService, cacheService);

        } while (false);
    }

    /**
     * Builds share text from an item. A title is followed by album, artist and year in brackets
     * when any exist, then by a shareable url after a space. For example, title "Song", album
     * "LP", year "1999" gives "Song (LP, 1999)" inside listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String title = "";
        do {
            if (audioItem == null) {
                break;
            }

            String trackTitle = audioItem.title;
            // With no title the url alone is used, without the shareable check; with neither, the
            // result is empty.
            if (trackTitle == null
                    || trackTitle.length() <= 0) {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    title = audioItem.url;
                }
                break;
            }

            title = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasAlbum || hasArtist || hasYear) {
                title += " (";
                if (hasAlbum) {
                    title += album;
                    if (hasArtist) {
                        title += ", " + artist;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasArtist) {
                    title += artist;
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasYear) {
                    title += year;
                }
                title += ")";
            }

            if (audioItem.hasShareableUrl()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += audioItem.url;
            }
        } while (false);

        // Empty text is returned as is so callers can substitute the station name.
        return title.length() > 0 ? getString(R.string.listening_to, title) : title;
    }

    /**
     * The menu item id carries the row position and the group id the action; -1 and unknown groups
     * go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Track info
            case 6:
                // Parks the item and shows the progress dialog, whose onPrepareDialog starts the
                // info load.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Ringtone
            case 1:
                // System settings write access is checked first; when it is missing the user is
                // sent to the settings screen and the storage check happens on return.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            // Notification sound
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            // Alarm sound
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Share
            case 4:
                // Builds the same text as buildNowPlayingText, falling back to the station name,
                // and sends it as plain text; failures show a toast instead.
                if (shareEnabled) {
                    Intent shareIntent = null;

                    do {
                        if (playlist == null) {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }

                        AudioItem audioItem = playlist
                                .getItem(position);
                        if (audioItem == null) {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }

                        String text = buildNowPlayingText(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                    AppInfo.getStationName(this,
                                            stationId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } while (false);

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download to the cache, then play
            case 11:
                // Download then play: a PLAY intent for this row, with playlist id, manager
                // prefix, optional title and a pending load intent for PLAYLIST_FILE, is wrapped
                // in a PendingIntent that is handed to the cache download for use when it
                // completes.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent distinct, since equal
                        // intents with the same code would otherwise be matched to an existing
                        // PendingIntent.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // Intent to start playback once the download is done.
                        Intent playTrackIntent = new Intent(
                                "com.dorvezo.everglow.adios.audio.action.PLAY",
                                null, this,
                                AudioService.class);
                        playTrackIntent.putExtra(
                                "com.dorvezo.everglow.adios.extra.TRACK_INDEX",
                                position);
                        playTrackIntent.putExtra(
                                "com.dorvezo.everglow.adios.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null) {
                            playTrackIntent.putExtra(
                                    "com.dorvezo.everglow.adios.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playTrackIntent.putExtra(
                                "com.dorvezo.everglow.adios.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio574656_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playTrackIntent.putExtra(
                                    "com.dorvezo.everglow.adios.extra.TITLE",
                                    title);
                        }

                        Intent playlistLoadIntent = Audio574656_PlaylistManager
                                .createLoadIntent(this, PLAYLIST_FILE);
                        playTrackIntent.putExtra(
                                "com.dorvezo.everglow.adios.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.nextId(),
                                        playlistLoadIntent, 0));

                        PendingIntent completedIntent = PendingIntent
                                .getService(this, requestCode,
                                        playTrackIntent, 0);
                        if (completedIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent carries the url, autoplay flag and
                            // completion intent to the service.
                            if (cacheService != null) {
                                // Use the cache service directly.
                                cacheService.download(
                                        audioItem.url,
                                        false,
                                        true,
                                        completedIntent);
                            } else {
                                // No cache service, send it a request.
                                Intent cacheIntent = new Intent(
                                        "com.dorvezo.everglow.adios.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.dorvezo.everglow.adios.extra.FROM_URI",
                                        audioItem.url);
                                cacheIntent.putExtra(
                                        "com.dorvezo.everglow.adios.extra.AUTOPLAY", true);
                                cacheIntent.putExtra(
                                        "com.dorvezo.everglow.adios.extra.AUTOPLAY_INTENT",
                                        completedIntent);
                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download to the cache
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {
                        // Plain download: a DOWNLOAD intent with autoplay false when the cache
                        // service is not bound, or downloadFile when it is.
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.dorvezo.everglow.adios.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.dorvezo.everglow.adios.extra.FROM_URI",
                                    audioItem.url);
                            cacheIntent.putExtra(
                                    "com.dorvezo.everglow.adios.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.downloadFile(audioItem.url);
                        }
                    }
                }
                break;

            // Cancel the download
            case 13:
                // Cancelling needs the bound cache service; without it the request is dropped.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            // Play
            case 14:
            // Both play groups play the row in the same way.
            case 15:
                playTrackAt(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause
            case 16:
                // Pause and stop act only when the service plays this list and the row is its
                // current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;

            // Stop
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;

            // Rewind to the start
            case 18:
                // Rewind: the current track seeks to zero and its saved cache progress is reset;
                // for other rows only the saved progress is reset, which needs the cache service.
                // Rows are redrawn when either happened.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete the cached file
            case 19:
                // Deletes the cached copy, directly or through a DELETE intent when the cache
                // service is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.dorvezo.everglow.adios.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.dorvezo.everglow.adios.extra.FROM_URI",
                                    audioItem.url);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteCache(audioItem.url);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // We've processed this menu item.
        return true;
    }

    /**
     * Applies the parked position with the type matching the request code when the first result is
     * a grant; an empty result array means the request was cancelled. The parked request is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromList(pendingPosition,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromList(pendingPosition,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromList(pendingPosition,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }

        // We've handled the request.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    private boolean canWriteSettings() {
        // Before Android M no special grant is needed, so the check passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    /**
     * -1 means no vibrant color, leaving the controls' background unchanged; the fallback color is
     * applied to the icons in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int fallbackColor) {
        // If we have a good vibrant color, use it instead.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Update color-dependent theme colors.
        applyThemeColors(fallbackColor);
    }

    /**
     * Derives activeColor from the given color, or from the toolbar theme's primary text color
     * when it is -1, and inactiveColor from the theme's secondary text color. It then tints the
     * buttons and texts: mode indicators get the inactive color, everything else the active one.
     */
    private void applyThemeColors(int fallbackColor) {
        // Without a color, take it from the toolbar theme.
        if (fallbackColor == -1) {
            int id = ThemeAttributes.resolveResourceId(this,
                    R.attr.toolbar_theme);
            // A theme without toolbar_theme leaves activeColor as it was.
            if (id != 0) {
                fallbackColor = ThemeAttributes.getPrimaryTextColor(
                        ThemeAttributes.createThemedContext(this, id));
                activeColor = fallbackColor;
            }
        } else {
            activeColor = fallbackColor;
        }

        inactiveColor = activeColor;
        int id = ThemeAttributes.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (id != 0) {
            inactiveColor = ThemeAttributes.getSecondaryTextColor(
                    ThemeAttributes.createThemedContext(this, id), activeColor);
        }

        // Play button
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Title text (uses activeColor)
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        // Current time text (uses activeColor)
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(activeColor);
        }

        // Prev button (uses activeColor)
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Next button (uses activeColor)
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle indicator (uses inactiveColor)
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat indicator (uses inactiveColor)
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time text (uses activeColor)
        timeText = (TextView) findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(activeColor);
        }
    }

    /**
     * Request 50 is the return from the write-settings screen: if writing is now allowed the
     * parked ringtone request resumes, otherwise it is dropped. Every result then goes to the base
     * class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent resultIntent) {
        // Process request code
        switch (requestCode) {
            case 50: {
                // Return from the system "modify system settings" screen

                do {
                    // Can we write system settings?
                    if (canWriteSettings()) {
                        // Yes, process any waiting change ringtone request
                        if (pendingRequestCode == -1
                                || pendingPosition == -1) {
                            break;
                        }

                        requestRingtonePermission(
                                pendingRequestCode,
                                pendingPosition);
                    } else {
                        // No, drop the waiting request.
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                } while (false);

                break;
            }
        }

        // Do the default
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }
}
