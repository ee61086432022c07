package com.dorvezo.everglow.adios;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The records of cached files, keyed by source URL. A record keeps its file's name, which lives in
 * the cache directory. Past maxSize records the oldest one is dropped and its file deleted, and
 * deleteListener hears how that went. The loader, saver and updater use maps on their worker
 * threads, so every access takes the map's lock; the listeners are called outside it.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    private interface Change {
        void apply(CacheItem item);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioStatusInfo.StatusListener statusListener;
    DeleteListener deleteListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    String getDirectory() {
        File directory = CachePreferences.getCacheDirectory();
        return directory != null ? directory.getAbsolutePath() : "";
    }

    /**
     * A path in the cache directory named after the URL's file, prefixed by the URL's hash so that
     * two URLs ending in the same name do not share a file.
     */
    String generateFilePath(String uri) {
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    synchronized boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * The record itself, or an empty one when the key has none.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    boolean isCached(String key) {
        CacheItem item = getItem(key);
        return item.complete && item.fileName.length() > 0;
    }

    /**
     * The path of the key's file. A key with no record is taken for a file name, which is how the
     * screens look up a record's fileName.
     */
    synchronized String getFilePath(String key) {
        if (key == null) return "";
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : AudioCacheService.getFileName(key);
        return name.length() > 0 ? new File(getDirectory(), name).getAbsolutePath() : "";
    }

    /**
     * The URL whose record is the key itself or has the key's file; "" when there is none.
     */
    synchronized String getSourceUrl(String key) {
        if (key == null) return "";
        if (items.containsKey(key)) return key;
        String name = AudioCacheService.getFileName(key);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (name.length() > 0 && name.equals(entry.getValue().fileName)) return entry.getKey();
        }
        return "";
    }

    void setStatus(String key, CacheItem.CacheStatus status) {
        change(key, item -> item.status = status);
    }

    void setProgress(String key, int progress) {
        change(key, item -> item.progress = progress);
    }

    void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        change(key, item -> {
            item.progress = progress;
            item.status = status;
        });
    }

    void setComplete(String key, boolean complete) {
        change(key, item -> item.complete = complete);
    }

    void setFilePath(String key, String filePath) {
        change(key, item -> item.fileName = AudioCacheService.getFileName(filePath));
    }

    /**
     * Creates the record when the key has none. statusListener hears of a changed status or
     * complete flag, with the status the record then has.
     */
    private void change(String key, Change change) {
        if (key == null || key.length() == 0) return;
        CacheItem.CacheStatus changed = null;
        List<Map.Entry<String, CacheItem>> evicted;
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item == null) {
                item = new CacheItem();
                items.put(key, item);
            }
            CacheItem.CacheStatus status = item.status;
            boolean complete = item.complete;
            change.apply(item);
            if (item.status != status || item.complete != complete) changed = item.status;
            evicted = evict();
        }
        deleteFiles(evicted);
        AudioStatusInfo.StatusListener listener = statusListener;
        if (changed != null && listener != null) listener.onStatusChanged(key, changed);
    }

    /**
     * The other map's records are the newer: they take over status and progress, and their file
     * where they have one.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> newer;
        synchronized (other) {
            newer = new LinkedHashMap<>(other.items);
        }
        List<Map.Entry<String, CacheItem>> evicted;
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : newer.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                CacheItem from = entry.getValue();
                if (item == null) {
                    items.put(entry.getKey(), from);
                } else {
                    item.status = from.status;
                    item.progress = from.progress;
                    if (from.fileName.length() > 0) {
                        item.fileName = from.fileName;
                        item.complete = from.complete;
                    }
                }
            }
            evicted = evict();
        }
        deleteFiles(evicted);
    }

    private List<Map.Entry<String, CacheItem>> evict() {
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > maxSize && iterator.hasNext()) {
            evicted.add(iterator.next());
            iterator.remove();
        }
        return evicted;
    }

    private void deleteFiles(List<Map.Entry<String, CacheItem>> evicted) {
        for (Map.Entry<String, CacheItem> entry : evicted) {
            String key = entry.getKey();
            String name = entry.getValue().fileName;
            if (name.length() == 0) continue;
            String path = new File(getDirectory(), name).getAbsolutePath();
            new FileDeleteTask(success -> {
                DeleteListener listener = deleteListener;
                if (listener != null) listener.onDeleted(key, path, success);
            }).execute(path);
        }
    }

    /**
     * The record file: the count, then per record its URL, status, progress, file name and
     * complete flag.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeUTF(item.fileName);
            out.writeBoolean(item.complete);
        }
    }

    void read(DataInputStream in) throws IOException {
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            String status = in.readUTF();
            int progress = in.readInt();
            String fileName = in.readUTF();
            boolean complete = in.readBoolean();
            change(key, item -> {
                try {
                    item.status = CacheItem.CacheStatus.valueOf(status);
                } catch (IllegalArgumentException e) {
                    item.status = CacheItem.CacheStatus.NONE;
                }
                item.progress = progress;
                item.fileName = fileName;
                item.complete = complete;
            });
        }
    }
}
