/*
 * Drives Audio607261 from a launcher intent after writing its playlist file with PlaylistLoader,
 * with a Host building the services and settling the looper. start saves a two-track playlist
 * whose second entry comes from the test, creates a new Host, runs the activity to resumed and
 * settles. trackInfo picks group 6 from the second track's context menu and waits through
 * Host.await until the info dialog shows. Dialog fields are read from the latest dialog and must
 * be visible, and the player's state is read through host.service.
 */
package com.dorvezo.everglow.adios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

/**
 * Audio607261's jobs whose code differs from Audio574656's, with the screen started as the
 * launcher starts it: its saved playlist loaded through its own manager, track info through each
 * of its four callbacks, the artist-first share text and its shuffle of the player's list.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio607261Test {
    /**
     * Id and name of the saved playlist; the loaded playlist is compared with one built from it.
     */
    private static final String ID = "Audio607261/playlist_4";
    /**
     * The dialog texts join lines with the platform separator, so the expected strings are built
     * with it.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * Only the address matters here: it is the metadata shadow's key and part of the expected
     * share text.
     */
    private static final String TRACK = "http://127.0.0.1:1/track1.mp3";

    /**
     * Set anew by every start call, so each test gets its own host.
     */
    private Host host;
    private ActivityController<Audio607261> controller;
    private Audio607261 screen;
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void theLauncherStartShowsTheSavedPlaylistAndHandsItToThePlayer() throws Exception {
        start(TRACK, "url");

        // The title and the two rows come from the saved two-track playlist.
        assertEquals("Adios Podcasts", screen.getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        // The expected value is an empty playlist built from the same id and name; its tracks play
        // no part.
        assertTrue(new Playlist.PlaylistExpander(ID, ID).build()
                .isSamePlaylist(host.service(AudioService.class).getPlaylist()));
    }

    @Test
    public void sharingATrackPutsItsArtistBeforeItsAlbum() throws Exception {
        start(TRACK, "url");

        // Group 4 in the track menu is share.
        chooseFromTrackMenu(4);

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The artist, then the album, go in parentheses after the title, followed by the address:
        // Track One (Band, LP).
        assertEquals("Listening to Track One (Band, LP) " + TRACK, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theShuffleButtonTurnsShuffleOnForThePlayerAndKeepsIt() throws Exception {
        start(TRACK, "url");

        screen.findViewById(R.id.indicator_shuffle).performClick();

        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getShuffleMode());
        // The shuffle mode is saved, as the enum name, under PLAYLIST_MODE.
        assertEquals("SHUFFLE", host.app.getSharedPreferences("com.dorvezo.everglow.adios.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The status fields sit inside html tags; the stream track points at /stream on the
            // same port, and the info lookup asks for /7.html.
            byte[] body = "<html><body>5,1,9,100,7,128,Live Show</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        start("http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "stream");

        Dialog dialog = trackInfo();

        // The title view joins the track's title and the page's song with a blank line between
        // them.
        assertEquals("Track One" + NL + NL + "Live Show", text(dialog, R.id.title_text));
        // Each status field gets its own line: 5 listeners with 7 unique, peak 9, maximum 100 and
        // a 128 kbps bitrate; the body's 1 does not appear.
        assertEquals("Stream is online" + NL + "Listeners: 5 (7 unique)" + NL + "Peak listeners: 9" + NL
                + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged Band");
        ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        start(TRACK, "url");

        Dialog dialog = trackInfo();

        assertEquals("Track One", text(dialog, R.id.title_text));
        // The tag's artist replaces the playlist's Band.
        assertEquals("Tagged Band", text(dialog, R.id.artist_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        // No album tag was added, so the album field is hidden even though the playlist entry has
        // LP.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("A track", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsItsTitleAndDescription() throws Exception {
        // missing.wav as an asset cannot be opened, so only the playlist's title and description
        // appear.
        start("missing.wav", "asset");

        Dialog dialog = trackInfo();

        assertEquals("Track One", text(dialog, R.id.title_text));
        assertEquals("A track", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aRotationWhileAnAssetsInfoLoadsShowsItOnTheNewScreen() throws Exception {
        start(TRACK, "url");
        // A bare menu item with id 0 in group 6 asks for track info on the first track, Chime.
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        // Recreating replaces the activity, so screen must be fetched again from the controller.
        controller.recreate();
        screen = controller.get();
        // Android then restores the managed wait dialog, before the playlist is loaded again;
        // Robolectric leaves that to the test.
        screen.showDialog(3);
        host.await(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);

        assertEquals("Chime", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void trackInfoWithNoTrackPendingToastsTheFailure() throws Exception {
        start(TRACK, "url");

        // Dialog 3 with nothing pending toasts instead of showing info.
        screen.showDialog(3);
        host.settle();

        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Saves the screen's playlist file (the chime asset, then Track One by Band on LP from the
     * given file) and starts the screen from the launcher.
     */
    private void start(String file, String type) throws Exception {
        // Parallel arrays of files, titles, descriptions and types: entry 0 is the chime asset,
        // and entry 1 uses the given file and type.
        Playlist saved = new Playlist.PlaylistExpander(ID, ID).addTracks(new String[]{"chime.wav", file},
                new String[]{"Chime", "Track One"}, new String[]{"", "A track"}, new String[]{"asset", type}).build();
        // Artist and album are set on the saved item, so they reach the file and, from it, the
        // share text.
        saved.getItem(1).artist = "Band";
        saved.getItem(1).album = "LP";
        host = new Host();
        // Written before the activity starts, so the launch loads the playlist from this file.
        new Playlist.PlaylistLoader(saved).save(host.app, "Audio607261_playlist.json");
        controller = Robolectric.buildActivity(Audio607261.class, new Intent(Intent.ACTION_MAIN)).setup();
        screen = controller.get();
        host.settle();
    }

    /** Builds the second track's context menu as a long press does, and picks the group's entry. */
    private void chooseFromTrackMenu(int group) {
        // Row 1 is the second track, Track One.
        host.chooseFromTrackMenu(screen, 1, group);
    }

    /** Picks Track info and waits for dialog 2; the info tasks run in the background. */
    private Dialog trackInfo() throws InterruptedException {
        chooseFromTrackMenu(6);
        // All three conditions must hold together, since the info tasks finish off the main
        // thread.
        host.await(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertTrue(screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Fails if the field is hidden, so every text read also checks visibility.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
