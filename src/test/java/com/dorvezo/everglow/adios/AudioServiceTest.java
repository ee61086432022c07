package com.dorvezo.everglow.adios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService as the host runs it: started with its actions, heard through its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PREFIX = "com.dorvezo.everglow.adios.";
    private static final String BAD_URL = "http://127.0.0.1:9/broken.mp3";

    private final List<String> heard = new ArrayList<String>();
    private AudioService service;

    @Before
    public void setUp() {
        // Every source lasts 5 s and prepares in 10 ms, except BAD_URL, which cannot be opened.
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> source.equals(DataSource.toDataSource(BAD_URL))
                        ? null : new ShadowMediaPlayer.MediaInfo(5000, 10));
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String what = intent.getAction().substring((PREFIX + "broadcast.").length());
                        String state = intent.getStringExtra(PREFIX + "extra.STATE");
                        String text = intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
                        String error = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                        heard.add(what + ":" + (state != null ? state : text != null ? text : error));
                    }
                }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private Playlist playlist(String... urls) {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("test", "test");
        String[] titles = new String[urls.length];
        String[] types = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            titles[i] = "Track " + i;
            types[i] = urls[i].startsWith("http") ? "url" : "asset";
        }
        builder.addTracks(urls, titles, new String[urls.length], types);
        Playlist playlist = builder.build();
        service.setPlaylist(playlist);
        return playlist;
    }

    private void send(String action, int index) {
        Intent intent = new Intent(PREFIX + "audio.action." + action);
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    @Test
    public void playsAnAssetThenAUrlWithStateBroadcasts() {
        Playlist playlist = playlist("chime.wav", "http://localhost:8080/b.mp3");

        send("PLAY", 0);

        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED:Track 0", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Playing"), heard);
        assertTrue(service.isPlaying());
        assertEquals("Track 0", service.getNowPlayingText());
        assertEquals(5000, service.getDuration());

        send("PAUSE", -1);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        send("PLAY", 0);
        assertEquals(AudioService.PlayerState.Playing, service.getState());

        send("NEXT", -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Track 1", service.getNowPlayingText());
        assertTrue(service.isStreaming());

        send("PREVIOUS", -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        send("STOP", -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void theEndOfATrackAdvancesByTheRepeatMode() {
        Playlist playlist = playlist("chime.wav", "http://localhost:8080/b.mp3");

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send("PLAY", 1);
        ShadowLooper.idleMainLooper(5100, TimeUnit.MILLISECONDS);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying() || service.getState() == AudioService.PlayerState.Preparing);

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        ShadowLooper.idleMainLooper(5100, TimeUnit.MILLISECONDS);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        ShadowLooper.idleMainLooper(5100, TimeUnit.MILLISECONDS);
        assertEquals(1, playlist.getCurrentIndex());
        ShadowLooper.idleMainLooper(5100, TimeUnit.MILLISECONDS);
        assertTrue(service.isStopped());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void aReloadedListOfThePlayingPlaylistTakesItsPlaceAtTheSameTrack() {
        playlist("chime.wav", "http://localhost:8080/b.mp3");
        send("PLAY", 1);
        Playlist.PlaylistExpander reloaded = new Playlist.PlaylistExpander("test", "test");
        reloaded.addTracks(new String[]{"http://localhost:8080/new.mp3", "chime.wav", "http://localhost:8080/b.mp3"},
                new String[]{"New", "Track 0", "Track 1"}, new String[3], new String[]{"url", "asset", "url"});
        Playlist loaded = reloaded.build();

        AudioService.onPlaylistLoaded(loaded);
        ShadowLooper.idleMainLooper();

        assertSame(loaded, service.getPlaylist());
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());

        AudioService.onPlaylistExpanded(new Playlist.PlaylistExpander("other", "other").build());
        ShadowLooper.idleMainLooper();
        assertSame(loaded, service.getPlaylist());
    }

    @Test
    public void aTrackThatCannotBePreparedGivesTheErrorBroadcast() {
        playlist(BAD_URL);

        send("PLAY", 0);

        assertTrue(service.isStopped());
        assertTrue(heard.toString(), heard.contains("ERROR:Cannot play Track 0"));
    }
}
