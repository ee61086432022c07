/*
 * Drives the Audio574693 screen through a Robolectric activity controller while a real
 * AudioService instance and the Audio574693_PlaylistManager intent service handle what the screen
 * starts. Each test first saves a four-track playlist through the manager in launch, then starts
 * the screen from the launcher. deliver then works through the started-service queue, sending
 * manager actions to a freshly built intent service and every other intent to the shared
 * AudioService through onStartCommand. The main looper is idled after each hand-off so the
 * broadcasts from the service and manager reach the screen before the assertions run. Track-info
 * tests serve a status page from a local HttpServer and poll until the background lookup ends, and
 * tearDown stops the screen and any server.
 */
package com.dorvezo.everglow.adios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Audio574693 as the launcher starts it, with its playlist manager and the audio service run for
 * real: the intents the screen starts are handed to them, and their broadcasts reach the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio574693Test {
    /**
     * A JUnit class rule, so the resource from Host.radio is set up once before any test of the
     * class and released after all of them.
     */
    @ClassRule
    public static final ExternalResource RADIO = Host.radio();


    /**
     * Prefix of the manager's actions; deliver uses it to tell manager intents from audio service
     * intents, and tests append action.SAVE, action.LOAD or action.EXPAND.
     */
    private static final String MANAGER = "com.dorvezo.everglow.adios.Audio574693.PlaylistManager.";
    /**
     * File of the second saved track, Track One; the metadata shadow is keyed on this exact string
     * and the share text must end with it.
     */
    private static final String TRACK1 = "http://localhost:8000/audio/track1.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built in setUp; the screen's start intents only reach it through deliver, which calls
     * onStartCommand directly.
     */
    private AudioService service;
    /**
     * Only set by serve; tearDown stops it when a test started one.
     */
    private HttpServer server;
    /**
     * Counts requests to the status page, so a test can show that a remembered bad page is not
     * fetched a second time.
     */
    private final AtomicInteger asked = new AtomicInteger();
    /**
     * File of the third saved track; serve replaces it with the local server's address, and it
     * must do so before launch writes it into the playlist file.
     */
    private String stream = "http://127.0.0.1:9/stream";
    private ActivityController<Audio574693> controller;
    private Audio574693 screen;

    @Before
    public void setUp() {
        // The service comes from a new Host each test, and a test may give it a playlist before
        // launch, as nextWhileAnotherPlaylistPlaysOnlyMovesTheSelection does.
        service = new Host().service(AudioService.class);
    }

    @After
    public void tearDown() {
        // Stopping the screen takes its receivers off the local broadcast manager, which outlives
        // a test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            // A delay of 0 stops the server without waiting for open exchanges to finish.
            server.stop(0);
        }
    }

    @Test
    public void launchLoadsTheSavedPlaylistAndHandsItToTheService() {
        launch();
        // Four rows, one per track that launch saved and the manager loaded back during deliver.
        assertEquals(4, screen.recyclerView.getAdapter().getItemCount());
        // The id launch saved shows the loaded playlist reached the service; no track is playing
        // yet, so the title stays at the no_track text.
        assertEquals("Audio574693/playlist_1", service.getPlaylist().id);
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tappingATrackPlaysItAndShowsPause() {
        launch();
        // Row 1 is Track One; deliver runs the resulting play intent through the service, whose
        // broadcast sets the title and swaps the play and pause buttons.
        row(1).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals("Track One", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseShowsPlayAndBlinksTheTime() {
        launch();
        row(1).performClick();
        deliver();
        // Pause goes through the service as well, so deliver is needed again before the play
        // button shows.
        screen.findViewById(R.id.pause).performClick();
        deliver();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Advances the main looper's clock by 600 ms without real waiting; by then the paused time
        // label is expected to be hidden as part of its blinking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheServiceError() {
        launch();
        // Row 3 is missing.wav, an asset described in the playlist as not in the assets, so the
        // service reports an error that the screen shows with the track's title.
        row(3).performClick();
        deliver();
        assertEquals(app.getString(R.string.error_playing_track, "Missing"), text(R.id.track_title));
    }

    @Test
    public void nextWhileAnotherPlaylistPlaysOnlyMovesTheSelection() {
        // The service already holds a one-track playlist with id other before the screen starts,
        // so the screen's own playlist is not the one playing.
        service.setPlaylist(new Playlist.PlaylistExpander("other", "other").addTracks(
                new String[]{"chime.wav"}, new String[]{"Other"}, new String[]{""}, new String[]{"asset"}).build());
        launch();
        // Next is pressed with no track selected; the checks below expect no service start, only a
        // moved selection.
        screen.findViewById(R.id.next).performClick();
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        // The moved selection shows only in the share text, which names Track One while the
        // service still holds the other playlist.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(app.getString(R.string.listening_to, "Track One " + TRACK1),
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("other", service.getPlaylist().id);
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void repeatAndShuffleButtonsChangeAndKeepTheModes() {
        launch();
        // One click on each indicator moves repeat to ONE_TRACK and shuffle to SHUFFLE, and both
        // reach the service without deliver.
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The repeat mode is also written, as the enum name, under REPEAT_MODE in the preferences
        // file named after AudioActivity.
        assertEquals("ONE_TRACK", app.getSharedPreferences("com.dorvezo.everglow.adios.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void shareSendsThePlayingTrackWithItsAddress() {
        launch();
        row(1).performClick();
        deliver();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(app).getNextStartedActivity();
        // Share starts an ACTION_SEND activity whose text is the listening_to string for the
        // title, then a space, then the track's address.
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app.getString(R.string.listening_to, "Track One") + " " + TRACK1,
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAndStopsTheSpinnerWhenTheManagerIsDone() {
        launch();
        // Refresh expands the menu item's action view as a spinner and starts the manager with
        // EXPAND and the track files array resource.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        Intent expand = shadowOf(app).getNextStartedService();
        assertEquals(MANAGER + "action.EXPAND", expand.getAction());
        assertEquals(R.array.Audio574693_track_files,
                expand.getIntExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILES_RES_ID", 0));
        // Nothing else runs the started EXPAND intent, so it is run here by hand; the manager's
        // broadcast then collapses the spinner and the list grows to five rows.
        runManager(expand);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(5, screen.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void streamInfoShowsItsStatusPage() throws Exception {
        // The status page at /7.html answers 200 with a comma-separated body whose last field is
        // the song title.
        serve(200, "5,1,9,32,7,64,Adios Song");
        launch();
        trackInfo(2);
        // The lookup runs off the main thread against a real socket, so the test polls instead of
        // idling once.
        waitFor(() -> screen.showingTrackInfo);
        // The title view joins the track's title and the page's song with a blank line between
        // them.
        assertEquals("Adios Live\n\nAdios Song", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
    }

    @Test
    public void aBadStatusPageIsRememberedAndNotAskedAgain() throws Exception {
        // A 404 with an empty body makes the status page count as bad.
        serve(404, "");
        launch();
        trackInfo(2);
        waitFor(() -> screen.showingTrackInfo);
        // The failed address is kept in lastBadHtml and the shoutcast text left empty; a second
        // request after clearing showingTrackInfo shows the dialog at once, and the server still
        // counts one request.
        assertEquals(stream, screen.lastBadHtml);
        assertEquals("", screen.trackInfoShoutcast);
        screen.showingTrackInfo = false;
        trackInfo(2);
        assertTrue(screen.showingTrackInfo);
        assertEquals(1, asked.get());
    }

    @Test
    public void fileInfoShowsTheTagsReadFromTheTrack() {
        // Tags are added to the shadow retriever under TRACK1, the exact data source saved for
        // Track One.
        ShadowMediaMetadataRetriever.addMetadata(TRACK1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        launch();
        trackInfo(1);
        waitFor(() -> screen.showingTrackInfo);
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("A track from the web", dialogText(R.id.description_text));
        // Once the dialog is up, the pending item and the background task are both cleared.
        assertNull(screen.pendingItem);
        assertNull(screen.trackInfoTask);
    }

    @Test
    public void aMissingAssetShowsItsTitleAndDescriptionOnly() {
        launch();
        // Track 3 cannot be opened, yet the dialog appears without polling, showing only the
        // playlist's title and description with the artist field hidden.
        trackInfo(3);
        assertTrue(screen.showingTrackInfo);
        assertEquals("Missing", dialogText(R.id.title_text));
        assertEquals("Not in the assets", dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void theProgressDialogWithNoTrackToLookUpShowsAnError() {
        launch();
        // Dialog id 3, opened with no track pending, has nothing to look up, so it toasts and the
        // info dialog is not shown.
        screen.showDialog(3);
        idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void aTrackIsHandedToTheRingtoneServiceAsANotificationSound() {
        // Grants the storage permission and reports external storage as mounted before the menu
        // item is picked.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState("mounted");
        launch();
        // A context item in group 2 with item id 0 picks the notification sound for position 0,
        // Chime, which the screen forwards to SetRingtoneService with type 2.
        screen.onContextItemSelected(new RoboMenu(screen).add(2, 0, 0, "Sound"));
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(2, set.getIntExtra("com.dorvezo.everglow.adios.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Chime", set.<AudioItem>getParcelableExtra(
                "com.dorvezo.everglow.adios.SetRingtoneService.AUDIO_ITEM").title);
    }

    @Test
    public void aRestartReloadsTheSavedPlaylist() {
        launch();
        // Stopping the screen and delivering what it started leaves the queue empty, so the next
        // started service is the one the restart queues.
        controller.pause().stop();
        deliver();
        controller.restart();
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(MANAGER + "action.LOAD", load.getAction());
        // The LOAD intent carries a maximum age of 86400000 ms, which is 24 hours.
        assertEquals(86400000L, load.getLongExtra(
                "com.dorvezo.everglow.adios.PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
    }

    /** Saves the screen's playlist file, starts the screen, and lets its manager load the file. */
    private void launch() {
        // The four parallel arrays give files, titles, descriptions and types, so index i of each
        // describes track i; this playlist becomes the manager's current one for SAVE, then is
        // cleared before the screen starts.
        Audio574693_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(null, "Audio574693/playlist_1")
                .addTracks(new String[]{"chime.wav", TRACK1, stream, "missing.wav"},
                        new String[]{"Chime", "Track One", "Adios Live", "Missing"},
                        new String[]{"", "A track from the web", "The live stream", "Not in the assets"},
                        new String[]{"asset", "url", "stream", "asset"}).build());
        runManager(new Intent(MANAGER + "action.SAVE")
                .putExtra("com.dorvezo.everglow.adios.PlaylistManager.extra.FILENAME", "Audio574693_playlist.json"));
        Audio574693_PlaylistManager.setCurrentPlaylist(null);
        // setup runs the activity through create, start, resume and visible; deliver then runs the
        // manager's load and the service commands queued by the start.
        controller = Robolectric.buildActivity(Audio574693.class, new Intent(Intent.ACTION_MAIN)).setup();
        screen = controller.get();
        deliver();
    }

    /** Hands every intent the screen started to the manager or the audio service. */
    private void deliver() {
        idle();
        // Takes started services one at a time and idles after each, so broadcasts from one
        // hand-off can queue further starts that the same loop picks up; it ends when the queue is
        // empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            if (intent.getAction() == null) {
                // The cache service's bind, which Robolectric records as a start.
                continue;
            } else if (intent.getAction().startsWith(MANAGER)) {
                runManager(intent);
            } else {
                // Every command gets flags 0 and start id 1, with the service driven directly
                // rather than through a service controller.
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    private void runManager(Intent intent) {
        // Each intent runs on a new intent service instance that is created, handles the one
        // intent and is destroyed; setClass points the intent at the manager class.
        Robolectric.buildIntentService(Audio574693_PlaylistManager.class,
                intent.setClass(app, Audio574693_PlaylistManager.class)).create().handleIntent().destroy();
        idle();
    }

    private void trackInfo(int position) {
        screen.onContextItemSelected(new RoboMenu(screen).add(6, position, 0, "Info"));
        idle();
    }

    private void serve(int code, String body) throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the stream address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] bytes = body.getBytes("UTF-8");
            // A length of -1 tells HttpServer there is no body, as for the empty 404; a length of
            // 0 would mean chunked output instead.
            exchange.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private void waitFor(BooleanSupplier done) {
        // Up to 200 rounds of idling and 25 ms sleeps, about 5 seconds, for work on other threads
        // to post back to the main looper; the final assert fails the test if the condition never
        // holds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling.
                Thread.currentThread().interrupt();
            }
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    private View row(int position) {
        // Scrolls first so the recycler lays out a holder for the position;
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        screen.recyclerView.scrollToPosition(position);
        idle();
        return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs the main-looper tasks that are due now, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
