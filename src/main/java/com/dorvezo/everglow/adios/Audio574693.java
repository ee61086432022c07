/*
 * Drives a playlist screen: a RecyclerView of tracks, play, pause, previous, next, shuffle and
 * repeat controls, a seek bar and time labels. onStart binds AudioService for playback and
 * AudioCacheService for downloads, and onStop unbinds both; the connection callbacks fill
 * audioService and cacheService, which most methods null-check before use. The playlist is either
 * built straight from resource arrays in onCreate or, when expandable, produced by the
 * Audio574693_PlaylistManager service, whose local broadcasts replace `playlist` and push it to
 * the audio service. Playback changes arrive as local broadcasts handled by AudioServiceReceiver,
 * and shuffle and repeat modes persist in shared preferences. Row context menus route to ringtone
 * setting with its permission steps, sharing, cache actions and a track info dialog filled by
 * background tasks.
 */
package com.dorvezo.everglow.adios;

import android.Manifest;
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
 * Acts as the click listener for its own control buttons and as the adapter's row-click and
 * row-menu listener. In every row context menu it builds, the menu item id carries the track index
 * and the group id selects the action.
 */
public class Audio574693
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
  private static boolean firstLaunch = true;
  /**
   * Static, so one instance serves every activity of this class; in this class only
   * isParentReachable uses it.
   */
  private static AndromoActivity.ParentHelper parentResolver = new AndromoActivity.ParentHelper();
  /**
   * Set only by onToolbarSwatchReady when it receives a vibrant color other than -1, and then
   * painted onto the music controls background.
   */
  private int toolbarColor;
  /**
   * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved and
   * restored with the instance state, and several paths compare it with the no_track string to
   * decide whether a real title is showing.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * A new task is started on every cache service connection and cancelled in onStop, so at most
   * the latest one is referenced here.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog, read from its scroll view in onSaveInstanceState and
   * applied again in onPrepareDialog after a recreation.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings hold what dialog 2 displays; showTrackInfo fills them,
   * onSaveInstanceState stores them and onPrepareDialog hides any section whose string is null or
   * empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info lookup is running; non-null means a lookup is in progress. It is saved in the
   * bundle, and onCreate treats a restored value as a pending lookup.
   */
  AudioItem pendingItem;
  TrackInfoTask trackInfoTask;
  /**
   * Compared against a live stream's URL before a metadata fetch; when they match, onPrepareDialog
   * skips the network lookup and shows empty info. It is saved and restored under the
   * "LastBad7Html" key.
   */
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  /**
   * onCreate always clears it. When it is true, the service connection or refreshAdapter starts
   * track 0 and clears it again.
   */
  private boolean needsReload;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Records that a refresh animation was requested before the refresh menu item existed;
   * onCreateOptionsMenu replays the request once the item is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether the refresh menu item stays in the options menu. onCreate sets it true only
   * for expandable playlists, and it is saved across recreation.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioStatusInfo cacheSession;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means unset; onCreate replaces it with AppInfo.getStationId, and sharing passes it to
   * AppInfo.getStationName for the fallback text.
   */
  int accentColor = -1;
  /**
   * Together with pendingTrackIndex this carries a ringtone request through permission dialogs and
   * the system settings screen. It holds a menu type of 1, 2 or 3, not a platform ringtone type,
   * and -1 means no request is pending.
   */
  private int pendingRingtoneType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Both icon colors start with the same built-in default; applyThemeColors overwrites them from
   * the toolbar theme or the swatch color.
   */
  private int activeIconColor = -536870913;
  private int inactiveIconColor = -536870913;
  /**
   * serviceBound follows the connection callbacks. bindingRequested is set when bindService is
   * called and cleared only in onStop, so onStart never binds twice while a connection is still
   * pending, and onStop unbinds if either flag is set.
   */
  private boolean serviceBound = false;
  private boolean bindingRequested = false;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareOptionEnabled = true;
  /**
   * Blink phase for the current time label: false means the next tick hides it, true means the
   * next tick shows it.
   */
  private boolean titleVisible = false;
  /**
   * Created with the activity, so posted runnables run on the main thread; showTrackInfo and
   * onPrepareDialog use it for dialog work.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once by
   * the service connection or by refreshAdapter, whichever runs with both a playlist and a service
   * present.
   */
  private int autoPlayTrack = -1;

  /**
   * Reconciles the bound service with this screen: it takes the service from the binder, refreshes
   * the controls, then settles which playlist instance both sides use before any auto-play request
   * is honored.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      // The binder must be a ServiceBinder; the service is read from its serviceReference.
      Audio574693.this.audioService = (AudioService)((ServiceBinder)paramIBinder).serviceReference.get();
      Audio574693.this.serviceBound = true;
      Audio574693.this.updatePlaybackUi();
      // A paused service on this screen's playlist starts the time label blinking straight away,
      // the same as a later Paused broadcast would.
      if ((Audio574693.this.audioService != null) && (Audio574693.this.isCurrentPlaylistPlaying()) && (Audio574693.this.audioService.getState() == AudioService.PlayerState.Paused))
        Audio574693.this.startBlinking();
      // Three cases follow. If the service holds a non-empty list that isSamePlaylist matches, the
      // activity adopts the service's instance, so current index and order come from the service.
      // If the service list is null or empty, the service gets the activity's list. If it holds a
      // different non-empty list, nothing is exchanged.
      if ((Audio574693.this.playlist != null) && (Audio574693.this.audioService != null))
      {
        Playlist localPlaylist = Audio574693.this.audioService.getPlaylist();
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          if (Audio574693.this.playlist.isSamePlaylist(localPlaylist))
          {
            Audio574693.this.playlist = localPlaylist;
            Audio574693.this.audioService.startPosition = 0;
            Audio574693.this.audioService.setAutoPlay(false);
            // The adapter may not exist yet if the playlist has not been shown; in that case
            // refreshAdapter supplies it later.
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)Audio574693.this.recyclerView.getAdapter();
            if (localPlaylistAdapter != null)
              localPlaylistAdapter.setPlaylist(localPlaylist);
          }
        }
        else
        {
          Audio574693.this.audioService.setPlaylist(Audio574693.this.playlist);
          Audio574693.this.audioService.startPosition = 0;
          Audio574693.this.audioService.setAutoPlay(false);
        }
        // An explicit auto-play index wins over needsReload. Both paths clear needsReload so a
        // later refreshAdapter does not start playback a second time.
        if (Audio574693.this.autoPlayTrack >= 0)
        {
          Audio574693.this.playTrack(Audio574693.this.autoPlayTrack);
          Audio574693.this.autoPlayTrack = -1;
          Audio574693.this.needsReload = false;
        }
        else if (Audio574693.this.needsReload)
        {
          Audio574693.this.playTrack(0);
          Audio574693.this.needsReload = false;
        }
      }
      Audio574693.this.updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      // Only the flag is cleared; audioService still points at the old service until onDestroy
      // sets it to null.
      Audio574693.this.serviceBound = false;
    }
  };

  /**
   * Fetches the cache service from the binder and starts a CacheSyncTask that checks the
   * playlist's cache records against the files on disk.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      Audio574693.this.cacheService = (AudioCacheService)((ServiceBinder)paramIBinder).serviceReference.get();
      Audio574693.this.cacheServiceBound = true;
      Audio574693.this.cacheService.setCurrentFile("audio_cache.dat");
      Audio574693.this.cacheService.prefetch("Audio574693_cache.dat");
      Audio574693.this.cacheSyncTask = new CacheSyncTask();
      // owner must be set before execute, because doInBackground reads every field through it.
      Audio574693.this.cacheSyncTask.owner = Audio574693.this;
      Audio574693.this.cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      Audio574693.this.cacheServiceBound = false;
      // cacheSession is cleared here and nowhere else in this class.
      Audio574693.this.cacheSession = null;
    }
  };

  // Toggles the current time label on and off while playback is paused
  private BlinkController blinker = new BlinkController(new Runnable()
  {
    @Override
    public final void run()
    {
      // The label reference is filled lazily by setCurrentTime, so ticks before it is found do
      // nothing.
      if (Audio574693.this.currentTimeView != null)
      {
        TextView localTextView;
        int visibility;
        if (Audio574693.this.titleVisible)
        {
          // VISIBLE and INVISIBLE are used, so the hidden label keeps its space
          // and the layout does not shift while it blinks.
          localTextView = Audio574693.this.currentTimeView;
          visibility = View.VISIBLE;
        }
        else
        {
          localTextView = Audio574693.this.currentTimeView;
          visibility = View.INVISIBLE;
        }
        localTextView.setVisibility(visibility);
        Audio574693.this.titleVisible = !Audio574693.this.titleVisible;
      }
    }
  });

  /**
   * Moves the seek bar and the current time label to the service position, then reschedules itself
   * after 1000 ms only while the service reports playing. Once playback stops the chain ends, and
   * updatePlaybackUi starts it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio574693.this.audioService != null)
      {
        if (Audio574693.this.seekBar != null)
        {
          int position = Audio574693.this.audioService.getPosition();
          // getPosition returns -1 when there is no position; the label then shows "0:00".
          if (position != -1)
          {
            Audio574693.this.seekBar.setProgress(position);
            Audio574693.this.setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            Audio574693.this.seekBar.setProgress(position);
            Audio574693.this.setCurrentTime("0:00");
          }
          if (Audio574693.this.audioService.isPlaying())
            Audio574693.this.seekBar.postDelayed(Audio574693.this.progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds the share text for one item. With title "Song", artist "A" and year "1999" it yields
   * "Song (A, 1999)"; with only album "B" it yields "Song (B)". A shareable URL is appended after
   * a space. With no title the URL alone is used, and with neither the result is empty.
   */
  private String buildNowPlayingText(AudioItem paramAudioItem)
  {
    String text = "";
    if (paramAudioItem != null)
    {
      String title = paramAudioItem.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = paramAudioItem.artist;
        String album = paramAudioItem.album;
        String year = paramAudioItem.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Parentheses are added only when at least one of artist, album or year is non-empty, so a
        // bare title stays without "()".
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String titleWithDetails = title + " (";
          if (hasArtist)
          {
            titleWithDetails = titleWithDetails + artist;
            if (hasAlbum)
              titleWithDetails = titleWithDetails + ", " + album;
            if (hasYear)
              titleWithDetails = titleWithDetails + ", " + year;
          }
          else if (!hasAlbum)
          {
            if (hasYear)
              titleWithDetails = titleWithDetails + year;
          }
          else
          {
            titleWithDetails = titleWithDetails + album;
            if (hasYear)
              titleWithDetails = titleWithDetails + ", " + year;
          }
          title = titleWithDetails + ")";
        }
        // The URL is appended only when hasShareableUrl allows it; otherwise the title, with any
        // details, is the whole text.
        text = paramAudioItem.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + paramAudioItem.url : title;
      }
      else
      {
        String url = paramAudioItem.url;
        if ((url != null) && (url.length() > 0))
          text = paramAudioItem.url;
      }
    }
    // Empty text is returned as is rather than wrapped in listening_to, so callers can test its
    // length and fall back to the station name.
    return text.length() > 0 ? getString(R.string.listening_to, text) : text;
  }

  /**
   * Second step of the ringtone flow, after write-settings access is granted. The menu type
   * doubles as the permission request code so onRequestPermissionsResult can tell which sound was
   * asked for. The pending fields are stored first because the permission answer arrives in a
   * separate callback.
   */
  private void setRingtoneWithPermission(int ringtoneType, int trackIndex)
  {
    this.pendingRingtoneType = ringtoneType;
    this.pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // When the platform advises showing a rationale, the request goes through a confirmation
      // dialog: OK requests the permission, while Cancel, any other button or dismissing the
      // dialog drops the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramDialogInterface, int paramInt)
          {
            switch (paramInt)
            {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio574693.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio574693.this.pendingRingtoneType);
              return;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              Audio574693.this.pendingRingtoneType = -1;
              Audio574693.this.pendingTrackIndex = -1;
              return;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramDialogInterface)
          {
            Audio574693.this.pendingRingtoneType = -1;
            Audio574693.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      // No rationale needed: the request goes out directly, and the pending fields stay set for
      // the result callback.
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
      return;
    }
    // Already granted: menu types 1, 2 and 3 become ringtone, notification and alarm. Any other
    // value sets nothing but still clears the pending request.
    switch (ringtoneType)
    {
    case 1:
      setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    this.pendingRingtoneType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age in
   * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
   * and the latter leads to expandPlaylist.
   */
  private void loadPlaylist(long paramLong)
  {
    Intent localIntent = new Intent("com.dorvezo.everglow.adios.Audio574693.PlaylistManager.action.LOAD", null, this, Audio574693_PlaylistManager.class);
    localIntent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME", "Audio574693_playlist.json");
    localIntent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }

  /**
   * Fills the track info fields from a lookup result and shows dialog 2. The task and pending item
   * are cleared at once so a later onSaveInstanceState no longer records a lookup in progress. The
   * dialog work is posted to the handler's thread.
   */
  void showTrackInfo(final AudioItem paramAudioItem, final LoadResult paramLoadResult)
  {
    this.trackInfoTask = null;
    this.pendingItem = null;
    if (this.handler != null)
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // Dialog 3 is the progress dialog for the lookup; removing it discards the managed
          // instance so the next request creates a fresh one.
          Audio574693.this.removeDialog(3);
          String shoutcastInfo;
          // LoadResult.empty() is compared by reference, so only that shared instance or null
          // means no metadata; any other result fills the listener statistics.
          if ((paramLoadResult != null) && (paramLoadResult != LoadResult.empty()))
          {
            String lineSeparator = System.getProperty("line.separator");
            // With a stream title, the title becomes the item title, two line separators and the
            // stream title, for example "Radio X", a blank line, then "Live show".
            if (paramLoadResult.getStreamTitle().length() > 0)
              Audio574693.this.trackInfoTitle = paramAudioItem.title + lineSeparator + lineSeparator + paramLoadResult.getStreamTitle();
            else
              Audio574693.this.trackInfoTitle = paramAudioItem.title;
            // A status of 0 reads as offline and any other value as online; the remaining lines
            // format listener counts and bitrate through string resources.
            shoutcastInfo = Audio574693.this.getString(paramLoadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                + Audio574693.this.getString(R.string.metadata_current_listeners, Integer.valueOf(paramLoadResult.currentListeners), Integer.valueOf(paramLoadResult.uniqueListeners)) + lineSeparator
                + Audio574693.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(paramLoadResult.peakListeners)) + lineSeparator
                + Audio574693.this.getString(R.string.metadata_max_listeners, Integer.valueOf(paramLoadResult.maxListeners)) + lineSeparator
                + Audio574693.this.getString(R.string.metadata_bitrate, Integer.valueOf(paramLoadResult.bitrate));
          }
          else
          {
            Audio574693.this.trackInfoTitle = paramAudioItem.title;
            shoutcastInfo = "";
          }
          Audio574693.this.trackInfoShoutcast = shoutcastInfo;
          // Artist, album and year are always blank on this path, so onPrepareDialog hides those
          // three sections.
          Audio574693.this.trackInfoArtist = "";
          Audio574693.this.trackInfoAlbum = "";
          Audio574693.this.trackInfoYear = "";
          Audio574693.this.trackInfoDescription = paramAudioItem.description;
          // A fresh result always opens at the top of the dialog's scroll view.
          Audio574693.this.trackInfoScrollY = 0;
          Audio574693.this.showingTrackInfo = true;
          Audio574693.this.showDialog(2);
          Audio574693.this.isDifferentFromLastHtml(paramAudioItem.url);
        }
      });
  }

  /**
   * SHUFFLE keeps whatever drawable is set and only applies the active tint; SEQUENTIAL and any
   * other value reset the drawable and apply the inactive tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode paramShuffleMode)
  {
    ImageButton localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null)
    {
      int color;
      switch (paramShuffleMode)
      {
      case SEQUENTIAL:
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.inactiveIconColor;
        break;
      case SHUFFLE:
        color = this.activeIconColor;
        break;
      default:
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the activity's playlist, then to the service's playlist, refreshes the
   * icon, stores the mode under PLAYLIST_MODE and shows the optional message. The service list is
   * shuffled again only when its order differs from the activity's list. When both fields hold the
   * same object, hasSameOrder is true after the first shuffle, so it is not shuffled twice.
   */
  private void setShuffleMode(Playlist.ShuffleMode paramShuffleMode, String paramString)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = paramShuffleMode;
      if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE)
        this.playlist.shuffle();
    }
    Playlist localPlaylist = null;
    if (this.audioService != null)
      localPlaylist = this.audioService.getPlaylist();
    if (localPlaylist != null)
    {
      localPlaylist.shuffleMode = paramShuffleMode;
      if ((paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!localPlaylist.hasSameOrder(this.playlist))))
        localPlaylist.shuffle();
    }
    updateShuffleIcon(paramShuffleMode);
    SharedPreferences localSharedPreferences = getAppPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        // commit writes synchronously, so a getCurrentShuffleMode call right after sees the new
        // value.
        localEditor.commit();
      }
    }
    // Menu callers pass null, so choosing a mode from the options menu shows no toast; the shuffle
    // button passes a message.
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  /**
   * ONE_TRACK is the only mode with its own drawable; OFF and ALL_TRACKS share the repeat drawable
   * and differ only in tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode paramRepeatMode)
  {
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null)
    {
      int color;
      switch (paramRepeatMode)
      {
      case OFF:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.inactiveIconColor;
        break;
      case ONE_TRACK:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.activeIconColor;
        break;
      case ALL_TRACKS:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
        color = this.activeIconColor;
        break;
      default:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the mode on the service first, then on the activity playlist, updates the icon and stores
   * it under REPEAT_MODE, which getCurrentRepeatMode reads back.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(paramRepeatMode);
    if (this.playlist != null)
      this.playlist.repeatMode = paramRepeatMode;
    updateRepeatIcon(paramRepeatMode);
    SharedPreferences localSharedPreferences = getAppPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  /**
   * The same click listener serves both buttons and tells them apart by the button constant; the
   * cancel listener covers dismissal by back or outside touch.
   */
  private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }

  private void updatePlayPauseButtons(boolean paramBoolean)
  {
    // Pause is shown only when playback is active and it belongs to this playlist. Otherwise play
    // is shown.
    boolean showPause = (paramBoolean) && (isCurrentPlaylistPlaying());
    // The button lookup is cached in the field after the first successful find.
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
    {
      if (showPause)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Needs a bound cache service. The file name is resolved to a path by the service and checked on
   * disk, and a null or empty name counts as unavailable. CacheSyncTask calls this from a
   * background thread.
   */
  private boolean isCachedFileAvailable(String paramString)
  {
    return (this.cacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(this.cacheService.getFilePath(paramString)).exists());
  }

  /**
   * A null URL returns false; otherwise true unless it equals the last recorded URL.
   */
  private boolean isDifferentFromLastHtml(String paramString)
  {
    return (paramString != null) && (!paramString.equals(this.lastBadHtml));
  }

  /**
   * First step of the ringtone flow when the app cannot modify system settings. OK opens the
   * system write-settings screen for this package with request code 50, and onActivityResult
   * resumes from there with the stored pending fields; Cancel or dismissal drops the request.
   */
  private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
  {
    this.pendingRingtoneType = ringtoneType;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramDialogInterface, int paramInt)
      {
        switch (paramInt)
        {
        case DialogInterface.BUTTON_POSITIVE:
          Intent localIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          localIntent.setData(Uri.parse("package:com.dorvezo.everglow.adios"));
          Audio574693.this.startActivityForResult(localIntent, 50);
          return;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          Audio574693.this.pendingRingtoneType = -1;
          Audio574693.this.pendingTrackIndex = -1;
          return;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface paramDialogInterface)
      {
        Audio574693.this.pendingRingtoneType = -1;
        Audio574693.this.pendingTrackIndex = -1;
      }
    });
  }

  // Hands the given playlist to the audio service, keeping the track it is currently playing selected
  private void applyPlaylistToService(Playlist paramPlaylist)
  {
    // Both a service and an incoming playlist are required. Without them nothing happens, and the
    // incoming list is then only held by the activity.
    if ((this.audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = this.audioService.getPlaylist();
      if (localPlaylist != null)
      {
        Playlist.validate();
        // Index carry-over only runs when the service is not already on a list identical to the
        // activity's current one but holds the same playlist as the incoming one. A service
        // playing an unrelated list returns here without receiving anything.
        if (!localPlaylist.isIdenticalTo(this.playlist))
        {
          if (!localPlaylist.isSamePlaylist(paramPlaylist))
            return;
          // Index carry-over example: the service list has index 2 but its item differs from the
          // service's current item, so the incoming list is searched for that item, then for its
          // URL. If the item is found at 5, the incoming list is set to 5.
          int index = localPlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(localPlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = this.audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              index = paramPlaylist.indexOf(localAudioItem);
              if (index == -1)
                index = paramPlaylist.indexOf(localAudioItem.url);
            }
            else
            {
              index = -1;
            }
          }
          // An index that is still -1 or out of range leaves the incoming list's own current index
          // untouched.
          if (paramPlaylist.isValidIndex(index))
            paramPlaylist.setCurrentIndex(index);
        }
        // Copies the service's player state into the incoming list before the service receives it,
        // so saveListPosition later stores the real state.
        paramPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(paramPlaylist);
      this.audioService.startPosition = 0;
    }
  }

  /**
   * Null or empty messages are ignored.
   */
  private void showToast(String paramString)
  {
    if ((paramString != null) && (paramString.length() > 0))
    {
      // A single Toast is reused so that quick successive messages replace each other instead of
      // queueing.
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(paramString);
        this.toast.show();
      }
    }
  }

  /**
   * Chooses icon and text colors for the controls. -1 asks for the toolbar theme's primary text
   * color; any other value is used directly. If -1 is passed and no toolbar theme resolves,
   * activeIconColor keeps its previous value. The inactive color is the theme's secondary text
   * color with the active color as fallback, and shuffle and repeat start with it until
   * updateModeIcons tints them by mode.
   */
  private void applyThemeColors(int paramInt)
  {
    if (paramInt == -1)
    {
      int toolbarTheme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        paramInt = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.createThemedContext(this, toolbarTheme));
        this.activeIconColor = paramInt;
      }
    }
    else
    {
      this.activeIconColor = paramInt;
    }
    this.inactiveIconColor = this.activeIconColor;
    int toolbarTheme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
      this.inactiveIconColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.createThemedContext(this, toolbarTheme), this.activeIconColor);
    ImageView playIcon = (ImageView)findViewById(R.id.play);
    if (playIcon != null)
      playIcon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
    if (pauseIcon != null)
      pauseIcon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
    TextView titleLabel = (TextView)findViewById(R.id.track_title);
    if (titleLabel != null)
      titleLabel.setTextColor(this.activeIconColor);
    TextView currentTimeLabel = (TextView)findViewById(R.id.time_current);
    if (currentTimeLabel != null)
      currentTimeLabel.setTextColor(this.activeIconColor);
    ImageView prevIcon = (ImageView)findViewById(R.id.prev);
    if (prevIcon != null)
      prevIcon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
    ImageView nextIcon = (ImageView)findViewById(R.id.next);
    if (nextIcon != null)
      nextIcon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null)
      shuffleIcon.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIcon != null)
      repeatIcon.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
    TextView totalTimeLabel = (TextView)findViewById(R.id.time_total);
    if (totalTimeLabel != null)
      totalTimeLabel.setTextColor(this.activeIconColor);
  }

  /**
   * Takes a platform ringtone type. The request is refused with a toast when external storage is
   * not mounted, there is no playlist, the index is invalid or has no item, or the item is a live
   * stream. A valid request is passed to SetRingtoneService with the item, the playlist folder and
   * the type.
   */
  private void setRingtone(int trackIndex, int ringtoneType)
  {
    if (isStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem localAudioItem = null;
        if (this.playlist.isValidIndex(trackIndex))
          localAudioItem = this.playlist.getItem(trackIndex);
        if (localAudioItem != null)
        {
          if (localAudioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          // A ringtone needs a device with telephony. Notification and alarm
          // sounds skip this check.
          if ((!hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent localIntent = new Intent(this, SetRingtoneService.class);
          localIntent.putExtra("com.dorvezo.everglow.adios.SetRingtoneService.AUDIO_ITEM", localAudioItem);
          localIntent.putExtra("com.dorvezo.everglow.adios.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          localIntent.putExtra("com.dorvezo.everglow.adios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(localIntent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    // getRingtoneTypeName throws for any type other than the three platform constants; callers
    // here pass only those three.
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  private void setTotalTime(String paramString)
  {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    if (this.totalTimeView != null)
      this.totalTimeView.setText(paramString);
  }

  /**
   * Starts a track through the service. The playlist's current index is set even when nothing else
   * happens. Playback needs an adapter item at that index and a service reference. The PLAY intent
   * carries the index, and the same intent is used to bind if no connection exists yet.
   */
  private void playTrack(int paramInt)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(paramInt);
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (((localPlaylistAdapter != null ? (AudioItem)localPlaylistAdapter.getItem(paramInt) : null) != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      this.audioService.setAutoPlay(false);
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("com.dorvezo.everglow.adios.extra.TRACK_INDEX", paramInt);
      startService(localIntent);
      // Clearing the cached title view makes updatePlaybackUi see null and rewrite the title from
      // the service's now-playing text.
      this.trackTitleView = null;
      // If the service is not bound yet, binding with BIND_AUTO_CREATE brings the UI
      // refresh through onServiceConnected. Only an existing binding refreshes the UI immediately.
      if (!this.serviceBound)
      {
        this.bindingRequested = true;
        bindService(localIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  private void setCurrentTime(String paramString)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(paramString);
  }

  /**
   * Always returns "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  private String getRingtoneTypeName(int paramInt)
  {
    int nameId;
    switch (paramInt)
    {
    case RingtoneManager.TYPE_RINGTONE:
      nameId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      nameId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      nameId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + paramInt);
    }
    return getString(nameId);
  }

  /**
   * Caches the title view after its first lookup; onStop drops the cache so a new layout is looked
   * up again.
   */
  private void setTrackTitle(String paramString)
  {
    this.statusText = paramString;
    if (this.trackTitleView == null)
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    if (this.trackTitleView != null)
      this.trackTitleView.setText(paramString);
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the track resource arrays. An empty
   * playlist carrying this screen's name and current modes is registered as the manager's current
   * playlist first. The manager saves the result when it is done, and the PLAYLIST_EXPANDED
   * broadcast later installs it. The refresh animation runs until that broadcast or an
   * ERROR_EXPANDING status.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.dorvezo.everglow.adios.Audio574693.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio574693_PlaylistManager.class);
    Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
    localPlaylistExpander.name = "Audio574693/playlist_1";
    localPlaylistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    localPlaylistExpander.shuffleMode = getCurrentShuffleMode();
    localPlaylistExpander.repeatMode = getCurrentRepeatMode();
    localPlaylistExpander.ownerClassName = getClass().getName();
    Audio574693_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
    localIntent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574693_track_files);
    localIntent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574693_track_titles);
    localIntent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574693_track_descriptions);
    localIntent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574693_track_types);
    localIntent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME", "Audio574693_playlist.json");
    localIntent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    startRefreshAnimation();
  }

  /**
   * Shows the current playlist and then handles pending auto-play. The adapter is created on the
   * first call and gets the new list on later calls. The saved scroll position is restored every
   * time. Auto-play or reload starts playback only when the service is stopped, or paused on a
   * different playlist, so a track already playing is not interrupted.
   */
  private void refreshAdapter()
  {
    if (this.recyclerView == null)
      return;
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio574693));
    }
    else
    {
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (localPlaylistAdapter != null)
        localPlaylistAdapter.setPlaylist(this.playlist);
    }
    restoreListPosition();
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrack(this.autoPlayTrack);
        // The auto-play index is consumed even when playback was not started, so it fires at most
        // once.
        this.autoPlayTrack = -1;
      }
      else
      {
        // Without a pending reload there is nothing to do, and needsReload is already false.
        if (!this.needsReload)
          return;
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrack(0);
      }
      this.needsReload = false;
    }
  }

  /**
   * Uses a fixed preference file name for the shuffle and repeat modes, unlike getPreferences,
   * which the list position uses and which is private to this activity class.
   */
  private SharedPreferences getAppPrefs()
  {
    return getSharedPreferences("com.dorvezo.everglow.adios.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * readSavedRepeatMode returns null only when the preferences object is null; a missing key
   * yields OFF. The saved value therefore normally wins, and the playlist, the service and finally
   * OFF are consulted only in that null case.
   */
  private Playlist.RepeatMode getCurrentRepeatMode()
  {
    Playlist.RepeatMode localRepeatMode = readSavedRepeatMode();
    if (localRepeatMode == null)
    {
      if (this.playlist != null)
        localRepeatMode = this.playlist.repeatMode;
      else if (this.audioService != null)
        localRepeatMode = this.audioService.getRepeatMode();
      else
        localRepeatMode = Playlist.RepeatMode.OFF;
    }
    return localRepeatMode;
  }

  /**
   * Same precedence as getCurrentRepeatMode: saved preference, then the playlist, then the
   * service, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getCurrentShuffleMode()
  {
    Playlist.ShuffleMode localShuffleMode = readSavedShuffleMode();
    if (localShuffleMode == null)
    {
      if (this.playlist != null)
        localShuffleMode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        localShuffleMode = this.audioService.getShuffleMode();
      else
        localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return localShuffleMode;
  }

  /**
   * Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
   */
  private Playlist.RepeatMode readSavedRepeatMode()
  {
    SharedPreferences localSharedPreferences = getAppPrefs();
    return localSharedPreferences != null ? Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.ShuffleMode readSavedShuffleMode()
  {
    SharedPreferences localSharedPreferences = getAppPrefs();
    return localSharedPreferences != null ? Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Scrolls to the index stored under "listIndex", defaulting to 0, in this activity's own
   * preferences.
   */
  private void restoreListPosition()
  {
    SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      int listIndex = localSharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(listIndex);
    }
  }

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible (-1). The player state
   * and current track are written alongside it when a playlist exists.
   */
  private void saveListPosition()
  {
    if (this.layoutManager != null)
    {
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1)
        listIndex = 0;
      SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", listIndex);
          if (this.playlist != null)
          {
            localEditor.putString("playerState", this.playlist.playerState.name());
            localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }

  /**
   * The seek bar lookup is cached in the field; the time label resets even if no seek bar is
   * found.
   */
  private void resetSeekBar()
  {
    if (this.seekBar == null)
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  /**
   * True whenever the service holds the same playlist as this screen, whatever its play state;
   * most UI updates and every broadcast reaction depend on it.
   */
  private boolean isCurrentPlaylistPlaying()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  /**
   * Before Android M no runtime check exists, so writing settings is treated as allowed.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private boolean hasPhoneService()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having phone service.
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Starts the BlinkController, which toggles the current time label.
   */
  private void startBlinking()
  {
    if (this.blinker != null)
      this.blinker.start();
  }

  /**
   * Only MEDIA_MOUNTED counts; states such as read-only mounted are treated as unavailable.
   */
  private static boolean isStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Expands the refresh item's action view if the menu exists; otherwise it sets
   * startProgressWhenReady so onCreateOptionsMenu starts it later.
   */
  private void startRefreshAnimation()
  {
    boolean startWhenReady;
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      startWhenReady = false;
    }
    else
    {
      startWhenReady = true;
    }
    this.startProgressWhenReady = startWhenReady;
  }

  /**
   * Collapses the refresh action view and clears the deferred request.
   */
  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null)
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    this.startProgressWhenReady = false;
  }

  /**
   * Re-reads the seek bar on each call and redraws the whole control area. When the service is on
   * this playlist it enables seeking, shows position, duration and title, restarts the one-second
   * updater if playing and installs a listener that seeks on user drags. Otherwise it shows the
   * idle state: disabled bar, zero times, no_track title and blinking stopped.
   */
  private void updatePlaybackUi()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isCurrentPlaylistPlaying()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is rewritten from the service only when no title view is cached, no status
          // text exists, or the no_track text is showing; a title already set by a broadcast
          // stays.
          if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
            setTrackTitle(this.audioService.getNowPlayingText());
          int position = this.audioService.getPosition();
          String currentTime;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            currentTime = TimeFormatter.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            currentTime = "0:00";
          }
          setCurrentTime(currentTime);
          int duration = this.audioService.getDuration();
          // A duration of -1 means unknown and is shown as "0:00".
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean)
          {
            // Only user drags seek, and only while the service is still on this playlist; the
            // label follows the drag either way.
            if ((paramBoolean) && (Audio574693.this.audioService != null))
            {
              if (Audio574693.this.isCurrentPlaylistPlaying())
                Audio574693.this.audioService.seekTo(paramInt);
              Audio574693.this.setCurrentTime(TimeFormatter.format(paramInt));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar paramSeekBar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar paramSeekBar)
          {
          }
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      // The adapter is told to redraw so no row keeps a playing mark.
      RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
      if (localAdapter != null)
        localAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Registers the activity's playlist as the manager's current playlist, then asks the manager to
   * SAVE it to the JSON file; the manager broadcasts PLAYLIST_SAVED when done.
   */
  private void savePlaylistFile()
  {
    Intent localIntent = new Intent("com.dorvezo.everglow.adios.Audio574693.PlaylistManager.action.SAVE", null, this, Audio574693_PlaylistManager.class);
    localIntent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME", "Audio574693_playlist.json");
    Audio574693_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }

  /**
   * Reads both modes through the preference-first lookups and tints both icons.
   */
  private void updateModeIcons()
  {
    updateShuffleIcon(getCurrentShuffleMode());
    updateRepeatIcon(getCurrentRepeatMode());
  }

  /**
   * Stopping also forces the label visible, so it never stays hidden on an off phase.
   */
  private void stopBlinking()
  {
    if ((this.blinker != null) && (this.currentTimeView != null))
    {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public final void onTrackClick(int paramInt)
  {
    // Negative indexes, such as a row without a position, are ignored.
    if (paramInt < 0)
      return;
    playTrack(paramInt);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the long-press menu for a row. Each entry uses the track index as item id and the
   * action as group: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The adapter adds the
   * cache entries handled in groups 11 to 19. Nothing is added for an invalid index.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(paramInt)))
    {
      AudioItem localAudioItem = this.playlist.getItem(paramInt);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry needs both the enable flag and a phone-capable device; notification and
      // alarm need only their flags.
      if ((this.ringtoneMenuEnabled) && (hasPhoneService()))
        paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
      if (this.notificationMenuEnabled)
        paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
      if (this.alarmMenuEnabled)
        paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
      if (this.shareMenuEnabled)
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
      PlaylistAdapter.addCacheEntries(paramContextMenu, paramInt, this.playlist, this.audioService, this.cacheService);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio574693_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // Parent activity class names come from the activity_000_classes array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    // Delegates to the shared ParentHelper with the "material" key.
    return parentResolver.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 is the return from the system write-settings screen. If access is now granted
   * and a request is pending, the flow continues with the storage permission step; otherwise the
   * pending request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent paramIntent)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRingtoneType != -1) && (this.pendingTrackIndex != -1))
          setRingtoneWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
      }
      else
      {
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, paramIntent);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Dispatches the control buttons by view id. Play hands the service this screen's playlist and
   * plays its current index, or 0 without a playlist. Prev and next go to the service only when it
   * holds this playlist; otherwise they move the local index and redraw the list without playing.
   * Shuffle toggles, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF.
   */
  @Override
  public void onClick(View paramView)
  {
    if (paramView == null)
      return;
    int viewId = paramView.getId();
    if (viewId == R.id.play)
    {
      // Without a bound service the play button does nothing.
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.dorvezo.everglow.adios.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.dorvezo.everglow.adios.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (viewId == R.id.pause)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
    }
    else if (viewId == R.id.stop)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
    }
    else if (viewId == R.id.prev)
    {
      if (isCurrentPlaylistPlaying())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (viewId == R.id.next)
    {
      if (isCurrentPlaylistPlaying())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (viewId == R.id.indicator_shuffle)
    {
      if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (viewId == R.id.indicator_repeat)
    {
      switch (getCurrentRepeatMode())
      {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }

  /**
   * Handles every row context action, reading the track index from the item id and the action from
   * the group id. An id of -1 and unknown groups go to the superclass; every handled group returns
   * true, even when its guards skip the action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int trackIndex = paramMenuItem.getItemId();
    if (trackIndex == -1)
      return super.onContextItemSelected(paramMenuItem);
    int groupId = paramMenuItem.getGroupId();
    // Info lookup: the item is stored as pending and dialog 3 is shown, whose onPrepareDialog
    // starts the right background task.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(trackIndex);
        if (audioItem != null)
        {
          this.pendingItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    // Ringtone, notification and alarm first check write-settings access; with it the flow goes to
    // the storage permission step, without it the system settings screen is offered.
    case 1:
      if (this.ringtoneMenuEnabled)
      {
        if (canWriteSettings())
          setRingtoneWithPermission(1, trackIndex);
        else
          requestWriteSettingsPermission(1, trackIndex);
      }
      break;
    case 2:
      if (this.notificationMenuEnabled)
      {
        if (canWriteSettings())
          setRingtoneWithPermission(2, trackIndex);
        else
          requestWriteSettingsPermission(2, trackIndex);
      }
      break;
    case 3:
      if (this.alarmMenuEnabled)
      {
        if (canWriteSettings())
          setRingtoneWithPermission(3, trackIndex);
        else
          requestWriteSettingsPermission(3, trackIndex);
      }
      break;
    case 4:
      if (this.shareMenuEnabled)
      {
        Intent shareIntent = null;
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(trackIndex);
          if (audioItem != null)
          {
            String text = buildNowPlayingText(audioItem);
            // When the item yields no text, the share falls back to listening_to with the station
            // name.
            String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getStationName(this, this.accentColor)) : text;
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (shareIntent != null)
          startActivity(shareIntent);
      }
      break;
    // Download, then play. A PLAY PendingIntent for this track, with playlist id, manager prefix,
    // title and a PendingIntent that reloads the playlist JSON, is handed to the cache service to
    // fire after the download. Live streams and non-cacheable items are skipped.
    case 11:
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(trackIndex);
        if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
        {
          // Each PendingIntent gets a new request code from IdGenerator; intents that differ only
          // in extras would otherwise match an existing PendingIntent of the same code.
          int requestCode = IdGenerator.nextId();
          Playlist localPlaylist = this.playlist;
          String title = audioItem.title;
          Intent playIntent = new Intent("com.dorvezo.everglow.adios.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.dorvezo.everglow.adios.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("com.dorvezo.everglow.adios.extra.PLAYER_TYPE", 0);
          if (localPlaylist != null)
            playIntent.putExtra("com.dorvezo.everglow.adios.extra.PLAYLIST_ID", localPlaylist.id);
          playIntent.putExtra("com.dorvezo.everglow.adios.extra.PLAYLIST_MANAGER_PREFIX", Audio574693_PlaylistManager.getPrefix());
          if ((title != null) && (!title.isEmpty()))
            playIntent.putExtra("com.dorvezo.everglow.adios.extra.TITLE", title);
          Intent loadIntent = Audio574693_PlaylistManager.createLoadIntent(this, "Audio574693_playlist.json");
          playIntent.putExtra("com.dorvezo.everglow.adios.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
          PendingIntent localPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (localPendingIntent != null)
          {
            if (this.cacheService != null)
            {
              // The PendingIntent starts playback of that track once the download finishes. Without a
              // bound cache service, the same request goes out as a DOWNLOAD intent with AUTOPLAY
              // set.
              this.cacheService.download(audioItem.url, false, true, localPendingIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.dorvezo.everglow.adios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.dorvezo.everglow.adios.extra.FROM_URI", audioItem.url);
              downloadIntent.putExtra("com.dorvezo.everglow.adios.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.dorvezo.everglow.adios.extra.AUTOPLAY_INTENT", localPendingIntent);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // Download only, with no playback afterwards; the bound service is called directly or, when
    // unbound, a DOWNLOAD intent with AUTOPLAY false is sent.
    case 12:
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(trackIndex);
        if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
        {
          if (this.cacheService == null)
          {
            Intent downloadIntent = new Intent("com.dorvezo.everglow.adios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.dorvezo.everglow.adios.extra.FROM_URI", audioItem.url);
            downloadIntent.putExtra("com.dorvezo.everglow.adios.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
          else
          {
            this.cacheService.downloadFile(audioItem.url);
          }
        }
      }
      break;
    // Cancelling needs a bound cache service; without one the selection does nothing.
    case 13:
      if ((this.playlist != null) && (this.cacheService != null))
      {
        AudioItem audioItem = this.playlist.getItem(trackIndex);
        if (audioItem != null)
          this.cacheService.cancelDownload(audioItem.url);
      }
      break;
    // Groups 14 and 15 both just play the track.
    case 14:
    case 15:
      playTrack(trackIndex);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    case 16:
      // Pause applies only when the row is the current track of the playlist the service holds;
      // other rows are ignored.
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex)))
      {
        this.audioService.startPosition = 0;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 17:
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex)))
      {
        this.audioService.startPosition = 0;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    // Restart from zero: for the current track on this playlist the service seeks to 0 and the
    // cached progress is reset. For any other track only the cached progress is reset, which needs
    // the cache service. The list redraws when either happened.
    case 18:
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean changed = false;
        if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex)))
        {
          this.audioService.startPosition = 0;
          this.audioService.setAutoPlay(false);
          this.audioService.seekTo(0);
          if (this.cacheService != null)
            this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
          changed = true;
        }
        else if (this.cacheService != null)
        {
          this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null)
            localAdapter.notifyDataSetChanged();
        }
      }
      break;
    // Deleting the cached file goes through the bound service or, without one, a DELETE intent.
    case 19:
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(trackIndex);
        if (audioItem != null)
        {
          if (this.cacheService == null)
          {
            Intent deleteIntent = new Intent("com.dorvezo.everglow.adios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.dorvezo.everglow.adios.extra.FROM_URI", audioItem.url);
            startService(deleteIntent);
          }
          else
          {
            this.cacheService.deleteCache(audioItem.url);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(paramMenuItem);
    }
    return true;
  }

  /**
   * Sets up the controls and the list, restores saved UI state, reads the auto-play extra, then
   * decides where the playlist comes from. While the playlist manager is idle, an expandable
   * playlist is loaded from its saved file and any other is built from resources and shown at
   * once. While the manager is busy, the screen waits for its broadcast and only shows the refresh
   * animation if expanding.
   */
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio574693_activity_title);
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated controls keep the id from their own layout.
      localViewStub.setInflatedId(View.NO_ID);
      // If inflation yields no view, the stub is hidden.
      if (localViewStub.inflate() == null)
        localViewStub.setVisibility(View.GONE);
    }
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);
    // The recycler view must exist in the layout; later code dereferences it without a null check.
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.accentColor == -1)
      this.accentColor = AppInfo.getStationId(this);
    boolean trackInfoPending;
    // trackInfoPending ends up true when the info dialog was showing or a lookup was in progress. The
    // playlist is then loaded with a maximum age of 0 instead of 86400000 ms (24 hours).
    if (paramBundle != null)
    {
      // A restored dialog flag or pending lookup makes trackInfoPending true, which changes the
      // playlist load age below.
      trackInfoPending = paramBundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      this.lastBadHtml = paramBundle.getString("LastBad7Html");
      this.pendingItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      if (this.pendingItem != null)
        trackInfoPending = true;
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.startProgressWhenReady = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    Intent localIntent = getIntent();
    if (localIntent != null)
    {
      this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      localIntent.getBooleanExtra("fromNotification", false);
    }
    this.needsReload = false;
    if (!Audio574693_PlaylistManager.isLoadingOrExpanding(this))
    {
      // Expandability is decided from the track type and file arrays.
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio574693_track_types, R.array.Audio574693_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // The load result arrives later as a broadcast, so no adapter is set here.
        loadPlaylist((!this.showingTrackInfo) && (!trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio574693/playlist_1";
        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio574693_track_files, R.array.Audio574693_track_titles, R.array.Audio574693_track_descriptions, R.array.Audio574693_track_types);
        resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceExpander.shuffleMode = getCurrentShuffleMode();
        resourceExpander.repeatMode = getCurrentRepeatMode();
        resourceExpander.ownerClassName = getClass().getName();
        // The non-expandable path builds the playlist synchronously from the four resource arrays
        // with the current modes, and shows it immediately.
        this.playlist = resourceExpander.build();
        refreshAdapter();
      }
    }
    else
    {
      if (paramBundle == null)
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio574693_track_types, R.array.Audio574693_track_files);
      if (Audio574693_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }
    // The volume keys control music volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.attachAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // The display rotation is stored at creation.
    Display localDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (localDisplay != null)
      this.lastRotation = localDisplay.getRotation();
    // -1 makes the control colors come from the toolbar theme; onToolbarSwatchReady may recolor
    // them later.
    applyThemeColors(-1);
  }

  /**
   * Creates the managed dialogs: id 2 is the track info view with an OK button, id 3 an
   * indeterminate progress dialog for the lookup. Their content is filled in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    Dialog localDialog;
    switch (paramInt)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      localDialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramDialogInterface, int paramInt)
        {
          // OK and cancel both clear showingTrackInfo, so a recreation does not bring the dialog
          // back.
          Audio574693.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          Audio574693.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localDialog = localProgressDialog;
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          // Cancelling the progress dialog cancels the lookup and forgets the pending item, so no
          // info dialog follows and nothing is restored after recreation.
          if (Audio574693.this.trackInfoTask != null)
          {
            Audio574693.this.trackInfoTask.cancel(true);
            Audio574693.this.trackInfoTask = null;
            Audio574693.this.pendingItem = null;
            Audio574693.this.removeDialog(3);
          }
        }
      });
      break;
    default:
      localDialog = super.onCreateDialog(paramInt);
      break;
    }
    return localDialog;
  }

  /**
   * Inflates the options menu, keeps or removes the share and refresh items by their flags, and
   * keeps a reference to the refresh item for the progress animation.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
    if (this.shareOptionEnabled)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      // The item reference lets start and stopRefreshAnimation expand and collapse it; a request
      // that came before the menu existed is replayed here.
      this.refreshMenuItem = paramMenu.findItem(R.id.refresh);
      if (this.startProgressWhenReady)
        startRefreshAnimation();
    }
    else
    {
      this.refreshMenuItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.attachAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy()
  {
    // A running lookup is cancelled and forgotten, and the service reference is dropped because
    // the connection is already unbound in onStop.
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Handles options items; anything not marked handled is passed on to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean handled;
    switch (paramMenuItem.getItemId())
    {
    // This item always shows the no_current_track toast, whatever is playing.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      // The scroll position is saved before expanding so refreshAdapter can restore it when the
      // new playlist arrives.
      saveListPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    // The repeat items apply only with a playlist; without one they fall through to the
    // superclass.
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    // Share text prefers the service's track: its now-playing text, unless empty or no_track, plus
    // the shareable URL. Without a service track it uses the playlist's current item, and with
    // nothing it falls back to the station name.
    case R.id.share:
      String text = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
          text = getString(R.string.listening_to, nowPlaying);
        AudioItem localAudioItem = this.audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.hasShareableUrl()))
        {
          if (text.length() > 0)
            text = text + " ";
          text = text + localAudioItem.url;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = buildNowPlayingText(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getStationName(this, this.accentColor)) : text;
      Intent localIntent = new Intent(Intent.ACTION_SEND);
      localIntent.setType("text/plain");
      localIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(localIntent);
      handled = true;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    return (handled) || (super.onOptionsItemSelected(paramMenuItem));
  }

  /**
   * Saves the list position and track state each time the activity leaves the foreground.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListPosition();
    this.retainingInstance = false;
  }

  /**
   * Runs each time a managed dialog is shown. For dialog 2 each section's heading, divider and
   * text are shown when its string is non-empty and removed with GONE otherwise. For dialog 3 it
   * starts the lookup task matching the pending item's kind.
   */
  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    if (paramInt == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            // Scrolling is posted so it runs after the view has been laid out and its content
            // height is known.
            if (localScrollView != null)
              localScrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  localScrollView.scrollTo(0, Audio574693.this.trackInfoScrollY);
                }
              });
            return;
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
        return;
      }
    }
    else if (paramInt == 3)
    {
      // Live streams use MetadataLoadTask on the URL, unless the URL matches lastBadHtml, in which
      // case empty info is shown straight away. Assets use AssetInfoTask on a file descriptor, and
      // everything else uses FileInfoTask on the URL.
      AudioItem localAudioItem = this.pendingItem;
      if (localAudioItem != null)
      {
        if (localAudioItem.type.isLiveStream())
        {
          if (isDifferentFromLastHtml(localAudioItem.url))
          {
            this.pendingItem = localAudioItem;
            TrackLoadCallback localTrackLoadCallback = new TrackLoadCallback(this, localAudioItem);
            MetadataLoadTask localMetadataLoadTask = new MetadataLoadTask(localTrackLoadCallback);
            this.trackInfoTask = localMetadataLoadTask;
            localMetadataLoadTask.execute(new String[] { localAudioItem.url });
            return;
          }
          showTrackInfo(localAudioItem, LoadResult.empty());
          return;
        }
        this.pendingItem = localAudioItem;
        TrackInfoCallback localTrackInfoCallback = new TrackInfoCallback(this, localAudioItem);
        if (localAudioItem.isAsset())
        {
          AssetInfoTask localAssetInfoTask = new AssetInfoTask(localTrackInfoCallback);
          this.trackInfoTask = localAssetInfoTask;
          try
          {
            String url = localAudioItem.url;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // Example: folder "audio" and url "a.mp3" open "audio/a.mp3"; a null or empty folder
            // opens "a.mp3".
            String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + url : url;
            localAssetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          }
          catch (IOException localIOException)
          {
            // If the asset cannot be opened, the lookup state is cleared and ResetTrackRunnable is
            // posted instead of starting a task.
            localIOException.printStackTrace();
            this.trackInfoTask = null;
            this.pendingItem = null;
            if (this.handler != null)
              this.handler.post(new ResetTrackRunnable(this, localAudioItem));
            return;
          }
        }
        FileInfoTask localFileInfoTask = new FileInfoTask(localTrackInfoCallback);
        this.trackInfoTask = localFileInfoTask;
        localFileInfoTask.execute(new String[] { localAudioItem.url });
        return;
      }
      // Dialog 3 shown without a pending item posts the error runnable.
      if (this.handler != null)
        this.handler.post(new ShowTrackInfoErrorRunnable(this));
    }
  }

  /**
   * Checks the shuffle and repeat submenu entries that match the modes from getCurrentShuffleMode
   * and getCurrentRepeatMode each time the menu is about to show.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem shuffleItem = paramMenu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null)
      {
        MenuItem checkedShuffleItem = shuffleMenu.findItem(getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedShuffleItem != null)
          checkedShuffleItem.setChecked(true);
      }
    }
    MenuItem repeatItem = paramMenu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null)
      {
        // OFF is the default, so any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
        int checkedId = R.id.repeat_mode_off;
        switch (getCurrentRepeatMode())
        {
        case ONE_TRACK:
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          checkedId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem checkedRepeatItem = repeatMenu.findItem(checkedId);
        if (checkedRepeatItem != null)
          checkedRepeatItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }

  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    switch (paramInt)
    {
    // The request code is the menu type passed to requestPermissions. It maps 1, 2 and 3 onto the
    // platform types 1, 2 and 4. An empty result
    // array, as on a cancelled request, sets nothing.
    case 1:
      if ((paramArrayOfInt.length > PackageManager.PERMISSION_GRANTED) && (paramArrayOfInt[0] == 0))
        setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      if ((paramArrayOfInt.length > PackageManager.PERMISSION_GRANTED) && (paramArrayOfInt[0] == 0))
        setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      if ((paramArrayOfInt.length > PackageManager.PERMISSION_GRANTED) && (paramArrayOfInt[0] == 0))
        setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
      break;
    }
    // The pending request is dropped after every result, granted or not, including codes handled
    // by the superclass.
    this.pendingRingtoneType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Only expandable playlists react. An EXPANDED status expands again, a SAVED status reloads the
   * saved file with a one-day maximum age, and any other status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdHelper.onActivityRestart();
      PlaylistStatus localPlaylistStatus = Audio574693_PlaylistManager.readStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (localPlaylistStatus == PlaylistStatus.SAVED)
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the instance is being retained for a configuration change; onPause clears the
    // mark.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the track info dialog state and the refresh flags. The scroll offset is read from the
   * dialog's scroll view only while the dialog is showing, so otherwise no offset is stored and
   * the restore falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    if (this.pendingItem != null)
      paramBundle.putParcelable("GettingTrackInfo", this.pendingItem);
    paramBundle.putString("LastBad7Html", this.lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View localView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }

  /**
   * Binds the audio service, which is created if needed, with the START action, and binds the
   * cache service. It then registers the three local receivers, each only if not registered yet,
   * and redraws the controls. Until the audio connection arrives this shows the idle state.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.bindingRequested))
    {
      this.bindingRequested = true;
      Intent localIntent = new Intent("com.dorvezo.everglow.adios.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.dorvezo.everglow.adios.extra.PLAYER_TYPE", 0);
      bindService(localIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.cacheServiceBound)
      bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    if (this.audioReceiver == null)
    {
      // All three receivers go through LocalBroadcastManager, so only broadcasts sent inside this
      // process reach them.
      IntentFilter audioFilter = new IntentFilter("com.dorvezo.everglow.adios.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.dorvezo.everglow.adios.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.dorvezo.everglow.adios.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.dorvezo.everglow.adios.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.dorvezo.everglow.adios.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null)
        this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.dorvezo.everglow.adios.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.dorvezo.everglow.adios.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter("com.dorvezo.everglow.adios.Audio574693.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.dorvezo.everglow.adios.Audio574693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.dorvezo.everglow.adios.Audio574693.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.dorvezo.everglow.adios.Audio574693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.dorvezo.everglow.adios.Audio574693.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
        this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
    }
    updatePlaybackUi();
  }

  /**
   * Undoes onStart in reverse. It saves an expandable playlist unless the manager is already
   * saving or expanding, cancels the sync task, unbinds both services, unregisters the receivers,
   * drops cached views so a new layout is looked up again, and stops the refresh animation.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio574693_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylistFile();
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.cacheServiceBound)
    {
      unbindService(this.cacheConnection);
      this.cacheServiceBound = false;
    }
    // bindingRequested also counts, so a binding that never reached onServiceConnected is still
    // unbound.
    if (this.serviceBound || this.bindingRequested)
    {
      unbindService(this.serviceConnection);
      this.serviceBound = false;
      this.bindingRequested = false;
    }
    if (this.audioReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * A vibrant color of -1 leaves the controls background alone; the fallback color is passed to
   * applyThemeColors, where -1 again means theme colors.
   */
  @Override
  protected void onToolbarSwatchReady(int vibrantColor, int fallbackColor)
  {
    if (vibrantColor != -1)
    {
      this.toolbarColor = vibrantColor;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null)
        localLinearLayout.setBackgroundColor(this.toolbarColor);
    }
    applyThemeColors(fallbackColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      if (!"com.dorvezo.everglow.adios.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.dorvezo.everglow.adios.SetRingtoneService.ERROR".equals(action);
    }
  }

  /**
   * Applies playlist manager results. LOADED and EXPANDED replace the activity playlist with the
   * manager's, using the saved modes, and hand it to the service. NOT_LOADED starts an expansion,
   * and an ERROR with ERROR_EXPANDING status stops the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      boolean switchService = true;
      if ("com.dorvezo.everglow.adios.Audio574693.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // switchService is decided before the playlist is replaced. It is false with no service or
        // when the service holds a different non-null playlist, and true when the service has no
        // playlist or the same one.
        if ((Audio574693.this.audioService == null) || ((Audio574693.this.audioService.getPlaylist() != null) && (!Audio574693.this.audioService.getPlaylist().isSamePlaylist(Audio574693.this.playlist))))
          switchService = false;
        Playlist.RepeatMode repeatMode = Audio574693.this.getCurrentRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio574693.this.getCurrentShuffleMode();
        // A null result from the manager leaves the activity's playlist, the service and the UI
        // untouched.
        Playlist loadedPlaylist = Audio574693_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Audio574693.this.playlist = loadedPlaylist;
          Audio574693.this.playlist.repeatMode = repeatMode;
          Audio574693.this.playlist.shuffleMode = shuffleMode;
          Audio574693.this.applyPlaylistToService(Audio574693.this.playlist);
          Audio574693.this.refreshAdapter();
          Audio574693.this.updateModeIcons();
          // After a load the playlist is written back to the file through the manager.
          Audio574693.this.savePlaylistFile();
          if (switchService)
          {
            Audio574693.this.audioService.setPlaylist(Audio574693.this.playlist);
            Audio574693.this.audioService.startPosition = 0;
          }
          // After a load the controls are redrawn, and a paused service on this playlist starts
          // the time label blinking.
          Audio574693.this.updatePlaybackUi();
          if ((Audio574693.this.audioService != null) && (Audio574693.this.isCurrentPlaylistPlaying()) && (Audio574693.this.audioService.getState() == AudioService.PlayerState.Paused))
            Audio574693.this.startBlinking();
        }
        return;
      }
      if ("com.dorvezo.everglow.adios.Audio574693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio574693.this.expandPlaylist();
        return;
      }
      if ("com.dorvezo.everglow.adios.Audio574693.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Audio574693.this.audioService == null) || ((Audio574693.this.audioService.getPlaylist() != null) && (!Audio574693.this.audioService.getPlaylist().isSamePlaylist(Audio574693.this.playlist))))
          switchService = false;
        Playlist.RepeatMode repeatMode = Audio574693.this.getCurrentRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio574693.this.getCurrentShuffleMode();
        Playlist expandedPlaylist = Audio574693_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          Audio574693.this.playlist = expandedPlaylist;
          Audio574693.this.playlist.repeatMode = repeatMode;
          Audio574693.this.playlist.shuffleMode = shuffleMode;
          Audio574693.this.applyPlaylistToService(Audio574693.this.playlist);
          Audio574693.this.refreshAdapter();
          Audio574693.this.updateModeIcons();
          if (switchService)
          {
            Audio574693.this.audioService.setPlaylist(Audio574693.this.playlist);
            Audio574693.this.audioService.startPosition = 0;
          }
        }
        // The animation stops even when the manager returns no expanded playlist.
        Audio574693.this.stopRefreshAnimation();
        return;
      }
      if ((!"com.dorvezo.everglow.adios.Audio574693.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.dorvezo.everglow.adios.Audio574693.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = paramIntent.getStringExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_EXPANDING:
            Audio574693.this.stopRefreshAnimation();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
    }
  }

  /**
   * Mirrors service state changes in the controls. Every broadcast is ignored while the service
   * holds a different playlist. State changes update buttons, title, seek bar and blinking, then
   * redraw the list. Position changes move the seek bar, and now-playing text and error messages
   * replace the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      if (!Audio574693.this.isCurrentPlaylistPlaying())
        return;
      if ("com.dorvezo.everglow.adios.broadcast.STATE_CHANGED".equals(action))
      {
        String state = paramIntent.getStringExtra("com.dorvezo.everglow.adios.extra.STATE");
        paramIntent.getIntExtra("com.dorvezo.everglow.adios.extra.PLAYER_TYPE", 0);
        // The STATE extra must hold a PlayerState name; a missing extra gives null, which
        // Enum.valueOf rejects with an exception.
        switch (AudioService.PlayerState.valueOf(state))
        {
        case Preparing:
          if (Audio574693.this.audioService != null)
            Audio574693.this.setTrackTitle(Audio574693.this.audioService.getNowPlayingText());
          Audio574693.this.updatePlayPauseButtons(true);
          Audio574693.this.stopBlinking();
          if (Audio574693.this.seekBar != null)
            Audio574693.this.seekBar.setProgress(0);
          Audio574693.this.setCurrentTime("0:00");
          break;
        case Stopped:
          Audio574693.this.resetSeekBar();
          Audio574693.this.updatePlayPauseButtons(false);
          Audio574693.this.stopBlinking();
          // A stopped player blanks a real title but keeps the no_track text.
          if ((Audio574693.this.statusText != null) && (!Audio574693.this.statusText.equals(Audio574693.this.getString(R.string.no_track))))
            Audio574693.this.setTrackTitle("");
          break;
        case Playing:
          Audio574693.this.updatePlaybackUi();
          Audio574693.this.updatePlayPauseButtons(true);
          Audio574693.this.stopBlinking();
          break;
        case Paused:
          Audio574693.this.updatePlayPauseButtons(false);
          Audio574693.this.startBlinking();
          break;
        default:
          break;
        }
        RecyclerView.Adapter localAdapter = Audio574693.this.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
        return;
      }
      if ("com.dorvezo.everglow.adios.broadcast.POSITION_CHANGED".equals(action))
      {
        // Position updates are dropped while no seek bar is cached, for example after onStop.
        if (Audio574693.this.seekBar != null)
        {
          int position = paramIntent.getIntExtra("com.dorvezo.everglow.adios.extra.SEEK_POSITION", 0);
          Audio574693.this.seekBar.setProgress(position);
          Audio574693.this.setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.dorvezo.everglow.adios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = paramIntent.getStringExtra("com.dorvezo.everglow.adios.extra.NOW_PLAYING_TEXT");
        if ((text != null) && (text.length() != 0))
        {
          // A non-empty title arriving while the service is stopped and a real title is showing is
          // replaced by an empty string; an empty or null text becomes no_track.
          if ((Audio574693.this.audioService != null) && (Audio574693.this.audioService.getState() == AudioService.PlayerState.Stopped) && (Audio574693.this.statusText != null) && (!Audio574693.this.statusText.equals(Audio574693.this.getString(R.string.no_track))))
            text = "";
        }
        else
        {
          text = Audio574693.this.getString(R.string.no_track);
        }
        Audio574693.this.setTrackTitle(text);
        return;
      }
      if ((!"com.dorvezo.everglow.adios.broadcast.TRACK_CHANGED".equals(action)) && ("com.dorvezo.everglow.adios.broadcast.ERROR".equals(action)))
      {
        String message = paramIntent.getStringExtra("com.dorvezo.everglow.adios.extra.ERROR_MESSAGE");
        if (message != null)
          Audio574693.this.setTrackTitle(message);
      }
    }
  }

  // Brings the cache state of every playlist item in line with the files on disk and the player state
  final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
  {
    /**
     * The activity whose playlist and services the task reads; it must be set before execute.
     */
    Audio574693 owner;

    CacheSyncTask()
    {
    }

    /**
     * Runs on a background thread and reads the activity's fields directly. With an audio service
     * it fixes file-based cache status and also reconciles play status: queued items are
     * downloaded when auto-download is on, stale PLAYING or STREAMING marks become STOPPED, and
     * the current item gets the service's status. Without a service only the file checks run. It
     * returns whether anything changed.
     */
    @Override
    protected final Boolean doInBackground(Object[] paramArrayOfObject)
    {
      Playlist localPlaylist = this.owner.playlist;
      boolean changed = false;
      if ((localPlaylist != null) && (this.owner.cacheService != null))
      {
        boolean storageAvailable = CachePreferences.isStorageAvailable();
        boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
        if (this.owner.audioService != null)
        {
          boolean samePlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
          // On a different playlist the current item is AudioItem.empty(); isCurrent then only
          // matters together with samePlaylist in the checks below.
          AudioItem currentItem = samePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
          int itemCount = this.owner.playlist.size();
          // isCancelled is checked before each item, so onStop's cancel ends the loop between
          // items.
          for (int index = 0; (index < itemCount) && (!isCancelled()); index++)
          {
            AudioItem item = this.owner.playlist.getItem(index);
            if (item != null)
            {
              String url = item.url;
              boolean isCurrent = item.isSameAs(currentItem);
              if (this.owner.cacheService.hasItem(url))
              {
                CacheItem cacheItem = this.owner.cacheService.getItem(url);
                // A complete entry whose file is missing, or when storage is unavailable, is
                // marked incomplete.
                if (cacheItem.complete)
                {
                  if (!((storageAvailable) && (this.owner.isCachedFileAvailable(cacheItem.fileName))))
                  {
                    this.owner.cacheService.setComplete(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                {
                  if ((storageAvailable) && (this.owner.isCachedFileAvailable(cacheItem.fileName)))
                    this.owner.cacheService.setComplete(url, true);
                  else
                    this.owner.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                  changed = true;
                }
                CacheItem.CacheStatus status = cacheItem.status;
                if ((autoDownload) && (status == CacheItem.CacheStatus.QUEUED))
                {
                  if ((item.isCacheable()) && (!item.type.isLiveStream()))
                    this.owner.cacheService.downloadFile(item.url);
                }
                else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
                {
                  this.owner.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                  changed = true;
                }
              }
              // For the current track the status follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused. Any other state leaves it unchanged and skips to the
              // next item.
              if ((samePlaylist) && (isCurrent))
              {
                AudioCacheService cache;
                CacheItem.CacheStatus newStatus;
                if (this.owner.audioService.isPlaying())
                {
                  cache = this.owner.cacheService;
                  newStatus = this.owner.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                }
                else
                {
                  if (!this.owner.audioService.isPaused())
                    continue;
                  cache = this.owner.cacheService;
                  newStatus = CacheItem.CacheStatus.PAUSED;
                }
                cache.setStatus(url, newStatus);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without an audio service only the file existence checks run; no play status is
          // touched.
          int itemCount = this.owner.playlist.size();
          for (int index = 0; (index < itemCount) && (!isCancelled()); index++)
          {
            AudioItem item = this.owner.playlist.getItem(index);
            if (item != null)
            {
              String url = item.url;
              if (this.owner.cacheService.hasItem(url))
              {
                CacheItem cacheItem = this.owner.cacheService.getItem(url);
                if (cacheItem.complete)
                {
                  if ((storageAvailable) && (this.owner.isCachedFileAvailable(cacheItem.fileName)))
                    continue;
                  this.owner.cacheService.setComplete(url, false);
                }
                else
                {
                  if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                    continue;
                  if ((storageAvailable) && (this.owner.isCachedFileAvailable(cacheItem.fileName)))
                    this.owner.cacheService.setComplete(url, true);
                  else
                    this.owner.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Boolean paramBoolean)
    {
      // The list redraws only when the task finished normally and reported a change.
      if ((!isCancelled()) && (paramBoolean.booleanValue()) && (this.owner.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = this.owner.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
    }
  }
}
