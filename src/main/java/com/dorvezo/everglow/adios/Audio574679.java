/*
 * Runs a screen that lists an audio playlist and drives playback through a bound AudioService,
 * while AudioCacheService tracks downloads and cached files for each track. onCreate either builds
 * the playlist straight from resource arrays or, for expandable playlists, asks
 * Audio574679_PlaylistManager to load, expand and save it, and the answer comes back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers three local
 * receivers; onStop unbinds and unregisters them. The connection callbacks and the receiver
 * reconcile the activity's playlist with the one the service holds, so both sides point at the
 * same tracks. Context-menu groups, the play controls and the options menu all end in intents to
 * the player, cache or ringtone service. Shuffle and repeat modes persist in a private preferences
 * file, and track-info dialogs run through showDialog with their text kept in fields that survive
 * recreation.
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
 * Acts as its own click listener for the control buttons and as both the track-click and
 * track-menu listener of PlaylistAdapter; refreshPlaylistList passes this in all three roles when
 * it creates the adapter, so row taps land in onTrackClick and long presses in
 * onCreateTrackContextMenu.
 */
public class Audio574679 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
    PlaylistAdapter.OnTrackMenuListener {

  private static boolean sFirstRun = true;

  /**
   * Static, so one helper instance is shared by every instance of this activity; only
   * isParentReachable uses it.
   */
  private static AndromoActivity.ParentHelper sActivityHelper =
      new AndromoActivity.ParentHelper();

  /**
   * Set only by onToolbarSwatchReady when the swatch reports a dominant color other than -1, and
   * then used as the background of the music controls.
   */
  private int toolbarColor;

  /**
   * Keys in the activity's own preferences file (getPreferences). saveListState writes all three,
   * and restoreListPosition reads back the scroll index, defaulting to 0.
   */
  private static final String LIST_LIST_INDEX_KEY = "listIndex";
  private static final String LIST_LIST_PLAYER_STATE_KEY = "playerState";
  private static final String LIST_CURRENT_TRACK_KEY = "currentTrack";

  /**
   * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
   * onActivityResult matches it to resume the ringtone flow.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Value sent in the PLAYER_TYPE extra of the intents this activity binds to or starts
   * AudioService with.
   */
  private static final int PLAYALBUM = 0;

  /**
   * These codes serve both as runtime-permission request codes and as the values kept in
   * pendingPermissionRequest, where -1 means nothing is pending. onRequestPermissionsResult maps
   * each one to a RingtoneManager type, so they must stay distinct from each other and from -1.
   */
  private static final int REQUEST_RINGTONE_PERMISSION = 1;
  private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
  private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;

  /**
   * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; they are
   * matched only against dialog ids, so sharing the value 2 with a permission code does not clash.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_WAITING_TRACK_INFO = 3;

  /**
   * One day, passed as the maximum-age extra when the saved playlist file is loaded; onCreate
   * passes 0 instead while a track-info dialog is being restored.
   */
  private static final long PLAYLIST_MAX_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;

  /**
   * Name of the private preferences file that holds the shuffle and repeat modes as enum names;
   * loadShuffleMode and loadRepeatMode turn them back with valueOf, so renaming an enum constant
   * makes valueOf throw on values stored earlier.
   */
  private static final String SHARED_PREFERENCES_KEY =
      "com.dorvezo.everglow.adios.AudioActivity";
  private static final String SHARED_PREFERENCES_PLAYLIST_MODE_KEY =
      "PLAYLIST_MODE";
  private static final String SHARED_PREFERENCES_REPEAT_MODE_KEY =
      "REPEAT_MODE";

  /**
   * Bundle keys for the track-info dialog text and the status line; onSaveInstanceState writes
   * them and onCreate reads them back, so a key changed in one place must change in the other.
   */
  private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION_KEY =
      "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
  private static final String STATUS_TEXT_KEY = "StatusText";
  private static final String START_PROGRESS_WHEN_READY_KEY =
      "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
  private static final String PLAYLIST_EXPANDABLE_KEY =
      "PlaylistIsExpandable";

  /**
   * Package-private file name shared by every playlist-manager request here: load, expand with
   * save, save, and the load intent attached to cached playback.
   */
  static final String SAVED_PLAYLIST_FILENAME =
      "Audio574679_playlist.json";
  /**
   * Each time the cache connection is made, the cache service gets CACHE_FILENAME through
   * setCurrentFile and then TEMP_CACHE_FILENAME through prefetch, in that order.
   */
  private static final String CACHE_FILENAME =
      "audio_cache.dat";
  private static final String TEMP_CACHE_FILENAME =
      "Audio574679_cache.dat";

  /**
   * Station index used only to name the station in share texts when no track text is available; -1
   * until onCreate fills it from AppInfo.getStationId.
   */
  int requestedIndex = -1;

  /**
   * Set first thing in onCreate, because onStart and onStop register and unregister all three
   * receivers through it; every broadcast this screen listens to is a local one.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Carry a ringtone request across the asynchronous permission steps: requestRingtonePermission
   * and requestWriteSettingsPermission set them, and the dialog buttons,
   * onRequestPermissionsResult or onActivityResult put them back to -1.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionIndex = -1;

  /**
   * Refreshed from PodcastPreferences at every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  private Playlist playlist;

  /**
   * Created on first use by showToast and then reused with new text, so a quick run of mode
   * changes updates one toast instead of queuing several.
   */
  private Toast toast = null;

  /**
   * Both start as the same translucent white and are overwritten by applyThemeColors; the shuffle
   * and repeat indicators use activeColor when their mode is on and inactiveColor when it is off.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;

  /**
   * serviceBound is true only between onServiceConnected and either onServiceDisconnected or
   * onStop. bindRequested is set as soon as bindService is called, so onStart does not bind twice
   * while the connection is pending, and onStop still unbinds a bind that never connected.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  /**
   * Gate both the context-menu entries added in onCreateTrackContextMenu and the matching handlers
   * in onContextItemSelected.
   */
  private boolean allowRingtone = true;
  private boolean allowNotificationSound = true;
  private boolean allowAlarmSound = true;
  private boolean allowShare = true;
  private boolean showShareAction = true;

  /**
   * Phase of the elapsed-time blink; the blink runnable applies it and then flips it.
   */
  private boolean blinkVisible = false;

  /**
   * Created with the activity, so its posts run on the main thread; the track-info callbacks use
   * it to touch dialogs and views.
   */
  private final Handler mainHandler = new Handler();

  /**
   * Taken from the binder in onServiceConnected and cleared only in onDestroy;
   * onServiceDisconnected leaves it set, so after a disconnect it can still point at the old
   * service while serviceBound is false.
   */
  private AudioService playerService;

  /**
   * Connection for AudioService, bound in onStart and again in playTrackAt after a disconnect.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {
          // The binder must be a ServiceBinder; the reference it yields is still checked for null
          // before the playlist steps below use it.
          playerService =
              (AudioService) ((ServiceBinder) service).serviceReference.get();
          serviceBound = true;

          // Runs before the playlists are reconciled, so at this point the controls reflect
          // whatever playlist the service already holds.
          updatePlaybackControls();

          // When the service is already paused on this same playlist, any running blink of the
          // elapsed time is stopped so the paused position stays steady.
          if (playerService != null && isPlayingCurrentPlaylist()
              && playerService.getState() == AudioService.PlayerState.Paused) {
            if (blinkTimer != null)
              blinkTimer.stop();
          }

          // If the service holds a non-empty playlist that isSamePlaylist reports as this one, the
          // activity drops its own instance and adopts the service's, and hands it to the adapter
          // too, so the activity, the list rows and the player share one object and its current
          // index.
          if (playlist != null && playerService != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null
                && servicePlaylist.size() != 0) {
              if (playlist.isSamePlaylist(servicePlaylist)) {
                playlist = servicePlaylist;
                playerService.startPosition = 0;
                playerService.setAutoPlay(false);
                // Update playlist used by adapter too
                PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                  adapter.setPlaylist(servicePlaylist);
              }
            }
            else {
              // Otherwise the service receives this activity's playlist. Each hand-over resets
              // startPosition to 0 and turns autoplay off.
              playerService.setPlaylist(playlist);
              playerService.startPosition = 0;
              playerService.setAutoPlay(false);
            }

            // A track requested through the AutoPlayTrack intent extra starts here once the
            // service exists; it is cleared so it plays once, and refreshPending is cleared too so
            // index 0 does not start right after it.
            if (autoPlayTrack >= 0) {
              playTrackAt(autoPlayTrack);
              autoPlayTrack = -1;
              refreshPending = false;
            }
            else if (refreshPending) {
              playTrackAt(0);
              refreshPending = false;
            }
          }

          // Load repeat mode and playlist mode
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
          // Only the flag is cleared; playerService keeps the old reference until onDestroy.
          serviceBound = false;
        }
      };

  private AudioStatusInfo.StatusListener serviceConnectionState;
  private boolean cacheBound;
  private AudioCacheService cacheService;

  // Connection to the audio cache service
  private ServiceConnection cacheConnection = new ServiceConnection() {

    // On connect the cache service is pointed at its data files and a CacheSyncTask starts to
    // reconcile the cache state of the playlist items; onStop cancels that task.
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      cacheService =
          (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;

      cacheService.setCurrentFile(CACHE_FILENAME);
      cacheService.prefetch(TEMP_CACHE_FILENAME);

      // The task reaches the activity through this field rather than a constructor argument, so
      // the field must be set before execute.
      syncTask = new CacheSyncTask();
      syncTask.activity = Audio574679.this;
      syncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Disconnecting drops the bound flag and serviceConnectionState, while cacheService keeps
      // its reference.
      cacheBound = false;
      serviceConnectionState = null;
    }

  };

  /**
   * Null while the activity is stopped: onStart creates and registers each one only if it is null,
   * and onStop unregisters and clears it, so a receiver is never registered twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Views are found lazily by the setter helpers; onStop clears trackTitleText and seekBar so they
   * are looked up again after a restart.
   */
  private TextView trackTitleText;
  private SeekBar seekBar;
  private TextView currentTimeText;
  private TextView totalTimeText;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Holds the refresh item only while the options menu keeps it (refreshNeeded); showRefreshAction
   * and hideRefreshAction expand and collapse its action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers that refresh progress should show once the menu item exists; saved in the bundle so
   * the request survives recreation.
   */
  private boolean progressWhenReady;
  /**
   * True for expandable playlists; decides whether onCreateOptionsMenu keeps the refresh item.
   */
  private boolean refreshNeeded;
  /**
   * When true and no autoplay track is waiting, refreshPlaylistList and onServiceConnected start
   * the track at index 0 and clear the flag.
   */
  private boolean refreshPending;
  /**
   * Track index from the AutoPlayTrack intent extra, -1 when none; cleared after the first attempt
   * to play it.
   */
  private int autoPlayTrack = -1;

  /**
   * Found in onCreate; the receivers, service callbacks and playTrackAt call getAdapter on it
   * directly, so onCreate must have run before any of them.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Each tick toggles the elapsed-time text between visible and invisible; startCurrentTimeBlink
   * starts it, and a paused player stops it.
   */
  private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
          // With blinkVisible false, a tick hides the text and flips the flag, and the next tick
          // shows it again, so the text alternates one tick hidden and one tick shown.
          if (currentTimeText != null) {
            currentTimeText.setVisibility(
                blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
          }
        }
  });

  /**
   * Keeps the seek bar and elapsed time in step while playing: each run reads the service position
   * and, if the service still plays, posts itself on the seek bar again one second later, so it
   * stops on its own once playback stops or either reference is gone.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (playerService != null) {
        int pos;
        if (seekBar != null) {
          pos = playerService.getPosition();
          // A position of -1 means the service has none; the elapsed text then shows 0:00.
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(pos);
            setCurrentTimeText("0:00");
          }
          if (playerService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)", and album "B"
   * alone gives "Song (B)". Tracks with a web address add it after a space. Without a title only
   * the URL is used.
   */
  private String describeTrack(AudioItem audioItem) {
    String message = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        // More cases: artist "A" with album "B" and no year give "Song (A, B)", and a year alone
        // gives "Song (1999)"; the parentheses appear only when at least one of the three parts is
        // non-empty.
        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum)
              title += (", " + album);
            if (hasYear)
              title += (", " + year);
          } else {
            if (hasAlbum) {
              title += album;
              if (hasYear)
                title += (", " + year);
            } else {
              if (hasYear)
                title += year;
            }
          }
          title += ")";
        }
        message += title;
        // In the titled branch the URL is added only when hasShareableUrl allows it, while the
        // untitled branch below adds any non-empty URL.
        if (audioItem.hasShareableUrl()) {
          if (message.length() > 0)
            message += " ";
          message += audioItem.url;
        }
      } else {
        String url = audioItem.url;
        if ( url != null && url.length() > 0)
          message += audioItem.url;
      }
    }
    // The text goes through R.string.listening_to; with neither title nor URL it stays empty, so
    // the caller can use the station name.
    if (message.length() > 0)
      message = getString(R.string.listening_to, message);
    return message;
  }

  /**
   * Asks for permission to write to external storage, then sets the item at
   * the given index as ringtone, notification sound, or alarm sound,
   * depending on the value of requestType.
   * 
   * @param requestType One of REQUEST_RINGTONE_PERMISSION,
   * REQUEST_NOTIFICATION_SOUND_PERMISSION, or REQUEST_ALARM_SOUND_PERMISSION
   * @param index Index of the selected playlist item
   */
  private void requestRingtonePermission(int requestType, int index) {
    // Both fields survive until onRequestPermissionsResult or onActivityResult, and every way out
    // resets them to -1.
    pendingPermissionRequest = requestType;
    pendingPermissionIndex = index;
    // Without the storage permission, the request goes out either at once or after a rationale
    // dialog, and the answer arrives in onRequestPermissionsResult under the same code. With the
    // permission already granted the action runs now and the pending fields are reset.
    if (ContextCompat.checkSelfPermission(Audio574679.this,
                          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(Audio574679.this,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show dialog boxes explaining what will save files
        showPermissionDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog,
                                  int whichButton) {
                switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE:
                  // The request code is read from pendingPermissionRequest at click time, so
                  // nothing may reset it while the rationale dialog is open.
                  ActivityCompat.requestPermissions(Audio574679.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
                  break;
                // showPermissionDialog wires this listener to both buttons, so the negative case
                // ends the request here.
                case DialogInterface.BUTTON_NEGATIVE:
                  pendingPermissionRequest = -1;
                  pendingPermissionIndex = -1;
                  break;
                default:
                  pendingPermissionRequest = -1;
                  pendingPermissionIndex = -1;
                }
              }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                  pendingPermissionRequest = -1;
                  pendingPermissionIndex = -1;
                }
            });
      } else {
            ActivityCompat.requestPermissions(Audio574679.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
      }
    } else {
      // Permission is already granted
      switch (requestType) {
        case REQUEST_RINGTONE_PERMISSION:
          setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
        break;
        case REQUEST_NOTIFICATION_SOUND_PERMISSION:
          setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
        break;
        case REQUEST_ALARM_SOUND_PERMISSION:
          setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
        break;
      }
      pendingPermissionRequest = -1;
      pendingPermissionIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load SAVED_PLAYLIST_FILENAME with the given maximum age;
   * the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver answers the
   * latter by expanding the playlist from resources.
   */
  private void startPlaylistLoad(long maxAgeMillis) {
    Intent playlistIntent = new Intent
          ("com.dorvezo.everglow.adios.Audio574679.PlaylistManager.action.LOAD",
           null, this, Audio574679_PlaylistManager.class);
    playlistIntent.putExtra
        ("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME",
         SAVED_PLAYLIST_FILENAME);
    playlistIntent.putExtra(
        "com.dorvezo.everglow.adios.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);
    startService(playlistIntent);
  }

  /**
   * True for any non-null URL other than lastBadHtml, the last stream whose status load failed
   * with -3 or -1; a null URL gives false, so onPrepareDialog shows the dialog without loading.
   */
  private boolean isNewHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Receives the outcome of a MetadataLoadTask started for a live stream in onPrepareDialog and
   * passes it to showTrackInfoDialog on the main thread.
   */
  private class TrackLoadListener implements LoadListener {

    private AudioItem audioItem;

    TrackLoadListener(final AudioItem item) {
      audioItem = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
      // A result that arrives after destroy is dropped, and no dialog is posted.
      if (isDestroyed()) {
        return;
      }
      // Clearing the task here keeps onDestroy and the waiting dialog's cancel listener from
      // cancelling a task that has already finished.
      infoTask = null;
      if (mainHandler != null) {
          mainHandler.post(new Runnable() {
              @Override
              public void run() {
                  showTrackInfoDialog(audioItem, result);
              }
          });
      }
    }

    @Override
    public final void onLoadFailed(final String html, final int statusCode) {
      if (isDestroyed()) {
        return;
      }
      // onLoaded follows with an empty result and shows the dialog. For -3 and -1 the stream is
      // kept in lastBadHtml, so its status page is not asked for again.
      if (statusCode == -3 || statusCode == -1) {
        lastBadHtml = html;
      }
    }
  }

  /**
   * Posted when an asset's file descriptor cannot be opened, so the dialog still appears with the
   * title and description but without stream status or tags.
   */
  private class TrackInfoShowRunnable implements Runnable {

    private AudioItem item;

    TrackInfoShowRunnable(AudioItem item) {
      this.item = item;
    }

    @Override
    public final void run() {
      showTrackInfoDialog(item, LoadResult.empty());
    }
  }

  /**
   * Receives the tags read from an asset or a file by AssetInfoTask or FileInfoTask and shows them
   * in the dialog.
   */
  private class TrackMetadataCallback implements DetailsListener {

    private AudioItem audioItem;

    protected TrackMetadataCallback(AudioItem item) {
      audioItem = item;
    }

    /**
     * Success and failure (null details) both show the dialog with an empty result; the artist,
     * album and year read from the track fill their rows when there are any.
     */
    @Override
    public final void onDetailsLoaded(final TrackDetails metadata) {
      if (isDestroyed()) {
        return;
      }
      // Clears the task and the pending track so a later preparation of the waiting dialog does
      // not restart this load.
      infoTask = null;
      pendingInfoItem = null;
      if (mainHandler != null) {
          mainHandler.post(new Runnable() {
              @Override
              public void run() {
                  showTrackInfoDialog(audioItem, LoadResult.empty(), metadata);
              }
          });
      }
    }
  }

  /**
   * Posted when the waiting dialog is prepared with no pending track, such as after a recreation
   * where no track was saved, so the spinner does not stay up.
   */
  private class TrackInfoFailedRunnable implements Runnable {

    @Override
    public final void run() {
      removeDialog(DIALOG_WAITING_TRACK_INFO);
    }
  }

  /**
   * Used when no tag details exist, so the artist, album and year rows stay hidden.
   */
  void showTrackInfoDialog(final AudioItem item,
                                   final LoadResult result) {
    showTrackInfoDialog(item, result, null);
  }

  // The top-level track-info callbacks do through these what showTrackInfoDialog does: clear the
  // info task and the pending track, and reset the scroll position.
  void clearInfoTask() {
    infoTask = null;
  }

  void clearPendingInfoItem() {
    pendingInfoItem = null;
  }

  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  /**
   * Clears the task state at once, then on the main thread removes the waiting dialog, fills the
   * trackInfo fields and calls showDialog; onPrepareDialog reads those fields, so they must be set
   * before showDialog.
   */
  private void showTrackInfoDialog(final AudioItem item,
                                   final LoadResult result, final TrackDetails details) {
    infoTask = null;
    pendingInfoItem = null;
    if (mainHandler != null) {
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_WAITING_TRACK_INFO);

                String shoutcastText;

                // LoadResult.empty() is compared by identity, so only a real load result builds
                // the status text. A stream title "Live Set" on track "Radio" gives a title of
                // "Radio", two line separators, then "Live Set".
                if (result != null && result != LoadResult.empty()) {
                    String separator = System.getProperty("line.separator");
                    if (result.getStreamTitle().length() > 0)
                        trackInfoTitle = item.title +
                        separator + separator + result.getStreamTitle();
                    else
                        trackInfoTitle = item.title;
                    // Any nonzero status value selects the online text. The listener, peak, max
                    // and bitrate lines follow, one per line.
                    shoutcastText = getString(result.status != 0 ?
                                  R.string.metadata_status_online :
                                  R.string.metadata_status_offline);
                    shoutcastText += separator;
                    shoutcastText += getString(
                                    R.string.metadata_current_listeners,
                                    result.currentListeners,
                                    result.uniqueListeners);
                    shoutcastText += separator +
                                   getString(
                                    R.string.metadata_peak_listeners,
                                    result.peakListeners);
                    shoutcastText += separator +
                                   getString(
                                    R.string.metadata_max_listeners,
                                    result.maxListeners);
                    shoutcastText += separator +
                                   getString(
                                    R.string.metadata_bitrate,
                                    result.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    shoutcastText = "";
                }

                trackInfoShoutcast = shoutcastText;
                // Without details the three fields become empty strings, which hides their rows in
                // onPrepareDialog.
                trackInfoArtist = details != null ? details.artist : "";
                trackInfoAlbum = details != null ? details.album : "";
                trackInfoYear = details != null ? details.year : "";

                trackInfoDescription = item.description;

                // A freshly shown dialog starts at the top; a recreated one gets its saved offset
                // from onCreate instead.
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                // The dialog is built once by onCreateDialog, and onPrepareDialog copies the
                // fields into it every time it is shown.
                showDialog(DIALOG_TRACK_INFO);

                isNewHtml(item.url);
            }
        });
    }
  }

  /**
   * Shows either the play or the pause button.
   * @param playing If true and the current playlist is playing, show the
   * pause button
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean isPlaying;
    if (playing && isPlayingCurrentPlaylist()) {
      isPlaying = true;
    } else {
      isPlaying = false;
    }

    // The buttons are found once and then kept. For example, playing true while the service plays
    // another playlist still shows the play button and hides pause.
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (isPlaying)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (isPlaying)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * True while the track-info dialog is up; its OK button and cancel clear it, and onCreate uses
   * the restored value to load the saved playlist with a maximum age of 0.
   */
  boolean showingTrackInfo;
  /**
   * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its scroll
   * offset.
   */
  private View trackInfoView;

  // Info task to get track info
  TrackInfoTask infoTask;

  // Currently selected audio item used for track info
  AudioItem pendingInfoItem;

  // Stream URL for which no metadata is loaded
  volatile String lastBadHtml;

  /**
   * Dialog text set by showTrackInfoDialog, saved and restored through the bundle, and read in
   * onPrepareDialog, where a null or empty value hides its section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Scroll offset of the dialog's scroll view; saved only while the dialog shows, and applied
   * after layout only when a description is shown.
   */
  int trackInfoScrollY;

  /**
   * Result of Playlist.isExpandable over the track type and file arrays. When true the playlist
   * goes through the playlist manager (load, expand, save) and onStop saves it; otherwise onCreate
   * builds it straight from resources.
   */
  private boolean playlistExpandable;

  /** Text shown in the track title view */
  private String statusText;

  /**
   * Set when the activity hands over a non-configuration instance and cleared in onPause.
   */
  private boolean retainingInstance;

  /**
   * Gives "audio_event": "Audio" lowercased is "audio", and "_event" is appended.
   */
  private static String analyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Returns the activity type for analytics.
   * 
   * @return The activity type for analytics.
   */
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Returns the title of the activity or screen for analytics.
   * 
   * @return The activity title for analytics.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio574679_activity_title);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Binds the player with a START action and the cache service, registers three receivers, then
   * shows the controls; until the connection arrives this reflects whatever playerService still
   * holds, and onServiceConnected calls updatePlaybackControls again.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Skipped while a bind is pending or live; BIND_AUTO_CREATE creates the service if it is not
    // running yet.
    if (!serviceBound &&
      !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.dorvezo.everglow.adios.audio.action.START",
                                      null,
                                      this, AudioService.class);
      intent.putExtra("com.dorvezo.everglow.adios.extra.PLAYER_TYPE",
                      PLAYALBUM);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    // Only cacheBound guards this bind, so it is attempted at each start until cacheConnection has
    // reported a connection.
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection,
          Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      // Covers the five player broadcasts AudioServiceReceiver handles, in the default category.
      IntentFilter filter = new IntentFilter
      ("com.dorvezo.everglow.adios.broadcast.STATE_CHANGED");
      filter.addAction("com.dorvezo.everglow.adios.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dorvezo.everglow.adios.broadcast.POSITION_CHANGED");
      filter.addAction("com.dorvezo.everglow.adios.broadcast.TRACK_CHANGED");
      filter.addAction("com.dorvezo.everglow.adios.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
    }
    if (ringtoneReceiver == null) {
      // Covers the ringtone service's success and error broadcasts.
      IntentFilter filter = new IntentFilter(
          "com.dorvezo.everglow.adios.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dorvezo.everglow.adios.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }
    if (playlistReceiver == null) {
      // Covers the playlist manager's loaded, not-loaded, saved, expanded and error broadcasts.
      IntentFilter filter = new IntentFilter
          ("com.dorvezo.everglow.adios.Audio574679.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dorvezo.everglow.adios.Audio574679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dorvezo.everglow.adios.Audio574679.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dorvezo.everglow.adios.Audio574679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dorvezo.everglow.adios.Audio574679.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }
    updatePlaybackControls();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Perform housekeeping
    if (playlistExpandable) {
      // The save is skipped while the manager is already saving or expanding; an expansion started
      // by expandPlaylist asks for a save of its own.
      if (!Audio574679_PlaylistManager.isSavingOrExpanding(this))
        savePlaylist();
    }

    // cancel(true) may interrupt the worker; doInBackground checks isCancelled between items, and
    // a cancelled AsyncTask gets onCancelled, which does nothing, instead of onPostExecute.
    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }
    // The cache service is unbound only after its connection was made, the audio service also
    // while its bind is still pending. Receivers are unregistered and set to null so the next
    // onStart registers them again.
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (serviceBound || bindRequested) {
      unbindService(playbackConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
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
    // Cleared so the next use looks them up again in the current layout.
    trackTitleText = null;
    seekBar = null;
    // Collapses the refresh progress and clears progressWhenReady; onCreate or onRestart shows it
    // again when work is still running.
    hideRefreshAction();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // For expandable playlists a restart re-reads the manager's status: EXPANDED starts a new
    // expansion, SAVED reloads the saved file with the one-day limit, and any other status leaves
    // the playlist as it is.
    if (playlistExpandable) {
      AdHelper.onActivityRestart();
      PlaylistStatus status = Audio574679_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(PLAYLIST_MAX_AGE_MILLIS);
      }
    }
  }

  @Override
  protected void setContentView() {
    // Layout holding the track list, the music_controls stub and the ad container.
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Order matters here: the broadcast manager is set before onStart needs it, the controls stub
    // is inflated before any button lookup, and the playlist path is chosen last, after saved
    // state says whether a dialog is being restored.
    super.onCreate(savedInstanceState);
    boolean showingInfo = false;

    broadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Audio574679_activity_title);

    // The stub is replaced by the music_controls layout; setInflatedId(View.NO_ID) lets the
    // inflated root keep the id it has in that layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View playbackControlsView = stub.inflate();
      if (playbackControlsView == null)
        stub.setVisibility(View.GONE);
    }

    // Play and pause are kept in fields for updatePlayPauseButtons; every control button routes
    // its clicks to onClick.
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);

    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton)
        findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton)
        findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);

    // The recycler comes from the layout with a LinearLayoutManager, which saveListState and
    // restoreListPosition use for the scroll position.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Filled only once, since a later onCreate on the same instance would find it already set.
    if (requestedIndex == -1)
      requestedIndex = AppInfo.getStationId(this);

    // Saved state restores the dialog text and status line; a saved pending track also counts as a
    // showing dialog, so the playlist below is reloaded with a maximum age of 0 and
    // onPrepareDialog restarts the load.
    if (savedInstanceState != null) {
      showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = showingInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingInfoItem != null)
        showingInfo = true;
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast =
          savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription =
          savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
      // The saved status line is shown at once, before any service connects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressWhenReady = savedInstanceState.
              getBoolean(START_PROGRESS_WHEN_READY_KEY);
      refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
    }

    Intent intent = getIntent();
    if (intent != null) {
      // Names a track index to play once the service is bound; -1 when the extra is absent.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    refreshPending = false;

    // With the manager idle, the activity decides the path itself: an expandable playlist is
    // loaded from the saved file and arrives later by broadcast, while any other playlist is built
    // here at once and shown.
    if (!Audio574679_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
        Playlist.isExpandable(this,
          R.array.Audio574679_track_types,
          R.array.Audio574679_track_files);

        // Expandable playlists always keep the refresh item; the load uses a maximum age of 0
        // while a dialog is being restored, otherwise one day.
        if (playlistExpandable) {
        // Load playlist from file
        refreshNeeded = true;
        startPlaylistLoad((showingTrackInfo || showingInfo) ? 0 :
          PLAYLIST_MAX_AGE_MILLIS);
      } else {
        // Directly load playlist
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        // Built with the same name and id as expandPlaylist uses, and with the stored modes, so
        // both paths produce playlists with the same identity.
        playlistBuilder.name = "Audio574679/playlist_5";
        playlistBuilder = playlistBuilder.fromResources(this,
                R.array.Audio574679_track_files,
                R.array.Audio574679_track_titles,
                R.array.Audio574679_track_descriptions,
                R.array.Audio574679_track_types);
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        playlist = playlistBuilder.build();
        refreshPlaylistList();
      }
    } else {
      // While the manager is busy, a fresh start (no saved state) computes the flags here, and a
      // recreated one already restored them from the bundle; the playlist itself arrives later
      // through PlaylistManagerReceiver.
      if (savedInstanceState == null) {
        refreshNeeded = Playlist.isExpandable(this,
                R.array.Audio574679_track_types,
                R.array.Audio574679_track_files);
        playlistExpandable = refreshNeeded;
      }
      if (Audio574679_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    } 

    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load the ad into the layout.
    AdHelper.attachAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // The current rotation is stored in lastRotation.
    Display display = ((WindowManager)
        getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      lastRotation = display.getRotation();

    // -1 selects the toolbar theme's primary text color.
    applyThemeColors(-1);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Populate the menu from a predefined XML resource
    MenuInflater inflater = getMenuInflater();
    // Share is kept as an always-shown action only when showShareAction is set, and refresh only
    // for refreshNeeded; a progress request made before the menu existed is shown once the refresh
    // item is found.
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady)
        showRefreshAction();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Passes the inflater and menu to the base activity's three-argument overload.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The submenu entry matching the current shuffle mode is checked; for repeat, the id starts at
    // repeat_mode_off, so OFF or any unmatched value checks the off entry.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = null;
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          checkedItem = subMenu.findItem(R.id.shuffle_mode_off);
        else
          checkedItem = subMenu.findItem(R.id.shuffle_mode_on);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        int id = R.id.repeat_mode_off;
        switch (getRepeatMode()) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
          break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
          break;
          default:
          break;
        }
        MenuItem checkedItem = subMenu.findItem(id);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    // Calling super after populating the menu
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // handled stays false for unknown items, for both shuffle entries, and for the repeat entries
    // when no playlist exists, so the base class also sees those selections.
    boolean handled = false;
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track,
              Toast.LENGTH_LONG).show();
        handled = true;
      break;
      case R.id.refresh:
        // The list position is saved before the expansion replaces the playlist, so
        // refreshPlaylistList can scroll back to it.
        saveListState();
        expandPlaylist();
        analyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
      break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
      break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
      break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
      break;
      case R.id.share:
        String message = "";
        // The share text comes from the service's title, skipping the "no track" text, plus the
        // URL for tracks with a web address. Failing that it uses the playlist's current item, and last of all the
        // playlist name.
        if (playerService != null && playerService.hasTrack()) {
          String title = playerService.getNowPlayingText();
          if (title != null && title.length() > 0 &&
              !title.equals(
              getString(R.string.no_track)))
            message = getString(R.string.listening_to, title);
          AudioItem currentItem = playerService.getCurrentItem();
          if (currentItem != null && currentItem.hasShareableUrl()) {
            if (message.length() > 0)
              message += " ";
            message += currentItem.url;
          }
        } else {
          if (playlist != null) {
            if (playlist.getCurrentIndex() != -1) {
              message = describeTrack(
                playlist.getCurrentItem());
            }
          }
        }
        // With no service text and no describable item, the share text names the station from
        // requestedIndex.
        if (message.length() == 0) {
          message = getString(R.string.listening_to,
            AppInfo.getStationName(this, requestedIndex));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra( Intent.EXTRA_TEXT, message);
        startActivity(sendIntent);
        handled = true;
      break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
      // Sends the service's own stop action as a start command; nothing is sent while no service
      // reference exists, yet the selection still counts as handled.
      case R.id.stop:
        if (playerService != null) {
          Intent intent = new Intent(playerService.getStopAction(),
                                            null,
                                            this, playerService.getClass());
          startService(intent);
        }
        handled = true;
      break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Settings.System.canWrite exists from API 23; earlier releases have no runtime check for this
   * setting, so true is returned.
   */
  private boolean canWriteSettings() {
    boolean success;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      success = Settings.System.canWrite(this);
    } else {
      success = true;
    }

    return success;
  }

  /**
   * Returns true when there is no TelephonyManager at all or its phone type is anything but
   * PHONE_TYPE_NONE; a device without a phone radio reports NONE and gets false.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null
        || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * First step on API 23 and later when settings cannot be written: stores the pending request,
   * asks the user, and on OK opens the system write-settings screen for this package;
   * onActivityResult continues from there.
   */
  private void requestWriteSettingsPermission(int requestCode, int index) {
    pendingPermissionRequest = requestCode;
    pendingPermissionIndex = index;
    showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog,
                                  int whichButton) {
                switch (whichButton) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionRequest = -1;
                    pendingPermissionIndex = -1;
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.dorvezo.everglow.adios"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                  default:
                    pendingPermissionRequest = -1;
                    pendingPermissionIndex = -1;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
              }
            });
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Item ids carry the playlist index and group ids the action, as set by menu.add in
    // onCreateTrackContextMenu; an id of -1 goes straight to the base class.
    int index = item.getItemId();
    if (index != -1) {
      boolean logEvent = false;
      int groupId = item.getGroupId();
      switch (groupId) {
        // Each sound type passes two gates: write-settings access first, then the storage
        // permission inside requestRingtonePermission.
        case 1: // Set as ringtone
          if (allowRingtone) {
            if (canWriteSettings()) {
              requestRingtonePermission(REQUEST_RINGTONE_PERMISSION, index);
            } else {
              requestWriteSettingsPermission(
                      REQUEST_RINGTONE_PERMISSION, index);
            }
          }
        break;
        case 2: // Set as notification sound 
          if (allowNotificationSound) {
            if (canWriteSettings()) {
              requestRingtonePermission(REQUEST_NOTIFICATION_SOUND_PERMISSION,
                    index);
            } else {
              requestWriteSettingsPermission(
                      REQUEST_NOTIFICATION_SOUND_PERMISSION, index);
            }
          }
        break;
        case 3: // Set as alarm sound
          if (allowAlarmSound) {
            if (canWriteSettings()) {
              requestRingtonePermission(REQUEST_ALARM_SOUND_PERMISSION, index);
            } else {
              requestWriteSettingsPermission(
                      REQUEST_ALARM_SOUND_PERMISSION, index);
            }
          }
        break;
        case 4:  // Send link
          // The share text comes from describeTrack, with the station name as fallback; a null
          // playlist or item shows an error toast instead.
          if (allowShare) {
            Intent sendIntent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null) {
                String message = describeTrack(audioItem);
                if (message.length() == 0) {
                  message = getString(R.string.listening_to,
                    AppInfo.getStationName(this, requestedIndex));
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra( Intent.EXTRA_TEXT, message);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
            if (sendIntent != null) {
              startActivity(sendIntent);
            }
          }
        break;
        // The pending track is kept and the waiting dialog shown; onPrepareDialog for that dialog
        // starts the actual load.
        case 6: // Get track info
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              pendingInfoItem = audioItem;

              // Show "Getting Track Info" wait dialog
              showDialog(DIALOG_WAITING_TRACK_INFO);
            }
          }
        break;
        // Only cacheable tracks that are not live streams qualify. A play intent for AudioService
        // is wrapped in a PendingIntent and handed to the cache service together with the download
        // request.
        case 11: // Play
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isCacheable() &&
              !audioItem.type.isLiveStream()) {
              // Two fresh ids keep the play and load PendingIntents distinct, since PendingIntents
              // matching on intent and request code would otherwise be shared.
              int requestCode = IdGenerator.nextId();
              PendingIntent pendingIntent = null;
              Playlist currentPlaylist = playlist;
              String title = audioItem.title;
              Intent startPlaybackIntent = new Intent(
                "com.dorvezo.everglow.adios.audio.action.PLAY",
                null,
                this, AudioService.class);
              startPlaybackIntent.putExtra(
                "com.dorvezo.everglow.adios.extra.TRACK_INDEX",
                index);

              startPlaybackIntent.putExtra(
                "com.dorvezo.everglow.adios.extra.PLAYER_TYPE",
                PLAYALBUM);

              if (currentPlaylist != null) {
                startPlaybackIntent.putExtra(
                  "com.dorvezo.everglow.adios.extra.PLAYLIST_ID",
                  currentPlaylist.id);
              }
              startPlaybackIntent.putExtra(
                "com.dorvezo.everglow.adios.extra.PLAYLIST_MANAGER_PREFIX",
                Audio574679_PlaylistManager.getPrefix());
              if (title != null && !title.isEmpty()) {
                startPlaybackIntent.putExtra(
                  "com.dorvezo.everglow.adios.extra.TITLE",
                  title);
              }

              // A second PendingIntent, for loading the saved playlist file, rides along in the
              // play intent.
              Intent loadIntent = Audio574679_PlaylistManager.createLoadIntent(this,
                SAVED_PLAYLIST_FILENAME);
              int id = IdGenerator.nextId();
              PendingIntent loadPlaylistIntent =
                PendingIntent.getService(this, id, loadIntent, 0);
              startPlaybackIntent.putExtra("com.dorvezo.everglow.adios.extra.PLAYLIST_LOAD_INTENT",
                loadPlaylistIntent);

              pendingIntent = PendingIntent.getService(this,
                requestCode,
                startPlaybackIntent, 0);
              if (pendingIntent != null) {
                if (cacheService != null) {
                  cacheService.download(audioItem.url,
                    false,
                    true,
                    pendingIntent);
                } else {
                  // With the cache service unbound, the same request goes as a DOWNLOAD intent
                  // with autoplay on and the play PendingIntent attached.
                  Intent intent = new Intent(
                    "com.dorvezo.everglow.adios.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(),
                    AudioCacheService.class);
                  intent.putExtra(
                    "com.dorvezo.everglow.adios.extra.FROM_URI", audioItem.url);
                  intent.putExtra(
                    "com.dorvezo.everglow.adios.extra.AUTOPLAY", true);
                  intent.putExtra(
                    "com.dorvezo.everglow.adios.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(intent);
                }
                logEvent = true;
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
              }
            }
          }
        break;
        // Same checks as cached play, but the download is requested without autoplay.
        case 12: // Download
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isCacheable() &&
              !audioItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.downloadFile(audioItem.url);
              } else {
                Intent intent = new Intent(
                  "com.dorvezo.everglow.adios.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(),
                  AudioCacheService.class);
                intent.putExtra(
                  "com.dorvezo.everglow.adios.extra.FROM_URI", audioItem.url);
                intent.putExtra(
                  "com.dorvezo.everglow.adios.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
        break;
        // Cancelling needs a bound cache service; without one nothing happens.
        case 13: // Cancel downloading
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.url);
            }
          }
        break;
        // Both entries go through playTrackAt, which also moves the selection.
        case 14: // Play media
        case 15: // Stream media
          playTrackAt(index);
          logEvent = true;
        break;
        case 16: // Pause playback
          // Pause and stop only act when the service plays this playlist and the index is its
          // current track.
          if (playerService != null && playlist != null
              && playlist.isSamePlaylist(playerService.getPlaylist())
              && playlist.isCurrentIndex(index)) {
            playerService.startPosition = 0;
            playerService.setAutoPlay(false);
            Intent intent = new Intent(
                playerService.getPauseAction(), null,
                this,
                playerService.getClass());
            startService(intent);
          }
        break;
        case 17: // Stop playback
          if (playerService != null && playlist != null
              && playlist.isSamePlaylist(playerService.getPlaylist())
              && playlist.isCurrentIndex(index)) {
            playerService.startPosition = 0;
            playerService.setAutoPlay(false);
            Intent intent = new Intent(
                playerService.getStopAction(), null,
                this,
                playerService.getClass());
            startService(intent);
          }
        break;
        // For the service's current track the position is also reset by seeking to 0; for other
        // tracks only the stored progress in the cache is reset, and only with a bound cache
        // service. The rows are redrawn only if something changed.
        case 18: // Clear progress
          if (playerService != null && playlist != null) {
            boolean changed = false;
            if (playlist.isSamePlaylist(playerService.getPlaylist()) &&
                playlist.isCurrentIndex(index)) {
              playerService.startPosition = 0;
              playerService.setAutoPlay(false);
              playerService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(index), 0);
              }
              changed = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(index), 0);
              changed = true;
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
        break;
        // Deletion goes straight to a bound cache service, or as a DELETE intent when it is
        // unbound.
        case 19: // Delete from cache
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCache(audioItem.url);
              } else {
                Intent intent = new Intent(
                  "com.dorvezo.everglow.adios.AudioCache.action.DELETE", null,
                  getApplicationContext(),
                  AudioCacheService.class);
                intent.putExtra(
                  "com.dorvezo.everglow.adios.extra.FROM_URI", audioItem.url);
                startService(intent);
              }
            }
          }
        break;
        default:
          return super.onContextItemSelected(item);
      }
      if (logEvent) {
        analyticsEventName();
        getActivityTitleForAnalytics();
      }
      // Any recognised group returns true, even when its checks let nothing happen.
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Called to create a context menu for the item at the given index.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int selectedIndex) {
    if (playlist != null && playlist.isValidIndex(selectedIndex)) {
      AudioItem item = playlist.getItem(selectedIndex);
      if (item != null) {
        // With an item, its title heads the menu and the track-info entry is offered; otherwise a
        // generic header appears and no info entry.
        menu.setHeaderTitle(item.title);
        menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs a phone radio, matching the check in setAsRingtoneOrSound.
      if (allowRingtone && hasTelephony()) {
        menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (allowNotificationSound) {
        menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (allowAlarmSound) {
        menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (allowShare) {
        menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
      }

      // Further entries come from PlaylistAdapter.addCacheEntries, which gets the playlist and
      // both services, either of which may be null.
      PlaylistAdapter.addCacheEntries(menu, selectedIndex, playlist, playerService, cacheService);
    }
  }

  @Override
  public void onTrackClick(int index) {
    // A negative index, as for a row with no position, is ignored.
    if (index < 0)
      return;

    playTrackAt(index);

    analyticsEventName();
    getActivityTitleForAnalytics();
  }

  private void showToast(String text) {
      // Null or empty text shows nothing.
      if (text != null && text.length() > 0) {
          if (toast == null)
              toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
          if (toast != null) {
              toast.setText(text);
              toast.show();
          }
      }
  }

  /**
   * With -1 the color comes from the toolbar theme's primary text color, and if that theme
   * attribute does not resolve, activeColor keeps its previous value. inactiveColor then takes the
   * theme's secondary text color, with activeColor passed as the fallback; shuffle and repeat are
   * tinted inactive and the other controls active.
   */
  private void applyThemeColors(int primaryColor) {
    int themeId;
    if (primaryColor == -1) {
      // Use the toolbar theme's color
      themeId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        primaryColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.createThemedContext(this, themeId));
        activeColor = primaryColor;
      }
    } else {
      activeColor = primaryColor;
    }
    inactiveColor = activeColor;

    themeId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      inactiveColor = ThemeAttributes.getSecondaryTextColor(
          ThemeAttributes.createThemedContext(this, themeId), activeColor);
    }

    ImageView buttonView = (ImageView) findViewById(R.id.play);
    if (buttonView != null) {
      buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    buttonView = (ImageView) findViewById(R.id.pause);
    if (buttonView != null) {
      buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    buttonView = (ImageView) findViewById(R.id.prev);
    if (buttonView != null) {
      buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    buttonView = (ImageView) findViewById(R.id.next);
    if (buttonView != null) {
      buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (buttonView != null) {
      buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    buttonView = (ImageView) findViewById(R.id.indicator_repeat);
    if (buttonView != null) {
      buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }

  /**
   * SEQUENTIAL shows the shuffle icon tinted inactive, while SHUFFLE keeps the current icon and
   * tints it active.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        case SHUFFLE:
          color = activeColor;
          break;
        default:
          indicator.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the activity's playlist, shuffling it for SHUFFLE, then to the service's
   * playlist, then updates the icon, stores the mode with a synchronous commit and shows the
   * message if there is one.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (playerService != null) {
      servicePlaylist = playerService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // The service's list is shuffled only when there is no activity playlist or hasSameOrder
      // reports an order different from the one just produced here.
      if (mode == Playlist.ShuffleMode.SHUFFLE
          && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(SHARED_PREFERENCES_PLAYLIST_MODE_KEY, mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF shows the plain repeat icon in inactiveColor; ONE_TRACK shows the repeat-one icon and
   * ALL_TRACKS the plain icon, both ending in activeColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      int color;
      switch (mode) {
        case OFF:
          indicator.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        case ONE_TRACK:
          indicator.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;
        default:
          indicator.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the mode on the service first, then on the activity's playlist, updates the icon and
   * stores the mode; unlike shuffle, nothing is reordered.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (playerService != null) {
      playerService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(SHARED_PREFERENCES_REPEAT_MODE_KEY, mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Private file shared by the mode getters and setters.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences(SHARED_PREFERENCES_KEY, MODE_PRIVATE);
  }

  /**
   * loadRepeatMode returns OFF when nothing is stored and null only without a preferences object,
   * so the playlist and service fallbacks run only in that case.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = loadRepeatMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (playerService != null) {
        mode = playerService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = loadShuffleMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (playerService != null) {
        mode = playerService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    SharedPreferences preferences = getAudioPreferences();
    return preferences != null
        ? Playlist.RepeatMode.valueOf(preferences.getString(
            SHARED_PREFERENCES_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()))
        : null;
  }

  private Playlist.ShuffleMode loadShuffleMode() {
    SharedPreferences preferences = getAudioPreferences();
    return preferences != null
        ? Playlist.ShuffleMode.valueOf(preferences.getString(
            SHARED_PREFERENCES_PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()))
        : null;
  }

  /**
   * Sets the specified audio item at the given index as ringtone, notification
   * sound, or alarm sound depending on the value of type
   * 
   * @param index Selected index
   * @param type Type of tone or sound and will be a value of one of
   * RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
   * or RingtoneManager.TYPE_ALARM
   */
  private void setAsRingtoneOrSound(int index, int type) {
    // Each failed check shows its own toast: no mounted storage, no playlist, no item at that
    // index, a live stream, or a ringtone on a device without telephony. A notification or alarm
    // sound passes the telephony check even on such a device; the service answers with a
    // RINGTONE_SET or ERROR broadcast.
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(index))
          audioItem = playlist.getItem(index);
        if (audioItem != null) {
          if (!audioItem.type.isLiveStream()) {
            if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(this,
                          SetRingtoneService.class);
              intent.putExtra("com.dorvezo.everglow.adios.SetRingtoneService.AUDIO_ITEM",
                  audioItem);
              intent.putExtra("com.dorvezo.everglow.adios.SetRingtoneService.AUDIO_FOLDER",
                  playlist.folder);
              intent.putExtra("com.dorvezo.everglow.adios.SetRingtoneService.RINGTONE_TYPE",
                  type);
              startService(intent);
            } else {
              // Notify user cannot set ringtones on wifi-only device
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            // Notify user cannot set live streams as ringtones
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else { 
      // Notify user that external storage is required to save ringtones
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                     Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only MEDIA_MOUNTED counts; read-only storage reports MEDIA_MOUNTED_READ_ONLY and fails this
   * test.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.
                       getExternalStorageState());
  }

  /**
   * Throws for any type other than the three RingtoneManager types; every caller here passes one
   * of them.
   */
  private String getRingtoneTypeName(int type) {
    String name;
    switch (type) {
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }

  /**
   * Shows dialog box with the specified message and OK and Cancel buttons.
   * 
   * @param message Message to show in the dialog box
   * @param okListener Event listener to respond to button click events
   * @param cancelListener Event listener to respond to dialog cancel event
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener
                                    okListener, DialogInterface.OnCancelListener
                                    cancelListener) {
    // The same listener handles both buttons, so it must tell them apart by whichButton;
    // dismissing the dialog with back goes to cancelListener.
    new AlertDialog.Builder(this)
    .setMessage(message)
    .setPositiveButton(android.R.string.ok, okListener)
    .setNegativeButton(android.R.string.cancel, okListener)
    .setOnCancelListener(cancelListener)
    .create().show();
  }

  /**
   * Hands the given playlist to the player service, keeping the track the
   * service is playing selected in it.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (playerService != null && newPlaylist != null) {
      Playlist servicePlaylist = playerService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.validate();
        // A service playlist that is neither identical to the current one nor the same playlist as
        // newPlaylist is left alone, and the method returns without calling setPlaylist.
        if (!servicePlaylist.isIdenticalTo(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's index is kept if its item is the same as the track the service plays;
          // otherwise that track is searched in newPlaylist, first as an item, then by URL. For
          // example, a service at index 3 still playing item 3 keeps 3, and if that track sits at
          // 5 in the new list the lookup yields 5.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
              playerService.getCurrentItem())) {
            AudioItem currentItem = playerService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOf(currentItem.url);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1 or outside the new list leaves newPlaylist's own current index.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The player state is copied onto newPlaylist before the hand-over.
        newPlaylist.playerState = playerService.getState();
      }
      playerService.setPlaylist(newPlaylist);
      playerService.startPosition = 0;
    }
  }

  private void refreshPlaylistList() {
    if (recyclerView == null) {
      return;
    }
    // The first call creates the adapter with this in its three listener roles and the row layout;
    // later calls swap the playlist into the existing adapter.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio574679));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Scrolls back to the row saved by saveListState.
    restoreListPosition();
    if (playlist != null && playerService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
        // && binds tighter than ||, so this reads isStopped() || (isPaused() && !samePlaylist). A
        // stopped service always replays, and a paused one replays only when it holds another
        // playlist.
        if (playerService.isStopped() || playerService.isPaused() && !samePlaylist) {
          playTrackAt(autoPlayTrack);
        }
        // Cleared even when nothing was played, so a later refresh does not start it.
        autoPlayTrack = -1;
      } else {
        if (!refreshPending) {
          return;
        }
        // Same rule as the autoplay branch: play from index 0 when the service is stopped, or when
        // it is paused on a different playlist.
        boolean samePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
        if (playerService.isStopped() || playerService.isPaused() && !samePlaylist) {
          playTrackAt(0);
        }
      }
      refreshPending = false;
    }
  }

  /**
   * Seeds the manager, through the static setLoadedPlaylist, with a playlist built from the same
   * name, id and modes as onCreate uses, then sends the four resource array ids, the file name and
   * save-after-expanding; PLAYLIST_EXPANDED or ERROR comes back to the receiver.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.dorvezo.everglow.adios.Audio574679.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio574679_PlaylistManager.class);
    Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
    playlistBuilder.name = "Audio574679/playlist_5";
    playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    playlistBuilder.shuffleMode = getShuffleMode();
    playlistBuilder.repeatMode = getRepeatMode();
    playlistBuilder.id = getClass().getName();
    // Set before startService so the hand-over is in place when the request is sent.
    Audio574679_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
    intent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio574679_track_files);
    intent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio574679_track_titles);
    intent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio574679_track_descriptions);
    intent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio574679_track_types);
    intent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME",
        SAVED_PLAYLIST_FILENAME);
    intent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Hands the current playlist to the manager through setLoadedPlaylist before starting the SAVE
   * request with the file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
        "com.dorvezo.everglow.adios.Audio574679.PlaylistManager.action.SAVE", null,
        this, Audio574679_PlaylistManager.class);
    intent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME",
        SAVED_PLAYLIST_FILENAME);
    Audio574679_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  // Shows the refresh progress, or remembers to do so once the menu exists
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  /**
   * Needs a bound cache service and a non-empty name; CacheSyncTask calls it from its background
   * thread, so the file check runs off the main thread there.
   */
  private boolean isFileCached(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getFilePath(fileName)).exists();
  }

  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.dorvezo.everglow.adios.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.dorvezo.everglow.adios.SetRingtoneService.ERROR".equals(action);
      }
    }

  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * Takes over a loaded or expanded playlist, keeping the current repeat
     * and shuffle modes.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dorvezo.everglow.adios.Audio574679.PlaylistManager.broadcast.PLAYLIST_LOADED".
          equals(action)) {
        // Computed before the playlist field is replaced, so it compares the service's list with
        // the old one: true when the service has none or holds the same playlist.
        boolean serviceNeedsRefresh = false;
        if (playerService != null) {
          if (playerService.getPlaylist() == null ||
            playerService.getPlaylist().isSamePlaylist(playlist)) {
            serviceNeedsRefresh = true;
          }
        }

        // The modes are read before the swap, so the user's current choice wins over modes stored
        // with the loaded playlist.
        Playlist.RepeatMode previousRepeatMode = getRepeatMode();
        Playlist.ShuffleMode previousShuffleMode = getShuffleMode();

        Playlist loadedPlaylist =
          Audio574679_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {

          playlist = loadedPlaylist;
          playlist.repeatMode = previousRepeatMode;
          playlist.shuffleMode = previousShuffleMode;

          // The service's list is reconciled first, then the rows and indicators are refreshed.
          syncServicePlaylist(playlist);
          refreshPlaylistList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // The loaded playlist, now carrying the current modes, is written back through the
          // manager.
          savePlaylist();

          // playerService is used without a check here; serviceNeedsRefresh can only be true if it
          // was non-null when the flag was computed.
          if (serviceNeedsRefresh) {
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
          }

          updatePlaybackControls();

          if (playerService != null && isPlayingCurrentPlaylist()
              && playerService.getState() == AudioService.PlayerState.Paused) {
            if (blinkTimer != null)
              blinkTimer.stop();
          }
        }
      }
      else if ("com.dorvezo.everglow.adios.Audio574679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
          equals(action)) {
        // A failed load falls back to expanding the playlist from resources.
        expandPlaylist();
      } else if ("com.dorvezo.everglow.adios.Audio574679.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
          equals(action)) {
        // Same steps as a load except for the save, which expandPlaylist already requested; the
        // refresh progress is hidden even when no playlist arrived.
        boolean serviceNeedsRefresh = false;
        if (playerService != null) {
          if (playerService.getPlaylist() == null ||
            playerService.getPlaylist().isSamePlaylist(playlist)) {
            serviceNeedsRefresh = true;
          }
        }

        Playlist.RepeatMode previousRepeatMode = getRepeatMode();
        Playlist.ShuffleMode previousShuffleMode = getShuffleMode();

        Playlist loadedPlaylist =
          Audio574679_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {

          playlist = loadedPlaylist;
          playlist.repeatMode = previousRepeatMode;
          playlist.shuffleMode = previousShuffleMode;

          syncServicePlaylist(playlist);
          refreshPlaylistList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (serviceNeedsRefresh) {
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
          }
        }
        hideRefreshAction();
      } else if (!"com.dorvezo.everglow.adios.Audio574679.PlaylistManager.broadcast.PLAYLIST_SAVED".
          equals(action)
          && "com.dorvezo.everglow.adios.Audio574679.PlaylistManager.broadcast.ERROR".
          equals(action)) {
        // Only ERROR_EXPANDING hides the progress; valueOf throws for a status that is not a
        // PlaylistStatus name.
        String status = intent.getStringExtra(
            "com.dorvezo.everglow.adios.PlaylistManager.extra.STATUS");
        if (status != null) {
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_EXPANDING:
              hideRefreshAction();
            break;
            default:
            break;
          }
        }
      }
    }

  }

  /**
   * Updates the controls from player broadcasts, but only while the service plays this activity's
   * playlist; broadcasts that arrive while it plays another playlist are ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      final String STATE_CHANGED = "com.dorvezo.everglow.adios.broadcast.STATE_CHANGED";
      final String NOW_PLAYING_TEXT_CHANGED =
              "com.dorvezo.everglow.adios.broadcast.NOW_PLAYING_TEXT_CHANGED";
      final String POSITION_CHANGED = "com.dorvezo.everglow.adios.broadcast.POSITION_CHANGED";
      final String TRACK_CHANGED = "com.dorvezo.everglow.adios.broadcast.TRACK_CHANGED";
      final String ERROR = "com.dorvezo.everglow.adios.broadcast.ERROR";

      if (STATE_CHANGED.equals(action)) {
        String stateString = intent.getStringExtra("com.dorvezo.everglow.adios.extra.STATE");
        intent.getIntExtra("com.dorvezo.everglow.adios.extra.PLAYER_TYPE", PLAYALBUM);
        // valueOf throws when the STATE extra is absent or not a PlayerState name.
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

        switch (state) {
          // Preparing shows pause, the now-playing text and a blinking 0:00.
          case Preparing:
            if (playerService != null)
              setTrackTitle(playerService.getNowPlayingText());
            updatePlayPauseButtons(true);
            startCurrentTimeBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // Stopped resets the bar and time, shows play, and blanks the title unless it already
          // reads no_track.
          case Stopped:
            if (seekBar == null)
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);

            startCurrentTimeBlink();

            if (statusText != null) {
              if (!statusText.equals(getString(R.string.no_track)))
                setTrackTitle("");
            }
            break;
          // Playing refreshes all controls, including the bar's maximum, the position and the
          // one-second updater.
          case Playing:
            updatePlaybackControls();
            updatePlayPauseButtons(true);
            startCurrentTimeBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            // Stop blinking dots
            if (blinkTimer != null)
              blinkTimer.stop();
            break;
          default:
            break;
        }

        // Rows are redrawn after any state change so their play state follows the player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else if (POSITION_CHANGED.equals(action)) {
        // Position updates apply only once the seek bar has been found.
        if (seekBar != null) {
          int pos = intent.getIntExtra("com.dorvezo.everglow.adios.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.format(pos));
        }
      } else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
        String title = intent.
               getStringExtra("com.dorvezo.everglow.adios.extra.NOW_PLAYING_TEXT");
        // Empty text falls back to no_track. While the service is stopped, a real title is
        // replaced by "" unless the status line already reads no_track, matching the Stopped
        // branch.
        if (title == null || title.length() == 0)
          title = getString(R.string.no_track);
        else {
          if (playerService != null &&
              playerService.getState() == AudioService.PlayerState.Stopped) {
            if (statusText != null) {
              if (!statusText.equals(getString(R.string.no_track)))
                title = "";
            }
          }
        }
        setTrackTitle(title);
      } else if (!TRACK_CHANGED.equals(action) && ERROR.equals(action)) {
        // An error message from the player replaces the title when present.
        String message = intent.getStringExtra("com.dorvezo.everglow.adios.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Running cache reconciliation, started on cache connect and cancelled in onStop.
   */
  private CacheSyncTask syncTask;

  /**
   * Works only after setCurrentTimeText has found the time view; it starts the blink and makes the
   * text visible.
   */
  private void startCurrentTimeBlink() {
    if (blinkTimer != null && currentTimeText != null) {
      blinkTimer.start();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * statusText keeps the text even when the view is not found, and onSaveInstanceState stores it
   * for recreation.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleText == null)
      trackTitleText = (TextView) findViewById(R.id.track_title);
    if (trackTitleText != null)
      trackTitleText.setText(text);
  }

  /**
   * The time view is found once and then kept.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeText == null)
      currentTimeText = (TextView) findViewById(R.id.time_current);
    if (currentTimeText != null)
      currentTimeText.setText(text);
  }

  /**
   * Brings the cache states of the playlist items in line with the cached
   * files and the track the player service is playing.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
    /**
     * The activity whose playlist and services the task reads; set before execute, and
     * doInBackground reads its fields from the background thread.
     */
    Audio574679 activity;

    @Override
    protected final Boolean doInBackground(Object... params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.cacheService != null) {
        // An item counts as complete only while caching is enabled and its file exists in the
        // cache. Otherwise complete entries are demoted, and DOWNLOADED entries become complete or
        // drop back to NONE.
        boolean cacheEnabled = CachePreferences.isCacheEnabled();
        boolean internetEnabled = CachePreferences.isDownloadingAllowed();
        // With the player bound, transient statuses are also settled. For example, a QUEUED item
        // with downloads allowed is queued again, and a PLAYING or STREAMING item that is not the
        // current track becomes STOPPED.
        if (activity.playerService != null) {
          boolean samePlaylist =
            activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
          // With another playlist playing, samePlaylist is false, so no item gets the
          // current-track treatment below.
          AudioItem currentTrack = samePlaylist ?
            activity.playerService.getCurrentItem() :
            AudioItem.empty();
          int count = activity.playlist.size();
          for (int index = 0; index < count && !isCancelled(); index++) {
            AudioItem audioItem = activity.playlist.getItem(index);
            if (audioItem != null) {
              String urlString = audioItem.url;
              boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
              if (activity.cacheService.hasItem(urlString)) {
                CacheItem cacheItem = activity.cacheService.getItem(urlString);
                if (cacheItem.complete) {
                  if (!(cacheEnabled && activity.isFileCached(cacheItem.fileName))) {
                    activity.cacheService.setComplete(urlString, false);
                    changed = true;
                  }
                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  if (cacheEnabled && activity.isFileCached(cacheItem.fileName)) {
                    activity.cacheService.setComplete(urlString, true);
                  } else {
                    activity.cacheService.setStatus(urlString, CacheItem.CacheStatus.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                if (internetEnabled && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                  // Re-queue the download
                  if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    activity.cacheService.downloadFile(audioItem.url);
                  }
                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
                           cacheStatus == CacheItem.CacheStatus.STREAMING) &&
                           (!samePlaylist || !isCurrentTrack)) {
                  activity.cacheService.setStatus(urlString, CacheItem.CacheStatus.STOPPED);
                  changed = true;
                }
              }
              // For the current track, playing gives STREAMING or PLAYING depending on
              // isStreaming, paused gives PAUSED, and any other state leaves its status alone.
              if (samePlaylist && isCurrentTrack) {
                // Now update the currently playing track
                CacheItem.CacheStatus status;
                if (activity.playerService.isPlaying()) {
                  if (activity.playerService.isStreaming()) {
                    status = CacheItem.CacheStatus.STREAMING;
                  } else {
                    status = CacheItem.CacheStatus.PLAYING;
                  }
                } else if (activity.playerService.isPaused()) {
                  status = CacheItem.CacheStatus.PAUSED;
                } else {
                  continue;
                }
                activity.cacheService.setStatus(urlString, status);
                changed = true;
              }
            }
          }
        } else {
          // Without the player only the complete and DOWNLOADED rules run; items already in the
          // right state are skipped with continue, so they do not count as changes.
          int count = activity.playlist.size();
          for (int index = 0; index < count && !isCancelled(); index++) {
            AudioItem audioItem = activity.playlist.getItem(index);
            if (audioItem != null) {
              String urlString = audioItem.url;
              if (activity.cacheService.hasItem(urlString)) {
                CacheItem cacheItem = activity.cacheService.getItem(urlString);
                if (cacheItem.complete) {
                  if (cacheEnabled && activity.isFileCached(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setComplete(urlString, false);
                } else {
                  if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                    continue;
                  }
                  if (cacheEnabled && activity.isFileCached(cacheItem.fileName)) {
                    activity.cacheService.setComplete(urlString, true);
                  } else {
                    activity.cacheService.setStatus(urlString, CacheItem.CacheStatus.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      // True when at least one item's cache state was changed.
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Boolean changed) {
      // Runs on the main thread; the list is redrawn only when something changed.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter(); 
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      // Play hands the activity's playlist to the service and sends PLAY with its current index,
      // or 0 when there is no playlist.
      if (id == R.id.play) {
        if (playerService != null) {
          playerService.setPlaylist(playlist);
          playerService.startPosition = 0;

          Intent startPlaybackIntent = new Intent(
              playerService.getPlayAction(), null,
              this, playerService.getClass());
          startPlaybackIntent.putExtra(
              "com.dorvezo.everglow.adios.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          startPlaybackIntent.putExtra("com.dorvezo.everglow.adios.extra.PLAYER_TYPE",
              PLAYALBUM);
          startService(startPlaybackIntent);

          analyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (playerService != null) {
          Intent pauseIntent = new Intent(
              playerService.getPauseAction(), null,
              this, playerService.getClass());
          startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        if (playerService != null) {
          Intent stopIntent = new Intent(
              playerService.getStopAction(), null,
              this, playerService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        // While the service plays this playlist the step goes to the service; otherwise only the
        // selection in the activity's playlist moves, without playback. Next works the same way.
        if (isPlayingCurrentPlaylist()) {
          Intent prevIntent = new Intent(
              playerService.getPreviousAction(), null,
              this, playerService.getClass());
          startService(prevIntent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          } else {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent nextIntent = new Intent(
              playerService.getNextAction(), null,
              this, playerService.getClass());
          startService(nextIntent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          } else {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Get current shuffle mode
        Playlist.ShuffleMode mode = getShuffleMode();

        // Switch between ON and OFF
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Get current repeat mode
        Playlist.RepeatMode mode = getRepeatMode();

        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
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
    }
  }

  @Override
  public void onDelayedAdLoad() {
    // Attaches the ad again once the delayed load is ready.
    super.onDelayedAdLoad();
    AdHelper.attachAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Every pause stores the list position, the player state and the current index.
    saveListState();
    retainingInstance = false;
  }

  @Override
  public void onDestroy() {
    // Cancels a running info load and drops the pending track and service reference; the load
    // listeners also check isDestroyed before acting.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingInfoItem = null;
    playerService = null;
    super.onDestroy();
  }

  private int lastRotation = -1;

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated with a retained instance; onPause clears it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    // The keys match those read in onCreate. The scroll offset is taken from the live dialog only
    // while it shows and its scroll view exists; otherwise the key is absent and onCreate falls
    // back to 0.
    super.onSaveInstanceState(bundle);

    if (pendingInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", pendingInfoItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
        if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
    }
    bundle.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    bundle.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    bundle.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    bundle.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    bundle.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    bundle.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

    bundle.putBoolean(START_PROGRESS_WHEN_READY_KEY, progressWhenReady);
    bundle.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
    bundle.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
    bundle.putString(STATUS_TEXT_KEY, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
      // Parent activity class names come from a string-array resource.
      return getResources().
              getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
      return sActivityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Called when one of the dialogs is shown or created, or before it is
   * shown again.
   * 
   * @param id The ID number of the dialog.
   * @param dialog The dialog to prepare.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Each section is hidden when its text is null or empty. showTrackInfoDialog fills
        // artist, album and year only from the details read from an asset or a file.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleTextView = (TextView) trackInfoView.findViewById(
                    R.id.title_text);
            if (titleTextView != null) {
                // An empty or null title is replaced by track_has_no_title.
                String title = trackInfoTitle;
                if (title == null || title.length() <= 0)
                    title = getString(R.string.track_has_no_title);
                titleTextView.setText(title);
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (artistHeadingView != null)
                    artistHeadingView.setVisibility(View.GONE);
                if (artistLineView != null)
                    artistLineView.setVisibility(View.GONE);
                if (artistTextView != null)
                    artistTextView.setVisibility(View.GONE);
            } else {
                if (artistHeadingView != null)
                    artistHeadingView.setVisibility(View.VISIBLE);
                if (artistLineView != null)
                    artistLineView.setVisibility(View.VISIBLE);
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (albumHeadingView != null)
                    albumHeadingView.setVisibility(View.GONE);
                if (albumLineView != null)
                    albumLineView.setVisibility(View.GONE);
                if (albumTextView != null)
                    albumTextView.setVisibility(View.GONE);
            } else {
                if (albumHeadingView != null)
                    albumHeadingView.setVisibility(View.VISIBLE);
                if (albumLineView != null)
                    albumLineView.setVisibility(View.VISIBLE);
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (yearHeadingView != null)
                    yearHeadingView.setVisibility(View.GONE);
                if (yearLineView != null)
                    yearLineView.setVisibility(View.GONE);
                if (yearTextView != null)
                    yearTextView.setVisibility(View.GONE);
            } else {
                if (yearHeadingView != null)
                    yearHeadingView.setVisibility(View.VISIBLE);
                if (yearLineView != null)
                    yearLineView.setVisibility(View.VISIBLE);
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            // This section holds the status text built from a stream load result; it stays empty
            // for files and assets.
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeadingView != null)
                    shoutcastHeadingView.setVisibility(View.GONE);
                if (shoutcastLineView != null)
                    shoutcastLineView.setVisibility(View.GONE);
                if (shoutcastTextView != null)
                    shoutcastTextView.setVisibility(View.GONE);
            } else {
                if (shoutcastHeadingView != null)
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                if (shoutcastLineView != null)
                    shoutcastLineView.setVisibility(View.VISIBLE);
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (descriptionHeadingView != null)
                    descriptionHeadingView.setVisibility(View.GONE);
                if (descriptionLineView != null)
                    descriptionLineView.setVisibility(View.GONE);
                if (descriptionTextView != null)
                    descriptionTextView.setVisibility(View.GONE);
            } else {
                if (descriptionHeadingView != null)
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                if (descriptionLineView != null)
                    descriptionLineView.setVisibility(View.VISIBLE);
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // Scroll restoration is posted so it runs after layout, and it happens only
                    // when a description is shown.
                    final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
        break;
      case DIALOG_WAITING_TRACK_INFO:
        // Runs each time the waiting dialog is shown, including after recreation with a restored
        // pending track, and starts the matching load.
        if (pendingInfoItem != null) {
            final AudioItem item = pendingInfoItem;
            // If item is stream, get online metadata
            if (item.type.isLiveStream()) {
                // A stream whose URL is recorded in lastBadHtml skips the load and shows the
                // dialog with an empty result.
                if (isNewHtml(item.url)) {
                    pendingInfoItem = item;
                    MetadataLoadTask task =
                        new MetadataLoadTask(new TrackLoadListener(item));
                    infoTask = task;
                    task.execute(new String[] {item.url});
                } else {
                    // Skip loading metadata for this stream
                    showTrackInfoDialog(item,
                        LoadResult.empty());
                }
            } else {
              // Files and assets read their tags through a DetailsListener instead of a stream
              // load.
              pendingInfoItem = item;
              DetailsListener callback = new TrackMetadataCallback(item);
              if (item.isAsset()) {
                  AssetInfoTask task = new AssetInfoTask(callback);
                  infoTask = task;
                  try {
                      String path;
                      String fileName = item.url;
                      // Asset paths are relative to playlist.folder when it is set. For example,
                      // folder "audio" and file "a.mp3" give "audio/a.mp3". A restored dialog
                      // can come before the playlist is loaded again.
                      String folder = playlist != null ? playlist.folder : null;
                      if (folder == null || "".equals(folder))
                          path = fileName;
                      else
                          path = folder + "/" + fileName;
                      // openFd throws an IOException for assets that cannot be opened this way,
                      // such as absent or compressed ones, which ends in the catch below.
                      AssetFileDescriptor afd = getAssets().openFd(path);     
                      task.execute(new AssetFileDescriptor[] {afd}); 
                  } catch (IOException e) {
                    // The failure still shows the dialog with an empty result, so the title and
                    // description appear.
                    e.printStackTrace();
                    infoTask = null;
                    pendingInfoItem = null;
                    if (mainHandler != null) {
                      mainHandler.post(new TrackInfoShowRunnable(item));
                    }
                  }
              } else {
                  FileInfoTask task = new FileInfoTask(callback);
                  infoTask = task;
                  task.execute(new String[] {item.url});
              }
            }
        } else {
            // With no pending track the waiting dialog is removed on the next turn of the main
            // loop.
            if (mainHandler != null)
              mainHandler.post(new TrackInfoFailedRunnable());
        }
        break;
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Called once per id until removeDialog; the info layout is inflated here and kept in
    // trackInfoView for onPrepareDialog.
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
        .setCancelable(true)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int whichButton) {
              showingTrackInfo = false;
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
             showingTrackInfo = false;
          }
        })
        .create();
        break;
      case DIALOG_WAITING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(
            getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the spinner cancels the load only if one is running; removeDialog makes the
        // next showDialog build a fresh one.
        progressDialog.setOnCancelListener(
          new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                  if (infoTask != null) {
                      infoTask.cancel(true);
                      infoTask = null;
                      pendingInfoItem = null;
                      removeDialog(DIALOG_WAITING_TRACK_INFO);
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
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Each request code maps to one RingtoneManager type, and the index comes from
    // pendingPermissionIndex. An empty grantResults, as on an interrupted request, counts as
    // denied.
    switch (requestCode) {
      case REQUEST_RINGTONE_PERMISSION:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
        }
      break;
      case REQUEST_NOTIFICATION_SOUND_PERMISSION:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
      break;
      case REQUEST_ALARM_SOUND_PERMISSION:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
        }
      break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // Reset for every request code, including those passed to the base class.
    pendingPermissionRequest = -1;
    pendingPermissionIndex = -1;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The result code is not used; write access is checked again. If granted, the stored request
    // continues to the storage step; otherwise the pending request is dropped.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 &&
                pendingPermissionIndex != -1) {
          requestRingtonePermission(pendingPermissionRequest,
                  pendingPermissionIndex);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private SeekBar.OnSeekBarChangeListener seekBarChanged = new
      SeekBar.OnSeekBarChangeListener() {

      @Override
      public final void onProgressChanged(SeekBar seekBar,
                                    int progress,
                                    boolean fromUser) {
        // Only drags by the user act; the service seeks only while it plays this playlist, but the
        // time text follows the thumb whenever a service reference exists.
        if (fromUser) {
          if (playerService != null) {
            if (isPlayingCurrentPlaylist()) {
              playerService.seekTo(progress);
            }
            setCurrentTimeText(TimeFormatter.format(progress));
          }
        }
      }

      @Override
      public final void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public final void onStopTrackingTouch(SeekBar seekBar) {
      }
  };

  /**
   * Looks the seek bar up again on each call. For this playlist with a track loaded it sets the
   * maximum to the duration, fills position and total time (0:00 for -1), sets the title only when
   * none or no_track is shown, and starts the one-second updater while playing; otherwise it
   * disables the bar and shows the idle state.
   */
  private void updatePlaybackControls() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (playerService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (playerService.hasTrack()) {
          seekBar.setMax(playerService.getDuration());
          // An error or status text already shown stays in place; the title is replaced only when
          // there is no view yet, no text, or the no_track text.
          if (trackTitleText == null || statusText == null ||
              statusText.equals(getString(R.string.no_track)))
            setTrackTitle(playerService.getNowPlayingText());
          int position;
          String message;
          position = playerService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            message = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            message = "0:00";
          }
          setCurrentTimeText(message);
          position = playerService.getDuration();
          message = "0:00";
          if (position != -1) {
            message = TimeFormatter.format(position);
          }
          setTotalTimeText(message);
          if (playerService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(seekBarChanged);
        updatePlayPauseButtons(playerService.isPlaying());

      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        startCurrentTimeBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  private void setTotalTimeText(String message) {
    if (totalTimeText == null)
      totalTimeText = (TextView) findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setText(message);
    }
  }

  /**
   * Starts playback of the track at the specified index.
   * 
   * @param index Index of track to play
   */
  private void playTrackAt(int index) {
    // The selection moves even when nothing plays. Playback needs both an item at that index in
    // the adapter and a service reference; the service then gets the playlist and a PLAY with the
    // index.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null)
      item = (AudioItem) adapter.getItem(index);
    if (item != null && playerService != null) {
      playerService.setPlaylist(playlist);
      playerService.startPosition = 0;
      playerService.setAutoPlay(false);

      Intent startPlaybackIntent = new Intent(
          playerService.getPlayAction(), null,
          this, playerService.getClass());
      startPlaybackIntent.putExtra(
          "com.dorvezo.everglow.adios.extra.TRACK_INDEX",
          index);
      startService(startPlaybackIntent);
      trackTitleText = null;
      // A reference without a live binding, as after a disconnect, binds again with the play
      // intent; otherwise the controls update at once.
      if (!serviceBound) {
        bindRequested = true;
        bindService(startPlaybackIntent,
            playbackConnection,
            Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackControls();
      }
    }
  }

  /**
   * Checks if the player service is using this activity's playlist.
   */
  private boolean isPlayingCurrentPlaylist() {
    // False whenever either side has no playlist or service.
    return playerService != null &&
           playlist != null &&
           playlist.isSamePlaylist(playerService.getPlaylist());
  }

  private void saveListState() {
    if (layoutManager != null) {
      // NO_POSITION, as for an empty list or when no row is fully visible, is stored as 0.
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (pos == RecyclerView.NO_POSITION)
        pos = 0;

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          
          editor.putInt(LIST_LIST_INDEX_KEY, pos);

          if (playlist != null) {
            // The player state is stored by enum name together with the current index.
            editor.putString(LIST_LIST_PLAYER_STATE_KEY, playlist.playerState.name());
            editor.putInt(LIST_CURRENT_TRACK_KEY, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // With nothing saved the list scrolls to row 0.
      int pos =
          prefs.getInt(LIST_LIST_INDEX_KEY, 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(pos);
    }

  }

  @Override
  protected void onToolbarSwatchReady(int dominantColor, int vibrantColor) {
    // -1 means no dominant color, and the controls keep their background; vibrantColor goes to
    // applyThemeColors, where -1 falls back to the toolbar theme.
    if (dominantColor != -1) {
      this.toolbarColor = dominantColor;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColors(vibrantColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

}
