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
 * An activity for playing music.
 */
public class Audio607261
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable uses
     * it to check whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();
    /**
     * -1 means the station id has not been looked up yet. onCreate fills it from AppInfo, and the
     * share actions use it to fall back to the station name.
     */
    int stationId = -1;
    /**
     * Holds the ringtone request across the permission dialogs: 1 is ringtone, 2 notification
     * sound and 3 alarm sound, matching the context-menu group ids. -1 means no request is
     * pending, and every path that ends a request resets it.
     */
    private int pendingPermRequest = -1;
    /**
     * Track position that goes with pendingPermRequest; it is set and cleared together with that
     * field.
     */
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences each time onStart runs.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private int toolbarSwatch;
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors before it matters; used to tint the play, pause, previous and
     * next buttons, the title and both time labels, and any shuffle or repeat indicator that is
     * switched on.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for shuffle and repeat indicators that are switched off; applyThemeColors derives it
     * from the toolbar theme and the accent colour.
     */
    private int iconColor = 0xdfffffff;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can stay non-null after
     * onStop unbinds. Every use either checks it for null or sits behind isPlayingThisPlaylist,
     * which does.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is created each time the cache service connects, and onStop cancels it.
     */
    private CacheSyncTask syncTask;
    private AudioCacheService audioCacheService;
    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop, so onStart does not bind a second
     * time while a bind is still connecting.
     */
    private boolean bindRequested = false;
    /**
     * Guards the cache bind in onStart and the unbind in onStop.
     */
    private boolean cacheBound;
    /**
     * Inflated once in onCreateDialog for dialog 2. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is meant to be visible. It is saved across recreation,
     * cleared by the dialog's OK button and cancel listener, and also chooses a zero max age for
     * the playlist reload in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * These flags gate both the creation of context-menu entries and their handling in
     * onContextItemSelected.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    /**
     * When true, the next playlist install plays track 0 unless autoPlayTrack asks for a specific
     * track; onCreate sets it false.
     */
    private boolean startPlayOnLoad;
    /**
     * Flipped by each blinker tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkState = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted by the track-info
     * callbacks run on the UI thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none. It is used once, by
     * whichever of onServiceConnected and refreshList reaches it first with both a playlist and a
     * service, and then reset.
     */
    private int autoPlayTrack = -1;
    /**
     * The playlist shown on screen. After onServiceConnected or a manager broadcast it may be the
     * same object the service plays, so index changes made through one are seen by the other.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioStatusInfo.StatusListener pendingCache;
    /**
     * The trackInfo fields hold the contents of the track-info dialog. They are written by
     * showTrackInfoDialog, read by onPrepareDialog and carried through the saved-state bundle, so
     * a recreated activity can show the same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being looked up while the progress dialog is up. It is saved as
     * a parcelable, so onCreate can tell that a lookup was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running detail lookup. The progress dialog's cancel listener and onDestroy cancel it
     * with interruption.
     */
    TrackInfoTask infoTask;
    /**
     * A live-stream URL equal to this value skips the metadata lookup in onPrepareDialog, and the
     * dialog then opens with no stream data. It is kept across recreation under the LastBad7Html
     * key.
     */
    volatile String lastBadHtml;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * True when the resource arrays say the playlist must be expanded by the playlist manager. It
     * decides between manager loading and direct building in onCreate, the reload in onRestart and
     * the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set when the activity hands over a retained instance during a configuration change, and
     * reset in onPause.
     */
    private boolean isRetained;
    /**
     * Last text passed to setTrackTitle. Several handlers compare it with the no_track string to
     * decide whether to replace the visible title.
     */
    private String
            statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Records that the refresh progress action should show but the menu item did not exist yet;
     * onCreateOptionsMenu replays it.
     */
    private boolean refreshPending;
    /**
     * Refresh menu item, or null when the menu is not built or refreshing is not offered.
     */
    private MenuItem refreshItem;
    /**
     * Whether the refresh menu item is kept; it is true only for expandable playlists.
     */
    private boolean needRefresh;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder only carries a reference to the service, so the live instance is read
            // from it here.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The UI was showing the stopped state until now; it can now show real position,
            // duration and title.
            refreshPlaybackUi();

            // A playlist that was already paused on entry starts the blinking time display, as a
            // Paused broadcast would.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused))
                if (blinker != null) {
                    blinker.start();
                }

            // Reconciles the two playlists. A service with no tracks adopts this screen's
            // playlist. If both hold the same playlist, the screen adopts the service's object so
            // both share the current index and player state. If the service plays another
            // playlist, it is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist p = audioService.getPlaylist();

                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(p)) {
                    // Swapping to the service's instance means later setCurrentIndex calls here
                    // act on the list the service plays.
                    playlist = p;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(p);
                }

                // An explicit track from the launch intent wins over startPlayOnLoad. Both are
                // cleared, so the request plays at most once even if the service reconnects.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayOnLoad = false;
                } else if (startPlayOnLoad) {
                    playTrackAt(0);
                    startPlayOnLoad = false;
                }
            }

            // The indicators are repainted from the saved preferences, because the playlist
            // reconciliation above may have replaced the object whose modes they showed.
            Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
            updateShuffleIndicator(savedShuffleMode);
            Playlist.RepeatMode savedRepeatMode = getRepeatMode();
            updateRepeatIndicator(savedRepeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the audio service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // These two calls run before the sync task starts, so the task works on the cache data
            // they select.
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.prefetch("Audio607261_cache.dat");

            // The task reads activity fields from its background thread, so the reference is set
            // before execute.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio607261.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropped together with the binding, since it belongs to the cache service.
            pendingCache = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible. Nothing happens while the
     * view has not been looked up. stopBlinking stops the controller and leaves the label visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once a second. It reschedules itself only while isPlaying is true, so
     * pausing or stopping ends the polling after one more tick. A position of -1 means unknown and
     * is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // refreshPlaybackUi posts the first run; after that each run schedules the
                    // next one.
                    seekBar.postDelayed(progressRunnable, 1000);
                }

                return;
            }
        }
    };

    /**
     * Builds "Title (Artist, Album, Year)" and leaves out missing parts. For example, title
     * "Song", no artist, album "LP" and year "1999" give "Song (LP, 1999)". A radio item also gets
     * its URI after a space. With no title, only the URI is used. A non-empty result passes through
     * the listening_to string; an empty one stays empty, so the caller can use the station name.
     */
    private String getListeningToText(AudioItem item) {
        // An empty result tells callers such as the share actions to use the station name instead.
        String currentText = "";

        if (item != null) {
            String itemTitle = item.title;

            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The parenthesis is added only when at least one of artist, album or year exists;
                // a bare title like "Song" stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";

                    if (hasArtist) {
                        itemTitle += artist;

                        if (hasAlbum) {
                            itemTitle += ", " + album;
                        }

                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            itemTitle += album;

                            if (hasYear) {
                                itemTitle += ", " + year;
                            }
                        } else if (hasYear) {
                            itemTitle += year;
                        }
                    }

                    itemTitle += ")";
                }

                currentText = itemTitle;

                if (item.hasShareableUrl()) {
                    if (currentText.length() > 0) {
                        currentText += " ";
                    }

                    currentText += item.url;
                }
            } else {
                // With no title, the URL alone is used, and it still goes through listening_to
                // below.
                String itemUri = item.url;

                if ((itemUri != null) && (itemUri.length() > 0)) {
                    currentText = item.url;
                }
            }
        }

        return currentText.length() > 0 ? getString(R.string.listening_to, currentText) : currentText;
    }

    /**
     * Runs the storage step of a ringtone request after the write-settings step has passed. The
     * request is stored first, because the rationale dialog and onRequestPermissionsResult both
     * finish it later from these fields. With the permission already granted, request code 1, 2 or
     * 3 maps straight to setRingtone with the ringtone, notification or alarm type.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingPermRequest = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If the user has declined before, an explanation dialog comes first. OK then asks for
            // the permission using the stored request code, while Cancel or dismissal clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio607261.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // The request code doubles as the ringtone kind, so onRequestPermissionsResult can
                // tell which type to set.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared only on the granted path; the other paths finish in the dialog listeners or
            // in onRequestPermissionsResult.
            pendingPermRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. Its answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and a not-loaded reply
     * leads to expandPlaylist. onCreate passes one day, or zero when a track-info dialog is being
     * restored; onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent(
                "com.dorvezo.everglow.adios.Audio607261.PlaylistManager.action.LOAD", null, this, Audio607261_PlaylistManager.class
        );
        loadIntent.putExtra(
                "com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME", "Audio607261_playlist.json"
        );
        loadIntent.putExtra(
                "com.dorvezo.everglow.adios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs
        );
        startService(loadIntent);
    }

    /**
     * Finishes a detail lookup: it closes the progress dialog (id 3) and opens the track-info
     * dialog (id 2) with the item's title and description plus any stream statistics. infoTask and
     * pendingItem are cleared first, so a later save no longer records a lookup in progress.
     */
    void showTrackInfoDialog(final AudioItem item, final LoadResult result) {
        infoTask = null;
        pendingItem = null;

        // The dialog work is posted to the UI-thread handler instead of being run directly.
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String text = "";

                // A null or empty result leaves only the item's own title and description in the
                // dialog.
                if ((result != null) && (result != LoadResult.empty())) {
                    String nl = System.getProperty("line.separator");

                    if (result.getStreamTitle().length() > 0) {
                        // The stream's current title is placed under the item title after a blank
                        // line.
                        trackInfoTitle = item.title + nl + nl + result.getStreamTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // A nonzero status is shown as online and zero as offline. The other lines
                    // fill the listener counts and bitrate into format strings.
                    text += getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    text += nl;
                    text += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                    text += nl;
                    text += getString(R.string.metadata_peak_listeners, result.peakListeners);
                    text += nl;
                    text += getString(R.string.metadata_max_listeners, result.maxListeners);
                    text += nl;
                    text += getString(R.string.metadata_bitrate, result.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }

                // Stays empty when there is no result, which makes onPrepareDialog hide the whole
                // stream section.
                trackInfoShoutcast = text;
                // Artist, album and year are cleared so no values remain from an earlier dialog;
                // this path never supplies them, so their sections are hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // Each newly opened dialog starts scrolled to the top; only a saved instance state
                // restores another offset.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isDifferentFromLastBad(item.url);
            }
        };

        if (handler != null) {
            handler.post(r);
        }
    }

    /**
     * Paints the shuffle button. SHUFFLE only retints whatever drawable the button has with the
     * accent colour. SEQUENTIAL and every other mode reset the drawable to the shuffle icon and
     * use the icon colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local list is shuffled first. The service's list is shuffled only when isSamePlaylist reports
     * it differs from the local one, so a shared list is not shuffled twice. commit() writes the
     * mode synchronously under the key read by loadSavedShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list is read only after the local one is changed, so the isSamePlaylist
        // check below compares against the updated local list.
        Playlist p = null;

        if (audioService != null) {
            p = audioService.getPlaylist();
        }

        if (p != null) {
            p.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !p.isSamePlaylist(playlist)) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name()).commit();
            }
        }

        // Clicks on the indicator pass a message; menu selections pass null and change the mode
        // silently.
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Paints the repeat button. ONE_TRACK uses the repeat-one icon in the accent colour,
     * ALL_TRACKS the plain repeat icon in the accent colour, and OFF or any other value the plain
     * icon in the icon colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service is updated through its own setter, then the local playlist and
     * then the indicator. The mode is committed under REPEAT_MODE, which loadSavedRepeatMode reads
     * back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name()).commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissal without a button goes to the separate cancel listener.
     */
    private void showConfirmDialog
            (String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        dialog.create().show();
    }

    /**
     * Shows exactly one of play and pause. A service that is playing some other playlist still
     * shows play here, because the flag is combined with isPlayingThisPlaylist. Missing button
     * references are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted. Any other value throws
     * IllegalArgumentException, so new ringtone kinds need a case here too.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved in
     * onSaveInstanceState and compared by the broadcast handlers.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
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
     * False when there is no service or no playlist; otherwise the answer comes from
     * Playlist.isSamePlaylist, not from object identity.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Before Android M the write-settings permission was granted at install, so the check is
     * skipped there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as a phone. Only a manager reporting PHONE_TYPE_NONE hides
     * the ringtone entry and blocks setting a ringtone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save the
     * result to the playlist file. The new Playlist is built from name, modes and owner only and
     * handed over through setCurrentPlaylist before the intent goes out. The refresh progress
     * action stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.dorvezo.everglow.adios.Audio607261.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio607261_PlaylistManager.class
        );

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same name as in onCreate, so a playlist built either way carries the same name.
        builder.name = "Audio607261/" + "playlist_" + 4;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist p = builder.build();

        Audio607261_PlaylistManager.setCurrentPlaylist(p);

        expandIntent.putExtra(
                "com.dorvezo.everglow.adios.PlaylistManager.extra.FILES_RES_ID", R.array.Audio607261_track_files
        );
        expandIntent.putExtra(
                "com.dorvezo.everglow.adios.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio607261_track_titles
        );
        expandIntent.putExtra(
                "com.dorvezo.everglow.adios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio607261_track_descriptions
        );
        expandIntent.putExtra(
                "com.dorvezo.everglow.adios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio607261_track_types
        );
        expandIntent.putExtra(
                "com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME", "Audio607261_playlist.json"
        );
        expandIntent.putExtra(
                "com.dorvezo.everglow.adios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true
        );
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Puts the current playlist into the list: a new PlaylistAdapter the first time, otherwise the
     * existing adapter gets the new playlist. The saved scroll position is restored, then a
     * pending auto-play request is served.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio607261
            );
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            boolean samePlaylist;

            // An auto-play request starts playback only when the service is stopped, or paused on
            // a different playlist. A service that is playing, or paused on this playlist, is not
            // interrupted, but the request is still used up.
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (startPlayOnLoad) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // No auto-play request: the early return leaves startPlayOnLoad as it is.
                return;
            }

            startPlayOnLoad = false;
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes. The list position goes to the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.dorvezo.everglow.adios.AudioActivity",
                Context.MODE_PRIVATE
        );
    }

    /**
     * The saved value wins. Because loadSavedRepeatMode supplies OFF as its default, the playlist
     * and service fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode s = loadSavedRepeatMode();

        if (s == null) {
            if (playlist != null) {
                s = playlist.repeatMode;
            } else if (audioService != null) {
                s = audioService.getRepeatMode();
            } else {
                s = Playlist.RepeatMode.OFF;
            }
        }

        return s;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default and the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode s = loadSavedShuffleMode();

        if (s == null) {
            if (playlist != null) {
                s = playlist.shuffleMode;
            } else if (audioService != null) {
                s = audioService.getShuffleMode();
            } else {
                s = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return s;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode s = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeString = prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()
            );
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // constant name.
            s = Playlist.RepeatMode.valueOf(modeString);
        }

        return s;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode s = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeString = prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()
            );
            // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
            // constant name.
            s = Playlist.ShuffleMode.valueOf(modeString);
        }

        return s;
    }

    /**
     * Scrolls back to the row saved by saveListPosition, or to row 0 when nothing has been saved
     * yet.
     */
    private void restoreListPosition() {
        int index;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's player state and current index. commit writes synchronously, so the value is on
     * disk before onPause or the refresh continues.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * One Toast is reused, so repeated indicator taps replace the text on screen instead of
     * queuing a toast per tap.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress. If the options menu is not built
     * yet, the request is remembered and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * refreshPending is cleared even without a menu item, so a hidden spinner is not shown again
     * later.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshPending = false;
    }

    /**
     * Sets accentColor and iconColor and tints the player controls. An argument of -1 means the
     * accent comes from the primary text colour of the toolbar theme; if that theme attribute does
     * not resolve, the previous accent is kept. onCreate calls it with -1 and onToolbarSwatchReady
     * with the selected colour.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int r = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);

            if (r != 0) {
                Context c = ThemeAttributes.createThemedContext(this, r);
                accentColor = ThemeAttributes.getPrimaryTextColor(c);
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        // The icon colour starts equal to the accent and becomes the toolbar theme's secondary
        // text colour for that accent when the theme resolves.
        iconColor = this.accentColor;
        int r = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);

        if (r != 0) {
            Context c = ThemeAttributes.createThemedContext(this, r);
            iconColor = ThemeAttributes.getSecondaryTextColor(c, this.accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, an item at a valid index, a track
     * that is not a live stream, and a phone when the type is ringtone. The first failing check
     * shows a long toast and stops. Otherwise SetRingtoneService does the work from the item, the
     * playlist folder and the type, and reports through broadcasts that SetRingtoneReceiver
     * listens for.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    if (!isPhoneDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.dorvezo.everglow.adios.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.dorvezo.everglow.adios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.dorvezo.everglow.adios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestWriteSettingsPermission uses for the system
        // write-settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With write access granted, the stored request goes on to the storage-permission
                // step. A request cleared meanwhile by a dialog does nothing.
                if ((pendingPermRequest != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingPermRequest, pendingTrackIndex);
                }
            } else {
                pendingPermRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        // The superclass always sees the result, including codes handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar. Play hands this playlist to the service and starts it at the current
     * index. Previous and next move the service only when it plays this playlist, and otherwise
     * only move the local current index. The indicators cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always makes this screen's playlist the service's playlist, replacing
                    // anything else it was playing.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass()
                    );
                    // With no playlist the index sent is 0.
                    playIntent.putExtra("com.dorvezo.everglow.adios.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dorvezo.everglow.adios.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass()
                    );
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()
                    );
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass()
                    );
                    startService(prevIntent);
                } else {
                    // Nothing is playing from this list, so only the highlighted current row
                    // moves, and the whole list is redrawn to show it.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass()
                    );
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two modes. Repeat cycles OFF, then ONE_TRACK, then
                // ALL_TRACKS, and back to OFF.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The menu item id is the track position and the group id selects the action.
     * onCreateTrackContextMenu builds items this way, and every case here reads them back in the same
     * way. An item id of -1, or an unknown group, goes to the superclass. Every handled group
     * returns true, even when its guards let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            Intent commandIntent = null;

            switch (item.getGroupId()) {
                // Groups 1 to 3 set a track as ringtone, notification or alarm sound.
                // Write-settings access is checked first; if missing, the system settings screen
                // is opened, and onActivityResult resumes with the storage-permission step.
                case 1:
                    if (showRingtoneItem) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }

                    break;

                case 2:
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }

                    break;

                case 3:
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }

                    break;

                // Shares the track as plain text. An item with no title and no URL gives an empty
                // text, which is replaced by the station name.
                case 4:
                    if (showShareItem) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                String text = getListeningToText(audioItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getStationName(this, stationId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;

                // Opens the progress dialog; onPrepareDialog then starts the detail lookup for
                // pendingItem.
                case 6:

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Both play groups start the chosen track the same way.
                case 14:
                case 15:
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Stop and pause, groups 17 and 16, act only when the chosen row is the current
                // track of the playlist the service is playing; otherwise nothing is sent.
                case 17:
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        commandIntent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass()
                        );
                    }

                    break;

                case 16:
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        commandIntent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass()
                        );
                    }

                    break;

                // Resets a track to its start. For the track now playing from this playlist, the
                // service seeks to 0 as well. For any other track, only the cached progress is
                // reset, which needs a bound cache service.
                case 18:
                    boolean changed = false;

                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                String uri = playlist.getUri(trackIndex);
                                audioCacheService.setProgress(uri, 0);
                            }

                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(trackIndex);
                                audioCacheService.setProgress(uri, 0);
                                changed = true;
                            }
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }

                    break;

                // Queues a download for a cacheable, non-live item. A bound cache service is
                // called directly; otherwise the download intent is sent by the shared
                // startService step at the end, with autoplay off.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if ((audioItem != null) && audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    commandIntent = new Intent(
                                            "com.dorvezo.everglow.adios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class
                                    );
                                    commandIntent.putExtra(
                                            "com.dorvezo.everglow.adios.extra.FROM_URI", audioItem.url
                                    );
                                    commandIntent.putExtra(
                                            "com.dorvezo.everglow.adios.extra.AUTOPLAY", false
                                    );
                                } else {
                                    audioCacheService.downloadFile(audioItem.url);
                                }
                            }
                        }
                    }

                    break;

                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }

                    break;

                // Downloads a cacheable, non-live item and plays it when done. The play intent is
                // wrapped in a PendingIntent with its own generated request code, and it carries a
                // second PendingIntent that reloads this playlist file, so the service can rebuild
                // the playlist before playing.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if ((audioItem != null) && audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                int requestCode = IdGenerator.nextId();
                                Playlist p = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent(
                                        "com.dorvezo.everglow.adios.audio.action.PLAY", null, this, AudioService.class
                                );
                                playIntent.putExtra("com.dorvezo.everglow.adios.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.dorvezo.everglow.adios.extra.PLAYER_TYPE", 0);

                                if (p != null) {
                                    playIntent.putExtra("com.dorvezo.everglow.adios.extra.PLAYLIST_ID", p.id);
                                }

                                playIntent.putExtra(
                                        "com.dorvezo.everglow.adios.extra.PLAYLIST_MANAGER_PREFIX", Audio607261_PlaylistManager.getActionPrefix()
                                );

                                if ((title != null) && !title.isEmpty()) {
                                    playIntent.putExtra(
                                            "com.dorvezo.everglow.adios.extra.TITLE", title
                                    );
                                }

                                // The reload intent targets the same playlist file that
                                // loadPlaylist and savePlaylist use.
                                Intent load = Audio607261_PlaylistManager.createLoadIntent(
                                        this, "Audio607261_playlist.json"
                                );
                                PendingIntent loadPlaylist = PendingIntent.getService(
                                        this, IdGenerator.nextId(), load, 0
                                );
                                playIntent.putExtra(
                                        "com.dorvezo.everglow.adios.extra.PLAYLIST_LOAD_INTENT", loadPlaylist
                                );
                                // With flags 0, a PendingIntent matching an existing one is
                                // reused; the request codes from IdGenerator are meant to keep
                                // them apart.
                                PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);

                                if (pi != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.url, false, true, pi);
                                    } else {
                                        commandIntent = new Intent(
                                                "com.dorvezo.everglow.adios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class
                                        );
                                        commandIntent.putExtra(
                                                "com.dorvezo.everglow.adios.extra.FROM_URI", audioItem.url
                                        );
                                        commandIntent.putExtra(
                                                "com.dorvezo.everglow.adios.extra.AUTOPLAY", true
                                        );
                                        commandIntent.putExtra(
                                                "com.dorvezo.everglow.adios.extra.AUTOPLAY_INTENT", pi
                                        );
                                        // This command is sent here and then cleared, so the
                                        // shared startService below does not send it a second
                                        // time.
                                        startService(commandIntent);
                                        commandIntent = null;
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                    break;

                // Deletes the cached copy, through the bound service if there is one, otherwise
                // through an intent sent below.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                commandIntent = new Intent(
                                        "com.dorvezo.everglow.adios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class
                                );
                                commandIntent.putExtra("com.dorvezo.everglow.adios.extra.FROM_URI", audioItem.url);
                            } else {
                                audioCacheService.deleteCache(audioItem.url);
                            }
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Only actions that could not call a bound service directly leave an intent here.
            if (commandIntent != null) {
                startService(commandIntent);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio607261_activity_title);
        // The stub is replaced with the music controls layout. NO_ID keeps the id that the
        // inflated layout declares instead of overriding it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }

        ImageButton button = null;

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need a listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView; it is used without a null check here and in
        // several handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) stationId = AppInfo.getStationId(this);

        boolean saved = false;

        // Restores the dialog and refresh state saved by onSaveInstanceState. saved becomes true
        // when either the track-info dialog was showing or a lookup was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            saved = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) saved = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 means no track was requested.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlayOnLoad = false;

        // When no load is running, an expandable playlist is requested from the manager and
        // arrives later by broadcast, while a fixed playlist is built at once from the resource
        // arrays. When a load is already running, no second one starts, and the result is expected
        // from the load in progress.
        if (Audio607261_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio607261_track_types, R.array.Audio607261_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Zero forces a reload when a track-info dialog or lookup is being restored.
                long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;

                if (showingTrackInfo || saved) {
                    maxAgeMillisecs = 0;
                }

                loadPlaylist(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio607261/" + "playlist_" + 4;
                builder = builder.fromResources(this,
                        R.array.Audio607261_track_files,
                        R.array.Audio607261_track_titles,
                        R.array.Audio607261_track_descriptions,
                        R.array.Audio607261_track_types
                );
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // Modes come from the saved preferences, so a rebuilt list keeps the user's
                // shuffle and repeat choice.
                playlist = builder.build();
                refreshList();
            }
        } else {
            // After recreation these flags came from the bundle; only a fresh start recomputes
            // them.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio607261_track_types, R.array.Audio607261_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio607261_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attachAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (d != null) {
            rotation = d.getRotation();
        }

        // -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies a colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        DialogInterface.OnCancelListener cancelListener;
        ProgressDialog progressDialog;

        switch (id) {
            // Dialog 2 is the track-info view. Both the OK button and cancelling clear
            // showingTrackInfo, so it is not shown again after recreation.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                                .setCancelable(true).setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;

            // Dialog 3 is the indeterminate progress dialog shown while details load. Cancelling
            // it stops the lookup and removes the dialog, so the next showDialog(3) builds a fresh
            // one.
            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar as an icon, or removed entirely when sharing
        // is off.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for playlists the manager can rebuild, and a spinner
        // requested before the menu existed is shown now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.attachAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops any running detail lookup before the activity goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        // Dropped here rather than in onStop, because the service reference is still used while
        // stopped and only the binding ends in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // The shuffle items change the mode but report unhandled, so the superclass also
            // receives them.
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The scroll position is saved before the playlist is replaced, so refreshList can
            // return to it after the expansion broadcast.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Repeat items count as handled only when there is a playlist; otherwise they pass to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()
                    );
                    startService(stopIntent);
                }

                break;

            // Shares what the service is playing, even from another playlist, when it has a track;
            // the no_track placeholder text is not shared. Without a service track, the local
            // current item is used. If both give nothing, the station name is shared.
            case R.id.share:
                String text = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text += getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += audioItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = getListeningToText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getStationName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;

            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause and restored when the list is next filled.
        saveListPosition();
        isRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the track-info view from the trackInfo fields. Each of the artist, album, year,
        // stream and description sections shows heading, divider and text only when its value is
        // non-empty, and hides all three otherwise. A missing title shows the track_has_no_title
        // text.
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                View v = null;
                TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (t != null) {
                    t.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                v = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                t = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (t != null) {
                        t.setText(trackInfoArtist);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                t = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (t != null) {
                        t.setText(trackInfoAlbum);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                t = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (t != null) {
                        t.setText(trackInfoYear);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (t != null) {
                        t.setText(trackInfoShoutcast);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                t = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (t != null) {
                        t.setText(trackInfoDescription);
                        t.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description text has been laid
                        // out; before that, the saved offset could be beyond the content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingItem != null) {
                AudioItem item = pendingItem;

                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.url)) {
                        pendingItem = item;
                        AudioItemCallback callback =
                                new AudioItemCallback(this, item);
                        MetadataLoadTask mltask =
                                new MetadataLoadTask(callback);
                        infoTask = mltask;
                        mltask.execute(item.url);
                    } else {
                        showTrackInfoDialog(item, LoadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    DetailsLoadedCallback callback =
                            new DetailsLoadedCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;

                        try {
                            String uri = item.url;
                            String folder = playlist != null ? playlist.folder : null;

                            if ((folder != null) && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            // openFd throws IOException when the asset is missing or stored
                            // compressed. The catch then drops the lookup and posts
                            // TrackInfoRunnable for the item.
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        infoTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                // Without a pending item there is nothing to look up, so the failure runnable is
                // posted.
                if (handler != null) {
                    handler.post(new TrackInfoFailedRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current saved shuffle and repeat modes each
        // time the menu is shown.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();

            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                MenuItem shuffleModeOn = shuffleModeMenu.findItem(
                        (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );

                if (shuffleModeOn != null) {
                    shuffleModeOn.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();

            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the fallback if the mode matches none of the cases.
                int repeatId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatItem = repeatModeMenu.findItem(repeatId);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the ringtone kinds sent by setRingtoneWithPermission. A denial
        // or an empty result array only clears the pending request.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared for every code, including those passed to the superclass.
        pendingPermRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After a stop, an expandable playlist is refreshed from the manager's last status:
        // EXPANDED expands again, SAVED reloads the file if it is less than a day old, and any
        // other status leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus ps = Audio607261_PlaylistManager.readStatus(this);

            if (ps == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (ps == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is handing over a retained instance during a configuration
        // change.
        isRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a lookup in progress stores the item; onCreate treats its presence as a reason to
        // force a fresh playlist load.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view, because trackInfoScrollY is
        // otherwise updated only when a new dialog resets it to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read each time the screen starts.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binding with an explicit START action and auto-create creates the service if needed.
        // bindRequested blocks a second bind until onStop clears it.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent(
                    "com.dorvezo.everglow.adios.audio.action.START", null, this, AudioService.class
            );
            startIntent.putExtra(
                    "com.dorvezo.everglow.adios.extra.PLAYER_TYPE", 0
            );
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver field is null after onStop, so every onStart registers each receiver
        // exactly once and every onStop unregisters it.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvezo.everglow.adios.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvezo.everglow.adios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvezo.everglow.adios.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvezo.everglow.adios.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvezo.everglow.adios.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvezo.everglow.adios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvezo.everglow.adios.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvezo.everglow.adios.Audio607261.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvezo.everglow.adios.Audio607261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvezo.everglow.adios.Audio607261.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvezo.everglow.adios.Audio607261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvezo.everglow.adios.Audio607261.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the stopped state until onServiceConnected refreshes the controls again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Writes the current playlist back to the file unless the manager is already saving it.
        if (playlistExpandable && !Audio607261_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelled before the cache service is unbound, since the task calls that service from
        // its background thread.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // A bind that is still pending is undone too. bindRequested is reset together with
        // serviceBound.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next refresh looks the views up again; refreshPlaybackUi then also takes
        // the service's title again because titleView is null.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int selected) {
        // A swatch of -1 keeps the bar background as it is; the selected colour is still passed
        // on, where -1 means using the theme colour.
        if (swatch != -1) {
            this.toolbarSwatch = swatch;
            LinearLayout bottomBar = (LinearLayout) findViewById(R.id.music_controls);

            if (bottomBar != null) {
                bottomBar.setBackgroundColor(this.toolbarSwatch);
            }
        }

        applyThemeColors(selected);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds a track's context menu. Each entry uses the action as group id and the row position
     * as item id, which is how onContextItemSelected reads them back. The cache-related entries
     * are added by PlaylistAdapter.addCacheEntries.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem item = null;

        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);

                if (item != null) {
                    // The track-info entry is offered only when the row has an item; without one
                    // the header falls back to a generic title.
                    menu.setHeaderTitle(item.title);
                    menu.add(6,
                            position,
                            0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry is offered only on phones, matching the check in setRingtone.
                if (showRingtoneItem && isPhoneDevice()) {
                    menu.add(1,
                            position,
                            0,
                            R.string.audio_context_menu_ringtone);
                }

                if (showNotificationItem) {
                    menu.add(2,
                            position,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (showAlarmItem) {
                    menu.add(3,
                            position,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (showShareItem) {
                    menu.add(4,
                            position,
                            0,
                            R.string.audio_context_menu_share);
                }

                PlaylistAdapter.addCacheEntries(menu, position, playlist, audioService, audioCacheService);
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio607261_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores the request like setRingtoneWithPermission, then asks the user to open the system
     * screen that grants this app write-settings access. The screen is started for result with
     * code 50, which onActivityResult handles. Declining or dismissing clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingPermRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS
                                );
                                // The package: URI opens the settings screen for this one app
                                // instead of the full list.
                                intent.setData(
                                        Uri.parse("package:com.dorvezo.everglow.adios")
                                );
                                startActivityForResult(
                                        intent, 50
                                );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showConfirmDialog(
                getString(R.string.write_settings_permission_request), clickListener, cancelListener
        );
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent,
     * since the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.dorvezo.everglow.adios.Audio607261.PlaylistManager.action.SAVE", null, this, Audio607261_PlaylistManager.class
        );
        saveIntent.putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME", "Audio607261_playlist.json");
        Audio607261_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the given playlist to the service, keeping the service's current track selected when possible.
    private void setPlaylistFromService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist current = audioService.getPlaylist();

            if (current != null) {
                Playlist.validate();

                // An identical object needs no remapping. A service playing an unrelated playlist
                // is left untouched, and the method returns without giving it the new one.
                if (!current.isIdenticalTo(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = current.getCurrentIndex();

                    // The service's own index is trusted only when its item matches the service's
                    // current item. Otherwise the current item is found in the new list, first as
                    // an item and then by its URL; with no current item, the index becomes -1.
                    if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is not valid in the new list, such as -1, leaves the new
                    // list's current track unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's player state so the list shows the right play or pause
                // state for the current row.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Selects and plays one track of this playlist. The item is read through the list adapter, so
     * nothing plays before refreshList has created it. The service gets this playlist and a play
     * intent with the index. If the service is not bound yet, the same intent also binds it, so
     * onServiceConnected refreshes the UI.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass()
            );
            playIntent.putExtra("com.dorvezo.everglow.adios.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing titleView makes the next refreshPlaybackUi take the new track's title from
            // the service instead of keeping the old one.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Brings the player bar in line with the service. When there is no service or it plays another
     * playlist, everything resets to a disabled, stopped display. Otherwise the seek bar range,
     * position, times and title come from the service, and polling starts if it is playing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The list is redrawn so no row still shows a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                // The title is replaced only when the view was dropped, for example in onStop or
                // playTrackAt, or when it shows the no_track text; otherwise text set by
                // broadcasts is kept.
                if (titleView != null) {
                    if ((statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                } else {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int position = audioService.getPosition();
                String currentTimeText;

                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTimeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    currentTimeText = "0:00";
                }

                setCurrentTimeText(currentTimeText);
                duration = audioService.getDuration();
                String totalTimeText;

                // A duration of -1 means unknown and is shown as 0:00.
                if (duration != -1) {
                    totalTimeText = TimeFormatter.format(duration);
                } else {
                    totalTimeText = "0:00";
                }

                setTotalTimeText(totalTimeText);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only user drags seek, and only when the service is playing this playlist; the time
            // label follows the thumb in either case.
            SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            };
            seekBar.setOnSeekBarChangeListener(listener);

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Does nothing until the current-time view has been looked up.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False for a null URL, so a live stream without a URL never starts a metadata lookup.
     */
    private boolean isDifferentFromLastBad(final String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * Brings cache entries for this playlist's tracks in line with the files on disk and with the
     * service's playback state, on a background thread. doInBackground reads the activity's fields
     * directly and returns whether any entry changed; onPostExecute then redraws the list unless
     * the task was cancelled. The loops check isCancelled, so onStop ends the work between tracks.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Audio607261 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean online = CachePreferences.isDownloadingAllowed();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty placeholder stands in as
                    // the current item for the isSameAs checks.
                    AudioItem current = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.isSameAs(current);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);

                                if (ci.complete) {
                                    boolean cacheExists = false;

                                    // File existence is checked only while caching is enabled.
                                    // Otherwise cacheExists stays false, so complete entries are marked
                                    // incomplete and DOWNLOADED entries drop to NONE.
                                    if (cacheEnabled && (activity.audioCacheService != null) && (ci.fileName != null) && (ci.fileName.length() > 0)) {
                                        cacheExists = new File(activity.audioCacheService.getFilePath(ci.fileName)).exists();
                                    }

                                    if (!cacheExists) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A finished download that is not marked complete becomes
                                    // complete if its file exists, and goes back to NONE
                                    // otherwise.
                                    if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean cacheExists = false;

                                        if (cacheEnabled && (activity.audioCacheService != null) && (ci.fileName != null) && (ci.fileName.length() > 0)) {
                                            cacheExists = new File(activity.audioCacheService.getFilePath(ci.fileName)).exists();
                                        }

                                        if (cacheExists) {
                                            activity.audioCacheService.setComplete(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                CacheItem.CacheStatus status = ci.status;

                                // Queued entries start downloading only when downloading is
                                // allowed. A PLAYING or STREAMING mark on any track other than the
                                // service's current one becomes STOPPED.
                                if ((online) &&
                                        (status == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING) ||
                                        (status == CacheItem.CacheStatus.STREAMING)) {
                                    if (!playingThisPlaylist || !isCurrent) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. A stopped service changes
                            // nothing.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file checks run, and no playback marks
                    // are changed.
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.url;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);

                                if (ci.complete) {
                                    boolean cacheExists = false;

                                    if (cacheEnabled && (activity.audioCacheService != null) && (ci.fileName != null) && (ci.fileName.length() > 0)) {
                                        cacheExists = new File(activity.audioCacheService.getFilePath(ci.fileName)).exists();
                                    }

                                    if (!cacheExists) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean cacheExists = false;

                                    if (cacheEnabled && (activity.audioCacheService != null) && (ci.fileName != null) && (ci.fileName.length() > 0)) {
                                        cacheExists = new File(activity.audioCacheService.getFilePath(ci.fileName)).exists();
                                    }

                                    if (cacheExists) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    if (activity.audioCacheService == null) {
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            boolean changed = result;

            // A changed result redraws the list so the rows show the new cache states.
            if (!isCancelled()) {
                if (changed && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. Loaded and expanded playlists replace the screen's
     * playlist and are passed on to the service. A failed load starts an expansion, and an
     * expansion error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dorvezo.everglow.adios.Audio607261.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean replaceAll = false;
                Playlist p;

                if (audioService != null) {
                    Playlist service = audioService.getPlaylist();
                    // Worked out before the local playlist is replaced: the service takes the new
                    // list outright when it has none or was playing the old local one.
                    replaceAll = service == null ? true : service.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                p = Audio607261_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    // The saved modes are applied to the loaded list, since the file may hold
                    // other values.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the list back with the modes just applied.
                    savePlaylist();

                    if (replaceAll) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.dorvezo.everglow.adios.Audio607261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The file could not be loaded, so the playlist is rebuilt from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.dorvezo.everglow.adios.Audio607261.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without a save here, because the expand request already
                // asked the manager to save.
                boolean replaceAll = false;
                Playlist p;

                if (audioService != null) {
                    Playlist service = audioService.getPlaylist();
                    replaceAll = service == null ? true : service.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                p = Audio607261_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (replaceAll) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.dorvezo.everglow.adios.Audio607261.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dorvezo.everglow.adios.Audio607261.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dorvezo.everglow.adios.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dorvezo.everglow.adios.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the player bar from the audio service's broadcasts. Broadcasts are ignored while the
     * service plays another playlist, so this screen never shows another list's progress.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dorvezo.everglow.adios.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dorvezo.everglow.adios.extra.STATE");
                intent.getIntExtra("com.dorvezo.everglow.adios.extra.PLAYER_TYPE", 0);

                // valueOf throws when the state extra is null or not a PlayerState name.
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    // Stopped resets the seek bar and time, shows play and stops blinking. A real
                    // title is blanked, while the no_track text is left in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Preparing shows the new title and the pause button with the time at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Playing refreshes the whole bar, which also starts position polling.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and blinks the time display until playback resumes or
                    // stops.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so each row's playback marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvezo.everglow.adios.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dorvezo.everglow.adios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dorvezo.everglow.adios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. While the service is stopped, a real title already
                // on screen is blanked instead of being replaced by the new text.
                String nowPlayingText = intent.getStringExtra("com.dorvezo.everglow.adios.extra.NOW_PLAYING_TEXT");

                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.dorvezo.everglow.adios.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dorvezo.everglow.adios.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.dorvezo.everglow.adios.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
