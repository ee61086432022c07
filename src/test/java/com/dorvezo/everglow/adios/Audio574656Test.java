/*
 * Drives the Audio574656 screen end to end under Robolectric. Each test launches it with a main
 * intent through start(), then taps rows, clicks buttons or picks context-menu entries, and checks
 * both the views and the AudioService the screen drives. A shared Host supplies the service
 * instances and settle(), which start(), advance() and several tests call after acting so that
 * queued service work is finished before anything is asserted. advance() moves the main looper
 * forward by a given number of milliseconds, which is how playback time passes here. Tests that
 * need a saved playlist, a permission or registered tag metadata arrange it before start().
 */
package com.dorvezo.everglow.adios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/** Audio574656's jobs, with the screen started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio574656Test {
    /**
     * A JUnit class rule, so it is set up once before the first test of this class and closed
     * after the last, and all tests share it.
     */
    @ClassRule
    public static final ExternalResource RADIO = Host.radio();

    /**
     * Each start() assigns all four fields afresh, so a second start() in one test replaces the
     * host, player, controller and screen of the first.
     */
    private Host host;
    private AudioService player;
    private ActivityController<Audio574656> controller;
    private Audio574656 screen;

    private void start() {
        // Storage is marked mounted before the activity is built, so the screen sees external
        // storage as available from its first lifecycle call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        player = host.service(AudioService.class);
        // setup() takes the activity through create, start, resume and visible, as a launcher
        // start would.
        controller = Robolectric.buildActivity(Audio574656.class, new Intent(Intent.ACTION_MAIN)).setup();
        screen = controller.get();
        // Settling after launch lets the work queued during the lifecycle calls finish before a
        // test looks at the screen.
        host.settle();
    }

    private void advance(long millis) {
        // Runs main-looper work due within the given time, then settles so service work posted by
        // those runnables is done too.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        host.settle();
    }

    private String text(int id) {
        // Reads a view's text from the current screen, so after a recreate the screen field must
        // be updated first.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // The 20 ms advance after the click lets work the click posts for shortly afterwards run
        // before any check.
        screen.findViewById(id).performClick();
        advance(20);
    }

    private RecyclerView list() {
        return Host.list(screen);
    }

    private void tapRow(int position) {
        // Clicks the row's view as a user tap would, so the screen's own row listener decides what
        // happens.
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        advance(20);
    }

    private void chooseFromTrackMenu(int position, int group) {
        // Position is the row and group the context-menu group; the host performs the selection on
        // this screen.
        host.chooseFromTrackMenu(screen, position, group);
    }



    @Test
    public void theListShowsTheTracksWithThePodcastExpandedFromTheServer() {
        start();
        RecyclerView list = list();
        // Five rows are expected, with the Chime asset at index 0 and Episode 2 at index 4.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Chime", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.title)).getText().toString());
        assertEquals("Episode 2", ((TextView) list.findViewHolderForAdapterPosition(4).itemView
                .findViewById(R.id.title)).getText().toString());
        // Before any tap the title area shows the no_track string.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void aTapPlaysTheTrackAndTheButtonsControlIt() {
        start();
        // Row 1 is Track One; the tap must start playback and fill the title and total time.
        tapRow(1);
        assertTrue(player.isPlaying());
        assertEquals("Track One", text(R.id.track_title));
        // TimeFormatter.format gives 0:05 for any length from 5000 to 5999 ms, since it divides by
        // 1000 and keeps whole seconds.
        assertEquals("0:05", text(R.id.time_total));
        // While playing, play is hidden and pause shown; pausing swaps them back, as checked next.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        // Next moves from row 1 to row 2, the live stream titled Adios Live.
        click(R.id.next);
        assertEquals("Adios Live", player.getNowPlayingText());
        click(R.id.prev);
        // Two steps back go from row 2 to row 1 and then to row 0, so the title ends on Chime.
        click(R.id.prev);
        assertEquals("Chime", text(R.id.track_title));
    }

    @Test
    public void theSeekBarSeeks() {
        start();
        tapRow(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag to 2000 ms would call it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        advance(10);
        // The 10 ms advance after seeking to 2000 ms leaves the player at 2010 ms, showing that
        // playback went on from the seek point.
        assertEquals(2010, player.getPosition());
        // TimeFormatter.format(2010) gives 2010 / 1000 = 2 seconds and 0 minutes, hence 0:02.
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptAcrossARestart() {
        start();
        click(R.id.indicator_repeat);
        // One click on the repeat indicator turns on repeat of the current song, which the toast
        // reports.
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Choosing repeat-all from the menu afterwards replaces the single-song repeat, so
        // ALL_TRACKS is what must survive.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

        // The full teardown destroys the screen before start() builds a new host and screen, so
        // the modes can only come back from what was stored.
        controller.pause().stop().destroy();
        start();
        // A row is played so the new player has taken the stored modes when they are read.
        tapRow(0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    }

    @Test
    public void trackInfoForAnAsset() throws Exception {
        start();
        // Row 0 is the Chime asset; group 6 is the track-info entry picked by every track-info
        // test in this class.
        chooseFromTrackMenu(0, 6);
        assertEquals("Chime", host.trackInfo(R.id.title_text));
        assertEquals("A short chime from the app", host.trackInfo(R.id.description_text));
    }

    @Test
    public void trackInfoForAFileReadsItsTags() throws Exception {
        // The key is built from the URL together with an empty header map, so the artist is found
        // when the data source is given in that form; it is registered before start() so it is
        // there when the tags are read.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(
                "http://localhost:8000/audio/track1.mp3", new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Adios Band");
        start();
        chooseFromTrackMenu(1, 6);
        assertEquals("Track One", host.trackInfo(R.id.title_text));
        assertEquals("The Adios Band", host.trackInfo(R.id.artist_text));
    }

    @Test
    public void trackInfoForTheLiveStreamCountsItsListeners() throws Exception {
        start();
        // Opening and reading from the stream makes this connection a listener of the live server.
        InputStream listener = new URL("http://localhost:8000/stream").openStream();
        try {
            assertTrue(listener.read(new byte[64]) > 0);
            // The info is asked while the connection is still open, so the server reports one
            // listener, matching the arguments 1 and 1.
            chooseFromTrackMenu(2, 6);
            assertTrue(host.trackInfo(R.id.title_text).contains("Adios Live - Test Tone"));
            assertTrue(host.trackInfo(R.id.shoutcast_text).contains(
                    screen.getString(R.string.metadata_current_listeners, 1, 1)));
        } finally {
            // Closing in finally ends the listener even when an assertion fails.
            listener.close();
        }
    }

    @Test
    public void trackInfoThatCannotBeHadShowsAToast() throws Exception {
        // The saved playlist puts its assets in a folder that the app does not have.
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander("Audio574656/playlist_0",
                "Audio574656/playlist_0");
        // The folder is set after the expander is built, so the added track's asset path points
        // into it.
        saved.folder = "missing";
        saved.addTracks(new String[]{"chime.wav"}, new String[]{"Chime"}, new String[]{""}, new String[]{"asset"});
        // A started AudioService serves as the Context for writing the file, and the file is
        // written before start() so the screen finds this one-track list.
        new Playlist.PlaylistLoader(saved.build()).save(Robolectric.setupService(AudioService.class),
                "Audio574656_playlist.json");
        start();
        chooseFromTrackMenu(0, 6);
        // A second settle lets the failed info load post its toast before it is read.
        host.settle();
        // The toast carries the name of the asset that could not be opened.
        assertEquals("chime.wav", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundsThroughThePermissionSteps() {
        start();
        // The shadow app-ops service controls whether writing system settings is allowed for this
        // app.
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) screen.getSystemService(Activity.APP_OPS_SERVICE));
        // With writing settings allowed, the storage permission is the only step left for the
        // ringtone.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        chooseFromTrackMenu(0, 1);
        // The ringtone entry asks for storage permission with request code 1, which is later used
        // to deliver the answer.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Taking this started activity off the queue makes the later read in this test return the
        // settings-page intent.
        shadowOf(screen).getNextStartedActivityForResult();
        host.shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer a permission request, so the grant and the result call are
        // made by hand.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        // The latest toast is the failure message if the ringtone was not set.
        assertNotNull(ShadowToast.getTextOfLatestToast(),
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // Permissions are already in place, so choosing the notification sound sets it at once.
        chooseFromTrackMenu(0, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        // Without leave to write settings, the system's settings page is asked first.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        // Group 3 with writing settings refused opens a dialog; its positive button leads to the
        // settings page.
        chooseFromTrackMenu(0, 3);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Writing is allowed before the result comes back, so the screen gets the result with the
        // permission already in place.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.settle();
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM);
        assertNotNull(alarm);
    }

    @Test
    public void shareFromTheMenuAndFromATrack() {
        start();
        tapRow(1);
        // Row 1 is playing, so the share text names Track One and appends its URL.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track One http://localhost:8000/audio/track1.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing the Chime asset from its row gives the text without any address.
        chooseFromTrackMenu(0, 4);
        assertEquals("Listening to Chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistThroughTheManager() {
        start();
        // The refresh item is kept so its action view can be checked after the expansion.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // peekNextStartedService leaves the intent queued, so the settle below can still run the
        // manager on it.
        Intent expand = host.shadowApp.peekNextStartedService();
        assertEquals(Audio574656_PlaylistManager.getActionPrefix() + "action.EXPAND", expand.getAction());
        host.settle();
        // After the settle the manager has stored the SAVED status and the list shows the five
        // expanded rows.
        assertEquals(PlaylistStatus.SAVED, Audio574656_PlaylistManager.readStoredStatus(screen));
        assertEquals(5, list().getAdapter().getItemCount());
        // The action view is collapsed again once the expansion is done.
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
    }

    @Test
    public void downloadIntoTheCacheThenDeleteTheFile() throws Exception {
        start();
        // The cache service comes from the same host that runs the menu actions.
        AudioCacheService cache = host.service(AudioCacheService.class);
        String url = "http://localhost:8000/audio/track1.mp3";
        // Group 12 on row 1 starts the download, and the test then waits for the URL to be cached.
        chooseFromTrackMenu(1, 12);
        host.await(() -> cache.isCached(url));
        // The File is taken while the URL is cached, so its path can still be checked after the
        // entry is removed.
        File file = new File(cache.getFilePath(url));
        assertTrue(file.isFile());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(url).status);

        // Group 19 removes the download, and the test then waits until the URL is no longer cached
        // and the file is gone.
        chooseFromTrackMenu(1, 19);
        host.await(() -> !cache.isCached(url));
        assertFalse(file.exists());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        start();
        // Group 11 on row 1 downloads the track and then plays it.
        chooseFromTrackMenu(1, 11);
        // Waiting until the player leaves Stopped covers the download; the 20 ms advance then lets
        // the track get prepared.
        host.await(() -> player.getState() != AudioService.PlayerState.Stopped);
        advance(20);
        assertTrue(player.isPlaying());
        assertEquals("Track One", player.getNowPlayingText());
        // A player that is not streaming shows the track was played from the cached file.
        assertFalse("played from the cached file", player.isStreaming());
    }

    @Test
    public void stopFromTheMenu() {
        start();
        tapRow(0);
        // The stop menu item is clicked while row 0 is playing.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(player.isStopped());
        // After stopping, the play button is shown again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theTrackInfoAndTitleAreKeptAcrossRecreation() throws Exception {
        start();
        tapRow(0);
        chooseFromTrackMenu(0, 6);
        // The info is read once before the recreate, so the later check is against a screen that
        // had shown it.
        host.trackInfo(R.id.title_text);
        controller.recreate();
        // recreate() replaces the activity, so the new instance must be fetched before its views
        // are read.
        screen = controller.get();
        host.settle();
        assertEquals("Chime", text(R.id.track_title));
        // Both the playing title and the track info must be restored on the new screen.
        assertEquals("Chime", host.trackInfo(R.id.title_text));
    }
}
