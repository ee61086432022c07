/*
 * Shows an audio playlist and a dialog of info for a chosen track. onCreate registers for the
 * playlist manager's broadcasts and sends a LOAD request unless
 * Audio574686_PlaylistManager.isLoading reports true. A NOT_LOADED reply leads to an EXPAND
 * request built from the app's track resources, and a LOADED or EXPANDED reply fills the list from
 * the manager's current playlist. A tap hands the playlist to the AudioService bound in onStart
 * and asks it to play that index. The context menu's info item opens a progress dialog whose
 * preparation starts a lookup suited to the track; the lookup's listener or runnable fills the
 * trackInfo fields and opens the info dialog.
 */
package com.dorvezo.everglow.adios;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * An audio screen: its playlist comes through Audio574686_PlaylistManager, a tap plays a track
 * through AudioService, and a track's context menu shows its info.
 */
public class Audio574686 extends AndromoActivity implements
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Sent with both the LOAD and the EXPAND request, so both name the same file.
     */
    private static final String PLAYLIST_FILE = "Audio574686_playlist.json";
    /**
     * Ends with a dot; action and broadcast names are built by appending to it, for example
     * MANAGER + "broadcast.PLAYLIST_LOADED".
     */
    private static final String MANAGER = "com.dorvezo.everglow.adios.Audio574686.PlaylistManager.";
    /**
     * Prefix of the extra keys; unlike MANAGER, it holds no screen name.
     */
    private static final String EXTRA = "com.dorvezo.everglow.adios.PlaylistManager.extra.";

    /**
     * Lets dialog work be posted so it runs after onPrepareDialog has returned, not inside it.
     */
    private final Handler handler = new Handler();
    private RecyclerView recyclerView;
    /**
     * Null until a loaded or expanded playlist arrives; taps and the context menu do nothing
     * without it.
     */
    private Playlist playlist;
    private AudioService audioService;
    private boolean serviceBound;
    private LocalBroadcastManager broadcastManager;

    // Track info variables
    boolean showingTrackInfo;
    /**
     * Text of the info dialog (id 2). Every path that opens it sets all six fields first, using
     * empty strings for fields that do not apply, because setInfoText hides null or empty fields.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Applied to the dialog's scroll view on each prepare; every path resets it to 0 before
     * showing.
     */
    int trackInfoScrollY;
    /**
     * Inflated when dialog 2 is created and reused by setInfoText on every prepare.
     */
    private View trackInfoView;
    /**
     * Read when dialog 3 is prepared, and cleared once the info has been handled.
     */
    AudioItem pendingTrackItem;
    /**
     * Kept so onDestroy can cancel a lookup still in progress; cleared when a result is shown.
     */
    TrackInfoTask infoTask;
    /**
     * The live stream whose status page could not be read; its info is not asked for again.
     */
    volatile String lastBadHtml;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // A null current playlist leaves the list as it was.
                Playlist newPlaylist = Audio574686_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    refreshListAdapter();
                }
            } else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // NOT_LOADED falls back to building the playlist from the app's resource arrays.
                expandPlaylist();
            }
        }
    };

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service object comes from the binder's serviceReference and is cast to
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setToolbarTitle(R.string.Audio574686_activity_title);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        // DEFAULT is listed so that broadcasts carrying it still match, since a filter must
        // contain every category of an intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);

        // Keeps a recreated screen from queueing a second LOAD while one is under way.
        if (!Audio574686_PlaylistManager.isLoading(this)) {
            Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Audio574686_PlaylistManager.class);
            intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
            // Passes one day, 86,400,000 ms, as the maximum age accepted for the saved playlist.
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            startService(intent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if needed. audioService is set only when the
        // connection callback runs, so taps made before the first connection are ignored.
        bindService(new Intent("com.dorvezo.everglow.adios.audio.action.START", null, this, AudioService.class),
                audioConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStart always binds, so the bind is undone even while its connection is still pending.
        unbindService(audioConnection);
        serviceBound = false;
    }

    @Override
    public void onDestroy() {
        // Registration lasts from onCreate to here, so broadcasts that arrive while the screen is
        // stopped still update the list.
        broadcastManager.unregisterReceiver(playlistReceiver);
        if (infoTask != null) {
            // Stops any info lookup still running and drops the reference.
            infoTask.cancel(true);
            infoTask = null;
        }
        super.onDestroy();
    }

    private void expandPlaylist() {
        // The current playlist is replaced with a new one carrying this screen's name and owner
        // class before EXPAND is sent. The request itself names no playlist, only the resource
        // arrays and the file.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio574686/playlist_0";
        builder.ownerClassName = getClass().getName();
        Audio574686_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, this, Audio574686_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio574686_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio574686_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio574686_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio574686_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void refreshListAdapter() {
        // The adapter is created for the first playlist, and each later playlist is handed over
        // through setPlaylist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            // This activity serves as both the click listener and the menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio574686));
        } else {
            adapter.setPlaylist(playlist);
        }
    }

    @Override
    public void onTrackClick(int position) {
        if (playlist == null || audioService == null) {
            return;
        }
        // The index is set on the playlist before it is handed over, and it is also sent as
        // TRACK_INDEX.
        playlist.setCurrentIndex(position);
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        // The play action is taken from the service itself.
        Intent svc = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        svc.putExtra("com.dorvezo.everglow.adios.extra.TRACK_INDEX", position);
        startService(svc);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Group 6 marks this screen's info item, and the item id carries the row position,
            // which onContextItemSelected reads back; the third row gets id 2.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != 6) {
            return super.onContextItemSelected(item);
        }
        // Without a playlist the item is null, and onPrepareDialog then posts the error toast.
        pendingTrackItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
        // onPrepareDialog runs on every showDialog, so each request starts a new lookup.
        showDialog(3);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clears the flag set by every path that opens this dialog.
                                showingTrackInfo = false;
                            }
                        }).create();

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The title passes 0 for its heading and divider ids; see setInfoText for how that
            // changes its handling.
            setInfoText(R.id.title_text, 0, 0, trackInfoTitle);
            setInfoText(R.id.artist_text, R.id.artist_heading, R.id.artist_line, trackInfoArtist);
            setInfoText(R.id.album_text, R.id.album_heading, R.id.album_line, trackInfoAlbum);
            setInfoText(R.id.year_text, R.id.year_heading, R.id.year_line, trackInfoYear);
            setInfoText(R.id.shoutcast_text, R.id.shoutcast_heading, R.id.shoutcast_line, trackInfoShoutcast);
            setInfoText(R.id.description_text, R.id.description_heading, R.id.description_line,
                    trackInfoDescription);
            trackInfoView.findViewById(R.id.scrollview).setScrollY(trackInfoScrollY);
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item == null) {
                // Posted because the runnable removes the very dialog being prepared.
                handler.post(new TrackInfoErrorRunnable(this));
            } else if (item.type.isLiveStream()) {
                // A URL stored by StreamInfoListener.onLoadFailed skips the network request, and
                // the track is shown with no status.
                if (item.url.equals(lastBadHtml)) {
                    showTrackInfo(this, item, LoadResult.empty());
                } else {
                    MetadataLoadTask task = new MetadataLoadTask(new StreamInfoListener(this, item));
                    // Recorded before execute so that onDestroy can cancel it.
                    infoTask = task;
                    task.execute(item.url);
                }
            } else if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(new TrackDetailsListener(this, item));
                try {
                    // Assets sit under the playlist's folder when it has one: folder "music" with
                    // url "a.mp3" opens "music/a.mp3"; with no folder the url alone is the asset
                    // path.
                    String folder = playlist != null ? playlist.folder : null;
                    task.execute(getAssets().openFd(folder != null && folder.length() > 0
                            ? folder + "/" + item.url : item.url));
                    // Reached only when openFd succeeded, since a missing asset throws before
                    // execute.
                    infoTask = task;
                } catch (IOException e) {
                    // An asset that cannot be opened still gets a dialog showing its title and
                    // description.
                    handler.post(new PlainTrackInfoRunnable(this, item));
                }
            } else {
                // Every other track goes to FileInfoTask with its url.
                FileInfoTask task = new FileInfoTask(new TrackDetailsListener(this, item));
                infoTask = task;
                task.execute(item.url);
            }
        }
    }

    /**
     * Shows a field of the track info, with its heading and divider, only when it has a value.
     */
    private void setInfoText(int textId, int headingId, int lineId, String value) {
        // For the title, the heading and divider ids are 0, so an empty title is given the
        // track_has_no_title string, while other empty fields keep their value. Zero ids are
        // skipped in the visibility loop.
        boolean shown = value != null && value.length() > 0;
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(shown || headingId != 0 ? value : getString(R.string.track_has_no_title));
        for (int viewId : new int[]{textId, headingId, lineId}) {
            if (viewId != 0) {
                trackInfoView.findViewById(viewId).setVisibility(shown ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Shows a live stream's loaded status in the track info dialog.
     */
    static void showTrackInfo(final Audio574686 activity, final AudioItem item, final LoadResult result) {
        // The task and pending item are cleared at once, but the dialog work is posted, so a call
        // from onPrepareDialog runs it only after preparation ends.
        clearInfoTask(activity);
        clearPendingTrackItem(activity);
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                activity.removeDialog(3);
                String newline = System.getProperty("line.separator");
                activity.trackInfoTitle = item.title;
                activity.trackInfoShoutcast = "";
                // LoadResult.empty() is compared by reference, so only that result or null skips
                // the status block.
                if (result != null && result != LoadResult.empty()) {
                    if (result.getStreamTitle().length() > 0) {
                        // Example: title "Radio" and stream title "Song" give "Radio", a blank
                        // line, then "Song".
                        activity.trackInfoTitle += newline + newline + result.getStreamTitle();
                    }
                    // A status of 0 reads as offline and any other value as online. The lines that
                    // follow give current and unique listeners, peak, maximum and bitrate.
                    activity.trackInfoShoutcast = activity.getString(result.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                            + activity.getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners) + newline
                            + activity.getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
                            + activity.getString(R.string.metadata_max_listeners, result.maxListeners) + newline
                            + activity.getString(R.string.metadata_bitrate, result.bitrate);
                }
                // Stream info carries no tags, so these are blanked.
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
                activity.trackInfoDescription = item.description;
                resetTrackInfoScroll(activity);
                activity.showingTrackInfo = true;
                activity.showDialog(2);
            }
        });
    }

    /**
     * Forgets the finished info task.
     */
    static void clearInfoTask(Audio574686 activity) {
        activity.infoTask = null;
    }

    /**
     * Scrolls the next track info to its top.
     */
    static void resetTrackInfoScroll(Audio574686 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Forgets the track whose info was asked for.
     */
    static void clearPendingTrackItem(Audio574686 activity) {
        activity.pendingTrackItem = null;
    }

    /**
     * Receives a live stream's status lookup; a successful result goes to showTrackInfo.
     */
    static final class StreamInfoListener implements LoadListener {
        final Audio574686 activity;
        final AudioItem track;

        StreamInfoListener(Audio574686 audio, AudioItem item) {
            activity = audio;
            track = item;
        }

        @Override
        public final void onLoaded(LoadResult loadResult) {
            Audio574686.showTrackInfo(activity, track, loadResult);
        }

        @Override
        public final void onLoadFailed(String html, int responseCode) {
            // Only response codes -3 and -1 keep the html. All other error codes are ignored.
            if ((responseCode == -3) || (responseCode == -1))
                activity.lastBadHtml = html;
        }
    }

    /**
     * Receives the tags read by AssetInfoTask or FileInfoTask and works on the dialogs directly,
     * without posting.
     */
    static final class TrackDetailsListener implements DetailsListener {
        final Audio574686 activity;
        final AudioItem track;

        TrackDetailsListener(Audio574686 audio, AudioItem item) {
            activity = audio;
            track = item;
        }

        @Override
        public final void onDetailsLoaded(TrackDetails details) {
            // The progress dialog is removed rather than dismissed, so the next request creates
            // and prepares a fresh one.
            activity.removeDialog(3);
            Audio574686.clearInfoTask(activity);
            activity.trackInfoTitle = track.title;
            // With no details, artist, album and year are blanked so values from an earlier track are not
            // shown.
            if (details != null) {
                // Any of these may be null, and setInfoText then hides that row.
                activity.trackInfoArtist = details.artist;
                activity.trackInfoAlbum = details.album;
                activity.trackInfoYear = details.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            // Always cleared, whether or not details arrived.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = track.description;
            Audio574686.resetTrackInfoScroll(activity);
            activity.showingTrackInfo = true;
            Audio574686.clearPendingTrackItem(activity);
            activity.showDialog(2);
        }
    }

    /**
     * Used when an asset cannot be opened.
     */
    static final class PlainTrackInfoRunnable implements Runnable {
        final Audio574686 activity;
        final AudioItem track;

        PlainTrackInfoRunnable(Audio574686 audio, AudioItem item) {
            activity = audio;
            track = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Audio574686.clearInfoTask(activity);
            Audio574686.clearPendingTrackItem(activity);
            // Shows only the track's title and description. Every other info field is blanked so no
            // earlier values remain.
            activity.trackInfoTitle = track.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = track.description;
            Audio574686.resetTrackInfoScroll(activity);
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Used when no track is pending: it closes the progress dialog and shows a toast instead of
     * the info dialog.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio574686 activity;

        TrackInfoErrorRunnable(Audio574686 audio) {
            activity = audio;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
