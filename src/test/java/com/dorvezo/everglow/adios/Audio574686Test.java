package com.dorvezo.everglow.adios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/** Audio574686 and its track-info callbacks, with the screen started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio574686Test {
    private static java.lang.Process radio;

    private Host host;
    private Audio574686 screen;

    @BeforeClass
    public static void startRadio() throws Exception {
        radio = Host.startRadio();
    }

    @AfterClass
    public static void stopRadio() {
        radio.destroy();
    }

    private void start() {
        host = new Host();
        screen = Robolectric.buildActivity(Audio574686.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        host.settle();
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /** Asks for a track's info from its context menu, as a long press and a choice do. */
    private void askTrackInfo(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateTrackContextMenu(menu, position);
        MenuItem item = menu.size() > 0 ? menu.getItem(0) : menu.add(6, position, 0, "");
        screen.onContextItemSelected(item);
        host.settle();
    }

    private String trackInfo(int id) throws InterruptedException {
        host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsManagersPlaylistAndATapPlays() {
        start();
        RecyclerView list = list();
        assertEquals(5, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Track One", player.getNowPlayingText());
    }

    @Test
    public void liveStreamInfoShowsItsListeners() throws Exception {
        start();
        InputStream listener = new URL("http://localhost:8000/stream").openStream();
        try {
            assertTrue(listener.read(new byte[64]) > 0);
            askTrackInfo(2);
            assertTrue(trackInfo(R.id.shoutcast_text).contains(
                    screen.getString(R.string.metadata_current_listeners, 1, 1)));
            assertTrue(trackInfo(R.id.title_text).endsWith("Adios Live - Test Tone"));
        } finally {
            listener.close();
        }
    }

    @Test
    public void assetInfoShowsTheTrack() throws Exception {
        start();
        askTrackInfo(0);
        assertEquals("Chime", trackInfo(R.id.title_text));
        assertEquals("A short chime from the app", trackInfo(R.id.description_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedStillShowsItsTitle() throws Exception {
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander("Audio574686/playlist_0",
                "Audio574686/playlist_0");
        saved.folder = "missing";
        saved.addTracks(new String[]{"chime.wav"}, new String[]{"Chime"}, new String[]{"Kept"}, new String[]{"asset"});
        new Playlist.PlaylistLoader(saved.build()).save(Robolectric.setupService(AudioService.class),
                "Audio574686_playlist.json");
        start();
        askTrackInfo(0);
        assertEquals("Chime", trackInfo(R.id.title_text));
        assertEquals("Kept", trackInfo(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void noTrackGivesTheErrorToast() {
        start();
        askTrackInfo(99);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(screen).getDialogById(3) == null || !shadowOf(screen).getDialogById(3).isShowing());
    }
}
