/*
 * Exercises Audio574679 against a real AudioService taken from Host, starting every test from a
 * playlist that setUp() saves to the screen's saved-playlist file. Tests act through click(),
 * contextItem() or direct calls on the screen and then call pump(), which settles the host,
 * advances the main looper 20 ms and settles again so that started services and track preparation
 * catch up. Slow background work such as tag reading or the stream's status page is awaited with
 * waitFor(), which repeats pump() until a condition holds or its rounds run out. One test serves a
 * status page from a local HttpServer, which tearDown() stops.
 */
package com.dorvezo.everglow.adios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

/** Audio574679 as the launcher starts it, with AudioService bound and its manager run for real. */
@RunWith(RobolectricTestRunner.class)
public class Audio574679Test {

    /**
     * Package prefix used to build the playlist id, intent actions, extra names and the
     * preferences file name that the tests check.
     */
    private static final String X = "com.dorvezo.everglow.adios.";
    /**
     * URL of the second saved track, used to tell which item the player holds.
     */
    private static final String TRACK1 = "http://localhost:8000/audio/track1.mp3";

    @ClassRule
    public static final ExternalResource RADIO = Host.radio();

    /**
     * The application context writes the playlist file and is where preferences and started
     * services are read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private AudioService svc;
    private Audio574679 screen;
    /**
     * Set only by serve(), so it stays null in tests without a status page.
     */
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // A new host per test, so no service state carries over between tests.
        host = new Host();
        svc = host.service(AudioService.class);
        // Each test starts from the default stream URL; a test that needs another one saves again
        // before start().
        save("http://localhost:8000/stream");
    }

    /** What an earlier refresh saved: the screen's tracks with its podcast feed expanded. */
    private void save(String stream) throws IOException {
        // The four arrays are read together by index, so entry i of each gives the URL, title,
        // description and type of one track: the chime asset, Track One, the live stream and
        // Episode 1.
        Playlist saved = new Playlist.PlaylistExpander(X + "Audio574679", "Audio574679/playlist_5").addTracks(
                new String[]{"chime.wav", TRACK1, stream,
                        "http://localhost:8000/audio/episode1.wav"},
                new String[]{"Chime", "Track One", "Adios Live", "Episode 1"},
                new String[]{"A short chime from the app", "", "", ""},
                new String[]{"asset", "url", "stream", "url"}).build();
        // Written under the name the screen reads its saved playlist from.
        new Playlist.PlaylistLoader(saved).save(app, Audio574679.SAVED_PLAYLIST_FILENAME);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // stop(0) closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    private void start(Intent intent) {
        // setup() runs the launch lifecycle; pump() then lets the services the launch started do
        // their work.
        screen = Robolectric.buildActivity(Audio574679.class, intent).setup().get();
        pump();
    }

    private void start() {
        start(new Intent(Intent.ACTION_MAIN));
    }

    /** Runs the services the screen started, and lets a started track get prepared. */
    private void pump() {
        // Settling before the looper pass handles work queued at launch; the settle after it
        // handles work that the pass queued.
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        host.settle();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds, each sleeping 10 ms and then pumping, so the wait lasts at least
        // ten seconds before giving up.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            pump();
        }
        // The final assert fails the test if the condition still does not hold after the last
        // round.
        assertTrue(done.getAsBoolean());
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    private void contextItem(int group, int index) {
        // The RoboMenuItem's id is the row index and its group the menu group, and the screen's
        // handler is called directly without building a context menu.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        pump();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private String trackInfo(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null for a view that is not VISIBLE, so assertNull checks that a field is
        // hidden, not that its text is empty.
        return dialog.findViewById(id).getVisibility() == View.VISIBLE ? text(dialog.getWindow().getDecorView(), id) : null;
    }

    private void serve(String path, String body) throws IOException {
        // Port 0 lets the system pick a free port, which the test reads back from getAddress()
        // when it saves the stream URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            // The body is encoded on each request, and the length sent in the header is the length
            // of those bytes.
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @Test
    public void listShowsTheSavedPlaylistAndHandsItToThePlayer() {
        start();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        // Row 1 holds Track One, and the player must hold the screen's own playlist id after
        // launch.
        assertEquals("Track One", ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(1)).title);
        assertEquals(X + "Audio574679", svc.getPlaylist().id);
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        start();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measuring and laying out to 320 by 400 makes the RecyclerView create view holders;
        // without a layout findViewHolderForAdapterPosition finds none.
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        pump();
        assertTrue(svc.isPlaying());
        assertEquals(TRACK1, svc.getCurrentItem().url);
        assertEquals("Track One", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, shown(R.id.pause));
    }

    @Test
    public void playNextPreviousAndPauseButtonsDriveThePlayer() {
        start();
        click(R.id.play);
        // Play with no row chosen starts the first track, chime.wav; next then moves to TRACK1 and
        // prev back to the chime.
        assertEquals("chime.wav", svc.getCurrentItem().url);
        click(R.id.next);
        assertEquals(TRACK1, svc.getCurrentItem().url);
        click(R.id.prev);
        assertEquals("chime.wav", svc.getCurrentItem().url);
        click(R.id.pause);
        assertTrue(svc.isPaused());
        assertEquals(View.VISIBLE, shown(R.id.play));
        assertEquals(View.GONE, shown(R.id.pause));
    }

    @Test
    public void nextWhileThePlayerHoldsAnotherListMovesOnlyTheSelection() {
        // The player holds another one-track list before the screen starts, so the screen's list
        // is not the one playing.
        svc.setPlaylist(new Playlist.PlaylistExpander("other", "other").addTracks(new String[]{"chime.wav"},
                new String[]{"Other"}, new String[]{""}, new String[]{"asset"}).build());
        start();
        click(R.id.next);
        assertEquals("other", svc.getPlaylist().id);
        // No service was started, so next changed nothing in the player.
        assertNull(shadowOf(app).peekNextStartedService());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);
        // Next only moved the screen's selection, here to row 1.
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isSelected());
    }

    @Test
    public void shuffleAndRepeatIndicatorsSwitchModesAndKeepThem() {
        start();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // The first repeat click sets ONE_TRACK and the second ALL_TRACKS.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, svc.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, svc.getRepeatMode());
        // Shuffle is kept in the preferences file named with the package prefix, under
        // PLAYLIST_MODE.
        assertEquals("SHUFFLE", app.getSharedPreferences(X + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, svc.getShuffleMode());
    }

    @Test
    public void autoPlayExtraStartsThatTrackWhenThePlayerIsStopped() {
        // AutoPlayTrack 1 is the second saved track, TRACK1, and it starts because the player is
        // stopped at launch.
        start(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 1));
        assertTrue(svc.isPlaying());
        assertEquals(TRACK1, svc.getCurrentItem().url);
    }

    @Test
    public void trackInfoOfAnAssetShowsTheTagsReadFromIt() throws InterruptedException {
        // Every file-descriptor data source is keyed as "asset", so the artist registered under
        // that key is found when the chime is opened from the app's assets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
        start();
        contextItem(6, 0);
        // showingTrackInfo becomes true once the info dialog is up.
        waitFor(() -> screen.showingTrackInfo);
        assertEquals("Chime", trackInfo(R.id.title_text));
        assertEquals("The Bells", trackInfo(R.id.artist_text));
        assertEquals("A short chime from the app", trackInfo(R.id.description_text));
        // An asset has no status page, so the shoutcast field is hidden.
        assertNull(trackInfo(R.id.shoutcast_text));
    }

    @Test
    public void aRotationWhileAnAssetsInfoLoadsShowsItOnTheNewScreen() throws InterruptedException {
        // The controller is kept so the same screen can be recreated mid-load.
        ActivityController<Audio574679> controller =
                Robolectric.buildActivity(Audio574679.class, new Intent(Intent.ACTION_MAIN)).setup();
        screen = controller.get();
        pump();
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        // The info is asked right before the recreate, so its load is still running when the
        // screen is replaced.
        screen.onContextItemSelected(info);
        controller.recreate();
        // recreate() replaces the activity, so the new instance must be fetched.
        screen = controller.get();
        // Android then restores the managed wait dialog, before the playlist is loaded again;
        // Robolectric leaves that to the test.
        screen.showDialog(3);
        waitFor(() -> screen.showingTrackInfo);
        assertEquals("Chime", trackInfo(R.id.title_text));
    }

    @Test
    public void trackInfoOfAWebFileShowsTheTagsReadFromIt() throws InterruptedException {
        // Album and year are registered under the track's URL and no artist is registered, so the
        // artist field must stay hidden.
        ShadowMediaMetadataRetriever.addMetadata(TRACK1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Firsts");
        ShadowMediaMetadataRetriever.addMetadata(TRACK1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        start();
        contextItem(6, 1);
        waitFor(() -> screen.showingTrackInfo);
        assertEquals("Firsts", trackInfo(R.id.album_text));
        assertEquals("2024", trackInfo(R.id.year_text));
        assertNull(trackInfo(R.id.artist_text));
    }

    @Test
    public void trackInfoOfTheStreamShowsItsStatusPage() throws Exception {
        // The comma-separated values line up with the expected text: 2 listeners, 3 peak, 32
        // maximum, 4 unique and 64 kbps, with the song title last.
        serve("/7.html", "<html><body>2,1,3,32,4,64,Adios Live - Test Tone</body></html>");
        // The playlist is saved again so its stream points at the local server's port.
        save("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        start();
        contextItem(6, 2);
        waitFor(() -> screen.showingTrackInfo);
        // The title shows the track title and the song from the status page, separated by a blank
        // line.
        assertEquals("Adios Live\n\nAdios Live - Test Tone", trackInfo(R.id.title_text));
        assertEquals("Stream is online\nListeners: 2 (4 unique)\nPeak listeners: 3\nMaximum listeners: 32\n"
                + "Bitrate: 64 kbps", trackInfo(R.id.shoutcast_text));
    }

    @Test
    public void notificationSoundIsSetThroughSetRingtoneService() {
        // Mounted storage and the granted write permission are set before start(), so no
        // permission step comes between choosing and setting the sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        contextItem(2, 0);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void shareSendsWhatIsPlayingWithItsAddress() {
        start();
        // Next selects Track One and play starts it, so the share text names it with its URL.
        click(R.id.next);
        click(R.id.play);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Track One " + TRACK1, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshAsksForAnExpansionAndTakesTheExpandedList() throws Exception {
        start();
        // The refresh item is looked up in the toolbar's menu, which holds the action view.
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The action view stays expanded while the expansion is pending.
        assertTrue(refresh.isActionViewExpanded());
        // getNextStartedService takes the intent off the queue, so the manager runs only when the
        // test runs it below.
        Intent expand = shadowOf(app).getNextStartedService();
        assertEquals(X + "Audio574679.PlaylistManager.action.EXPAND", expand.getAction());
        assertEquals(R.array.Audio574679_track_types,
                expand.getIntExtra(X + "PlaylistManager.extra.TRACK_TYPES_RES_ID", 0));
        // The manager is built and run on the intent by hand, and its result is delivered by the
        // following pump().
        Robolectric.buildIntentService(Audio574679_PlaylistManager.class, expand).create().handleIntent().destroy();
        pump();
        assertFalse(refresh.isActionViewExpanded());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The expanded list adds Episode 2 at index 4, and the player now holds all five tracks.
        assertEquals("Episode 2", ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(4)).title);
        assertEquals(5, svc.getPlaylist().size());

        // The expanded list keeps its owner: the playing notification reopens this screen.
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);
        // Row 3 is Episode 1; playing it makes the service post its foreground notification.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        pump();
        // The saved intent inside the notification's PendingIntent shows which screen a tap would
        // open.
        Intent reopen = shadowOf(shadowOf(svc).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio574679.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void stopFromTheMenuStopsThePlayer() {
        start();
        // Stop is chosen while the first track is playing.
        click(R.id.play);
        shadowOf(screen).clickMenuItem(R.id.stop);
        pump();
        assertTrue(svc.isStopped());
        assertEquals(View.VISIBLE, shown(R.id.play));
        // After stopping, the current time reads 0:00 and the play button is shown again.
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
    }
}
