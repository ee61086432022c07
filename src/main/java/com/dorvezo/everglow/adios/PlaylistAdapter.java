/*
 * Binds a Playlist to RecyclerView rows. getItemCount and onBindViewHolder read the playlist
 * field, which setPlaylist swaps before forcing a full rebind. Each row's holder turns its row
 * into an adapter position and hands taps and context-menu creation to the two listeners given to
 * the constructor. addCacheEntries is static and reads no adapter state, so a screen's menu
 * listener can call it with whatever player and cache service it has bound at that moment.
 */
package com.dorvezo.everglow.adios;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each from the layout it is given. A tap plays a track; a
 * long press opens the track's context menu, which the screen builds.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final, because setPlaylist replaces it, and it may be null; getItemCount then reports 0,
     * so no row is bound against a missing playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Adds a track's audio-cache and player entries to its context menu (groups 11 to 19), each
     * where the screens' handlers act on it: download entries for a cacheable track that is not
     * a live stream, cancel while the cache service is bound, pause and stop for the track being
     * played, rewind while the player is bound.
     */
    public static void addCacheEntries(ContextMenu menu, int position, Playlist playlist,
                                       AudioService player, AudioCacheService cache) {
        // Every entry uses the track's position as its item id, and the group id tells which
        // action the entry stands for.
        AudioItem item = playlist.getItem(position);
        // The null check comes first, so a position with no item skips both download entries
        // rather than failing.
        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (cache != null) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        menu.add(15, position, 0, R.string.audio_context_menu_stream);
        // Pause and stop refer to what the player is doing, so they appear only when the player
        // holds this same playlist and this row is its current index.
        if (player != null && playlist.isSamePlaylist(player.getPlaylist()) && playlist.isCurrentIndex(position)) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (player != null) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        // Unlike the download entries, this entry needs no cacheable check, so a non-cacheable
        // item also gets it.
        if (item != null) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
        }
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist may differ anywhere, so every row is rebound rather than only changed
        // ranges.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself, while passing the
        // parent still lets the row layout's own layout params apply.
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // An empty title falls back to the URL, so an untitled track at a.mp3 shows a.mp3 rather
        // than a blank row.
        holder.title.setText(item.title.length() > 0 ? item.title : item.url);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
        holder.itemView.setSelected(playlist.isCurrentIndex(position));
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives NO_POSITION while the data has changed but the layout has
            // not caught up; the check keeps a stale row from reporting a wrong track.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && clickListener != null) {
                clickListener.onTrackClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && menuListener != null) {
                menuListener.onCreateTrackContextMenu(menu, position);
            }
        }
    }
}
