/*
 * Plays the tracks of a Playlist with one MediaPlayer at a time and reports each step as a local
 * broadcast. Screens send actions to onStartCommand, which moves the playlist's index and calls
 * playCurrent. playCurrent releases the old player and picks a source: an asset under the
 * playlist's folder, a complete file in the shared audio cache, or the URL. It then prepares the
 * player asynchronously. onPrepared starts playback and goes foreground, onCompletion advances or
 * stops, and onError fails. Every state change goes through setState, which mirrors it into the
 * playlist. The static instance lets playlist managers swap in a reloaded or expanded list on the
 * main thread.
 */
package com.dorvezo.everglow.adios;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist a screen hands it with MediaPlayer, and tells the screens what happens
 * through local broadcasts. Screens bind to it for its state and start it with its actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * setState copies these values into playlist.playerState and sends them by name in
     * STATE_CHANGED, so renaming a constant changes the string receivers get.
     */
    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * The get*Action methods append PLAY, PAUSE, STOP, NEXT or PREVIOUS to this prefix, and
     * onStartCommand compares incoming actions against those results.
     */
    private static final String ACTION_PREFIX = "com.dorvezo.everglow.adios.audio.action.";
    private static final String BROADCAST_PREFIX = "com.dorvezo.everglow.adios.broadcast.";
    private static final String EXTRA_PREFIX = "com.dorvezo.everglow.adios.extra.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * The cache records that every screen shares.
     */
    private static final String SHARED_CACHE_FILE = "audio_cache.dat";

    /**
     * The running service, so that the playlist managers can hand it a reloaded list.
     */
    private static AudioService instance;

    /**
     * onBind returns this for every binding.
     */
    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    /**
     * takeOver posts to this handler because the playlist managers call it from their own threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    /**
     * Null from releasePlayer until the next playCurrent creates a new player.
     */
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * Captured in playCurrent, so getCurrentItem reports the loaded track even if the playlist's
     * index has since moved.
     */
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Taken from the last start intent that carried PLAYER_TYPE and echoed in every STATE_CHANGED
     * broadcast.
     */
    private int playerType;
    /**
     * Set only in onPrepared and cleared in releasePlayer, so hasTrack is false while the state is
     * Preparing.
     */
    private boolean prepared;
    private boolean autoPlay;

    /**
     * Where the next track that is prepared starts, in milliseconds.
     */
    public int startPosition;

    @Override
    public void onCreate() {
        super.onCreate();
        // onDestroy clears this only when it still points here, so a newer instance stays
        // registered.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one with no action, changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // When the extra is missing, the previous playerType is kept.
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        if (action.equals(getPlayAction())) {
            // -1 means no track was named. Paused on index 3, PLAY with 3 or -1 resumes where it
            // left off, while PLAY with 5 sets index 5 and starts that track from its beginning.
            // Without a playlist, PLAY does nothing.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            if (state == PlayerState.Paused && playlist != null
                    && (index == -1 || playlist.isCurrentIndex(index))) {
                resume();
            } else if (playlist != null) {
                playlist.setCurrentIndex(index);
                playCurrent();
            }
        } else if (action.equals(getPauseAction())) {
            pause();
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getNextAction())) {
            // The track changes only when next reports that it moved; otherwise the current player
            // carries on.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        } else if (action.equals(getPreviousAction())) {
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether a list handed over by a playlist manager starts playing when the service is stopped.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : playlist != null ? playlist.getCurrentItem() : null;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * A track is prepared, so its position and duration can be read.
     */
    public boolean hasTrack() {
        return prepared && player != null;
    }

    /**
     * The current track is played from the network rather than from the device.
     */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // A URL track whose file is complete in the shared cache and present on disk plays
        // locally, so it does not count as streaming.
        return item != null && !item.isAsset() && item.type != AudioItem.Type.FILE
                && getCachedFile(item) == null;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        return item.title.length() > 0 ? item.title : item.url;
    }

    public int getPosition() {
        // Returns -1 until a track is prepared; getDuration does the same.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            // The broadcast carries the requested position, not the one the player actually
            // reaches after seeking.
            Intent broadcast = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            broadcast.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            send(broadcast);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * A playlist manager has loaded a list from its file.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        takeOver(loaded);
    }

    /**
     * A playlist manager has expanded a list.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        takeOver(expanded);
    }

    /**
     * When the list is the one being played, the service carries on with it, at the track it is
     * playing. Runs on the main thread, as the players' callbacks do.
     */
    private static void takeOver(final Playlist list) {
        final AudioService service = instance;
        if (service == null || list == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Nothing is carried over when no list is playing, when the list is a different
                // playlist, or when it is the very object already in use.
                if (service.playlist == null || !service.playlist.isSamePlaylist(list)
                        || service.playlist == list) {
                    return;
                }
                AudioItem item = service.getCurrentItem();
                // When the playing track is not found in the new list, the list keeps its own
                // current index.
                int index = item != null ? list.indexOf(item) : -1;
                if (index != -1) {
                    list.setCurrentIndex(index);
                }
                list.repeatMode = service.playlist.repeatMode;
                list.shuffleMode = service.playlist.shuffleMode;
                // Copies the state so the new list agrees with the service; later setState calls
                // write to this list.
                list.playerState = service.state;
                service.playlist = list;
                // A playing or paused service keeps its existing MediaPlayer, and only the list
                // object changes.
                if (service.autoPlay && service.isStopped() && list.size() > 0) {
                    service.playCurrent();
                }
            }
        });
    }

    private void playCurrent() {
        // Releasing first keeps a single MediaPlayer alive and resets prepared.
        releasePlayer();
        currentItem = playlist != null ? playlist.getCurrentItem() : null;
        // With no playlist or no current item, the service just reports Stopped.
        if (currentItem == null) {
            setState(PlayerState.Stopped);
            return;
        }
        // The track-change and now-playing broadcasts go out before the source is set, so screens
        // update even if preparing then fails.
        send(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        Intent text = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        send(text);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU running during playback and needs the WAKE_LOCK
        // permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // The asset path is relative to the playlist's folder, when it has one: folder
                // "intro" and url "a.mp3" open "intro/a.mp3".
                String folder = playlist.folder;
                String path = folder != null && folder.length() > 0
                        ? folder + "/" + currentItem.url : currentItem.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer keeps what it needs from the descriptor, so closing it once
                // setDataSource returns is allowed.
                fd.close();
            } else if (getCachedFile(currentItem) != null) {
                player.setDataSource(getCachedFile(currentItem).getPath());
            } else {
                player.setDataSource(currentItem.url);
            }
            // Preparing is set before prepareAsync, and onPrepared or onError follows later on the
            // main thread.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.error_playing_track, currentItem.title));
        }
    }

    /**
     * The item's file in the shared audio cache, when the cache holds it complete.
     */
    private static File getCachedFile(AudioItem item) {
        // Null when AudioCacheService has no map registered under the shared name. In that case
        // every track plays from its own source.
        AudioCacheMap cache = AudioCacheService.getCache(SHARED_CACHE_FILE);
        if (cache == null || !cache.isCached(item.url)) {
            return null;
        }
        File file = new File(cache.getFilePath(item.url));
        // The record can say complete while the file is gone, so the file is checked on disk too.
        return file.isFile() ? file : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // startPosition is not reset here, so each later track that is prepared also starts at
        // that position unless it is changed.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlayerState.Playing);
        // The service goes foreground only once sound starts; stop and fail remove the
        // notification.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When next does not advance, for example at the end with repeat off, the service stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_playing_track,
                currentItem != null ? currentItem.title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    private void resume() {
        // Resuming needs a prepared player; a track still preparing is not started twice.
        if (hasTrack()) {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        stopForeground(true);
        setState(PlayerState.Stopped);
    }

    private void fail(String message) {
        releasePlayer();
        stopForeground(true);
        setState(PlayerState.Stopped);
        Intent broadcast = new Intent(BROADCAST_PREFIX + "ERROR");
        broadcast.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        send(broadcast);
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * It broadcasts even when the state is unchanged, as when stop is called while already
     * stopped.
     */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        broadcast.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        broadcast.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        send(broadcast);
    }

    private void send(Intent broadcast) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * A plain notification that reopens the screen that owns the playlist.
     */
    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent();
        // When the playlist names no owner screen, the intent gets no class.
        if (playlist != null && playlist.ownerClassName != null) {
            open.setClassName(this, playlist.ownerClassName);
        }
        open.putExtra("fromNotification", true);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE exists only from API 23, so older versions get FLAG_UPDATE_CURRENT alone.
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(content)
                .setOngoing(true)
                .build();
    }
}
