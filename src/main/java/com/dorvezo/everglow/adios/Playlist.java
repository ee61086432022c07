/*
 * Holds a screen's tracks, a cursor into them (currentIndex) and a play order that next() and
 * previous() walk through only in SHUFFLE mode; in SEQUENTIAL mode a position is the track index
 * itself. PlaylistExpander builds a playlist from resource string arrays, fetching expandable
 * entries over HTTP and parsing them as M3U/PLS or RSS, and build() turns the result into a
 * Playlist. PlaylistLoader saves a playlist as JSON in the app's private files and reads it back;
 * open() must succeed before readPlaylist(). Both helpers use the same state values, and a
 * CANCELLED state is never overwritten by a later finish.
 */
package com.dorvezo.everglow.adios;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, the one being played among them, and how the player moves on.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * Why the player moves on: the user asked for it, or the track came to its end.
     */
    public enum AdvanceReason {
        MANUAL, END_OF_TRACK
    }

    /**
     * How the list came to be: from the screen's resources, expanded by its manager.
     */
    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * One generator shared by every playlist and created lazily; shuffle() calls validate() first,
     * so it is never null there.
     */
    private static Random random;

    public final String id;
    public final String name;
    public String folder = "";
    public String ownerClassName;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    // Metadata that the playlist managers carry over an expansion.
    public String description;
    public String author;
    public String artwork;
    public String category;
    public String created;
    public String mediaType;
    public String sortOrder;
    public String tag;

    private final List<AudioItem> items;
    private int[] order;
    private int currentIndex;

    Playlist(String id, String name, List<AudioItem> items) {
        // With no id the name serves as id, and isSamePlaylist compares ids, so two id-less
        // playlists with equal names count as the same.
        this.id = id != null ? id : name;
        this.name = name;
        // The list is copied, so later changes to the caller's list, such as further expansion, do
        // not reach this playlist.
        this.items = new ArrayList<AudioItem>(items);
        // The order starts as the identity 0..n-1; only shuffle() rearranges it.
        order = new int[this.items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // -1 marks an empty playlist; every index check then fails and getCurrentItem() returns
        // null.
        currentIndex = this.items.isEmpty() ? -1 : 0;
    }

    /**
     * Makes sure the shared random source for shuffling exists.
     */
    public static synchronized void validate() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An out-of-range index is ignored and the old cursor kept, which also keeps -1 on an empty
     * list.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first track that isSameAs the given one wins; -1 when none matches.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Matches the exact URL string, with no normalising.
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist, though its tracks may since have been reloaded or expanded.
     */
    public boolean isSamePlaylist(Playlist other) {
        // A playlist whose id is null is never the same as any other, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks in the same places.
     */
    public boolean isIdenticalTo(Playlist other) {
        if (!isSamePlaylist(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares only the order arrays; two unshuffled playlists of equal size always compare equal.
     */
    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Draws a new play order for shuffle mode. The current track comes first.
     */
    public void shuffle() {
        // Every index except the current one is shuffled and the current index is put first. With
        // five tracks and current 2, rest [0,1,3,4] might become [4,0,3,1], giving order
        // [2,4,0,3,1]; currentIndex itself is left unchanged.
        validate();
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, random);
        int pos = 0;
        if (isValidIndex(currentIndex)) {
            order[pos++] = currentIndex;
        }
        for (int index : rest) {
            order[pos++] = index;
        }
    }

    /**
     * Finds where the cursor sits in play order: the index itself when sequential, its slot in
     * order when shuffled, or -1 if it is not found.
     */
    private int orderPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Inverse of orderPosition: maps a play-order position back to a track index.
     */
    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Moves to the next track. At the end of a track the repeat mode decides: ONE_TRACK stays,
     * ALL_TRACKS wraps round, OFF stops after the last one. Returns false when there is no next
     * track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a track that ended stays put under ONE_TRACK; a manual skip still moves on.
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Sequential with three tracks and current 2: position 3 is past the end, so END_OF_TRACK
        // under OFF returns false and keeps index 2, while ALL_TRACKS or a manual skip wraps to
        // index 0. Shuffled with order [2,4,0,3,1] and current 0: position 2+1 gives index 3.
        int position = orderPosition() + 1;
        if (position >= items.size()) {
            if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the track before the current one, wrapping round to the last.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat mode plays no part here; stepping back from the first position always wraps to
        // the last.
        int position = orderPosition() - 1;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * True when a track-types array names an entry that must be fetched to become tracks.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesId);
        String[] files = res.getStringArray(filesId);
        // Pairs types with files up to the shorter array and stops at the first expandable entry.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i], files[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the metadata, the modes, the cursor and each track's fields; order, expandMode and
     * playerState are not saved, so a playlist read back starts with identity order and default
     * values for those.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("folder", folder);
        json.put("ownerClassName", ownerClassName);
        json.put("description", description);
        json.put("author", author);
        json.put("artwork", artwork);
        json.put("category", category);
        json.put("created", created);
        json.put("mediaType", mediaType);
        json.put("sortOrder", sortOrder);
        json.put("tag", tag);
        // Modes are stored by enum name, so fromJson can restore them with valueOf.
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("url", item.url);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("type", item.type.name());
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            tracks.put(track);
        }
        json.put("items", tracks);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        List<AudioItem> items = new ArrayList<AudioItem>();
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            // A missing or unknown track type throws here, which readPlaylist turns into an
            // IOException; a null field is not stored by put, and optString with a null default
            // turns its absence back into null.
            AudioItem item = new AudioItem(track.optString("url"), track.optString("title"),
                    track.optString("description"), AudioItem.Type.valueOf(track.getString("type")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            items.add(item);
        }
        // Goes through the constructor, so a stored null id falls back to the name.
        Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null), items);
        playlist.folder = json.optString("folder", "");
        playlist.ownerClassName = json.optString("ownerClassName", null);
        playlist.description = json.optString("description", null);
        playlist.author = json.optString("author", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.category = json.optString("category", null);
        playlist.created = json.optString("created", null);
        playlist.mediaType = json.optString("mediaType", null);
        playlist.sortOrder = json.optString("sortOrder", null);
        playlist.tag = json.optString("tag", null);
        playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        // setCurrentIndex ignores a stored index that is out of range, leaving 0, or -1 when there
        // are no tracks.
        playlist.setCurrentIndex(json.optInt("currentIndex", 0));
        return playlist;
    }

    /**
     * Reads a playlist from, or saves one to, a JSON file in the app's private files.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile so the is… checks on other threads see the latest value; begin() and finish()
         * change it under the lock, so a CANCELLED written from outside is never overwritten.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the file that open() read was last written, in milliseconds since the epoch.
         */
        public long timestamp;
        private final Playlist playlist;
        private String text;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException.
         */
        public void open(Context context, String filename) throws IOException {
            // A cancelled loader neither reads nor changes state, and text stays unset.
            if (!begin()) {
                return;
            }
            File file = new File(context.getFilesDir(), filename);
            try {
                InputStream in = new FileInputStream(file);
                try {
                    text = readAll(in);
                } finally {
                    in.close();
                }
                // The timestamp is set only after a complete read.
                timestamp = file.lastModified();
                finish(LoadState.DONE);
            } catch (IOException e) {
                // The state records the failure and the exception still goes to the caller.
                finish(LoadState.FAILED);
                throw e;
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            // Parses the text kept by open(); JSON and runtime errors, such as an unknown enum
            // name, are wrapped so that callers handle only IOException.
            try {
                return fromJson(new JSONObject(text));
            } catch (JSONException | RuntimeException e) {
                throw new IOException("Not a playlist file", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            try {
                // Needs the constructor that takes a playlist. Serialising before the file is
                // opened means a JSON failure does not truncate an existing file, since
                // openFileOutput replaces its contents.
                byte[] data = playlist.toJson().toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                finish(LoadState.DONE);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
        }

        /**
         * Moves any state except CANCELLED to RUNNING; returns false when the work must not start.
         */
        private synchronized boolean begin() {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = LoadState.RUNNING;
            return true;
        }

        /**
         * Leaves CANCELLED in place so that a cancel made during the work survives its end.
         */
        private synchronized void finish(LoadState end) {
            if (state != LoadState.CANCELLED) {
                state = end;
            }
        }
    }

    /**
     * Builds a playlist from the four string arrays of a screen (files, titles, descriptions and
     * track types). Entries whose type is PLAYLIST or PODCAST are fetched over HTTP and replaced
     * by the tracks they list; other entries become tracks as they are.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public String folder = "";
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public String description;
        public String author;
        public String artwork;
        public String category;
        public String created;
        public String mediaType;
        public String sortOrder;
        public String tag;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so cancel() from another thread is seen by the loop in addTracks; cancel()
         * writes without the lock, and each locked transition checks for CANCELLED first.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(Context context) {
            // This constructor leaves id and name null, so build() gives a playlist with a null id
            // unless the fields are set.
            ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public PlaylistExpander fromResources(Context context, int filesId, int titlesId,
                                              int descriptionsId, int typesId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            // Checking and setting under the lock keeps a cancel made before the start from being
            // replaced by RUNNING.
            synchronized (this) {
                if (isCancelled()) {
                    return this;
                }
                state = PlaylistLoader.LoadState.RUNNING;
            }
            // Cancellation is checked between entries; a fetch in progress runs to its end.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Shorter title or description arrays give empty strings; a missing type passes
                // null to fromName along with the file.
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                AudioItem.Type type = AudioItem.Type.fromName(i < types.length ? types[i] : null, files[i]);
                if (!type.isExpandable()) {
                    items.add(new AudioItem(files[i], title, description, type));
                    continue;
                }
                try {
                    // A blocking network call on the calling thread, so addTracks has to run off
                    // the main thread.
                    String text = fetch(files[i]);
                    if (type == AudioItem.Type.PODCAST) {
                        addFeed(text);
                    } else {
                        addPlaylist(files[i], text);
                    }
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                    synchronized (this) {
                        if (!isCancelled()) {
                            state = PlaylistLoader.LoadState.FAILED;
                        }
                    }
                    return this;
                }
            }
            synchronized (this) {
                if (!isCancelled()) {
                    state = PlaylistLoader.LoadState.DONE;
                }
            }
            return this;
        }

        /**
         * The playlist built so far, or null when an expansion failed or was cancelled.
         */
        public Playlist build() {
            // A PENDING expander, never run, still builds a playlist from whatever items it holds,
            // possibly none.
            if (state == PlaylistLoader.LoadState.FAILED || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, name, items);
            playlist.folder = folder;
            playlist.ownerClassName = ownerClassName;
            playlist.expandMode = expandMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.created = created;
            playlist.mediaType = mediaType;
            playlist.sortOrder = sortOrder;
            playlist.tag = tag;
            // The new playlist's cursor is 0, so the first track stays first in the shuffled
            // order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        private static String fetch(String address) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Only 200 is accepted, not other 2xx codes; disconnect in the finally frees the
                // connection on every path.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                return readAll(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        }

        /**
         * An M3U or PLS playlist: each address becomes a track, titled by its #EXTINF or TitleN
         * line when there is one.
         */
        private void addPlaylist(String address, String text) throws IOException {
            String title = null;
            List<String> plsTitles = new ArrayList<String>();
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // An #EXTINF line without a comma clears any pending title.
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.matches("(?i)title\\d+=.*")) {
                    plsTitles.add(line.substring(line.indexOf('=') + 1).trim());
                } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
                        && !line.contains("=") || line.matches("(?i)file\\d+=.*")) {
                    String file = line.contains("=") ? line.substring(line.indexOf('=') + 1).trim() : line;
                    String url = new URL(new URL(address), file).toString();
                    items.add(new AudioItem(url, title != null ? title : file, "", AudioItem.Type.URL));
                    // An #EXTINF title names only the next address.
                    title = null;
                }
            }
        }

        /**
         * A podcast's RSS feed: each item with an enclosure becomes a track.
         */
        private void addFeed(String text) throws IOException, XmlPullParserException {
            // Walks the XML events, tracking the current tag name. Text inside an item fills its
            // title or description, an enclosure gives the URL, and the item's end tag adds a
            // track only when a URL was found, so items without an enclosure are dropped.
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new java.io.StringReader(text));
            String title = null;
            String description = null;
            String url = null;
            String tagName = null;
            boolean inItem = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tagName = parser.getName();
                    if ("item".equals(tagName)) {
                        inItem = true;
                        // Resetting at each item keeps values from the previous item from leaking
                        // into this one.
                        title = description = url = null;
                    } else if (inItem && "enclosure".equals(tagName)) {
                        url = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.TEXT && inItem && tagName != null) {
                    if ("title".equals(tagName)) {
                        title = parser.getText().trim();
                    } else if ("description".equals(tagName)) {
                        description = parser.getText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(parser.getName())) {
                        inItem = false;
                        if (url != null) {
                            items.add(new AudioItem(url, title, description, AudioItem.Type.URL));
                        }
                    }
                    // Clearing the tag on every end tag keeps whitespace after </title> from
                    // replacing the title just read.
                    tagName = null;
                }
            }
        }
    }

    static String readAll(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        // Decodes the stream as UTF-8 and reads it to the end; closing it is left to the caller.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        char[] buffer = new char[4096];
        for (int n; (n = reader.read(buffer)) != -1; ) {
            text.append(buffer, 0, n);
        }
        return text.toString();
    }
}
