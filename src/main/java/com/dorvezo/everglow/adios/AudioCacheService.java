/*
 * Keeps an in-memory audio download cache for a named cache file and coordinates separate worker
 * services that load it, save it, download into it and update other cache files. Callers start or
 * bind to the service. download() launches the downloader, counts the job and holds a foreground
 * notification. Local broadcasts from the workers return through four inner receivers, which
 * update item status, release the count and, once it reaches zero, save a changed cache and leave
 * the foreground. The current map, its file name and a static registry of named maps are shared by
 * all these paths, and outcomes are re-announced as AudioCache local broadcasts.
 */
package com.dorvezo.everglow.adios;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Suppresses the warning for ignored boolean results, such as the one mkdirs returns in
 * download().
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class AudioCacheService extends Service implements AudioStatusInfo {

    /**
     * Name of the cache file the current map belongs to. An empty string means the map has no file
     * yet, and setCurrentFile then merges it into the first file selected instead of saving it.
     */
    private String currentFileName = "";
    /**
     * Name of a load to start once the saver reports back. SAVED, CANCELLED and ERROR from the
     * saver each start it and then clear it, and loadFile and a plain LOADED also clear it for
     * their name.
     */
    private String pendingFileName = "";
    /**
     * URIs whose terminal event should count down activeDownloads. The set is created lazily and
     * set back to null whenever it empties, so null means nothing is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Stamped by every item status change, load and merge, and compared with lastSaveTime by
     * isDirty.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads started by download() that have not yet been released. While it is above zero the
     * service stays in the foreground with the download notification.
     */
    private int activeDownloads;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight. startSaver refuses a second save of this name, and saver
     * broadcasts for any other name are ignored. Empty means no save is running.
     */
    private String savingFileName;
    /**
     * Taken just before the saver starts, and copied into lastSaveTime when the saver reports
     * SAVED.
     */
    private long savingStartTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight. loadFile skips a repeat request for it, and the loader's
     * CANCELLED, FILE_NOT_FOUND and ERROR broadcasts are acted on only when they carry this name.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * In-process broadcast channel used both to receive worker results and to send every
     * AudioCache broadcast. It is set in onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Optional extra listener. itemListener forwards each status change to it after broadcasting
     * the change.
     */
    private AudioStatusInfo.StatusListener listener;

    /**
     * Installed on each map the service makes current. A deletion inside the map becomes a DELETED
     * broadcast or, on failure, an ERROR broadcast carrying the key and a message that names the
     * path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) AudioCacheService.this.broadcastDeleted(key, path);
            else AudioCacheService.this.broadcastErrorMessage(key,
                    AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Map that every status, progress and download call works on. selectFile and mergeCache swap
     * it, and onCreate replaces it only when it is null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(1024, mapListener);

    /**
     * Returns the same constructor argument the service passes to each AudioCacheMap it creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Process-wide map from cache file name to its AudioCacheMap. Because it is static it outlives
     * a single service instance. It is created on the first registration, so getCache returns null
     * before then.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Attached as the status listener of the current map. Each change stamps lastChangeTime, which
     * keeps isDirty true until a later save confirms. The change then goes out as a STATUS_CHANGE
     * broadcast with the enum name and the key, and finally to listener.
     */
    private AudioStatusInfo.StatusListener itemListener = new AudioStatusInfo.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.dorvezo.everglow.adios.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dorvezo.everglow.adios.extra.STATUS", status.name());
            intent.putExtra("com.dorvezo.everglow.adios.extra.FILE", key);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);

            if (listener != null) { listener.onStatusChanged(key, status); }
        }
    };

    /**
     * Counts one more active download and posts the foreground notification again. Every call uses
     * the same notification id, so repeated downloads replace one notification instead of adding
     * more.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

    }

    /**
     * Registers a map under a file name, or removes the entry when cacheMap is null. A null or
     * empty name does nothing, so an unnamed current map is never registered.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {

        if (filename != null && filename.length() > 0) {

            if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();

            if (cacheRegistry != null) {
                if (cacheMap != null) {
                    cacheRegistry.put(filename, cacheMap);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }

    }

    /**
     * A null name, an empty name, a missing registry or a missing entry all give null. selectFile
     * treats null as a map that still has to be loaded.
     */
    public static AudioCacheMap getCache(String filename) {

        return filename != null && filename.length() > 0 && cacheRegistry != null
                ? cacheRegistry.get(filename) : null;

    }

    /**
     * Records, in the private preferences file under notfound_ plus the name, that prefetch should
     * skip this cache file. apply() writes the change in the background.
     */
    private static void markNotFound(Context context, String filename) {

        if (filename != null && filename.length() > 0) {

            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (pref != null) {

                SharedPreferences.Editor editor = pref.edit();

                if (editor != null) {

                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();

                }
            }
        }
    }

    /**
     * Starts the saver as a foreground service for one file. The intent carries only the name, so
     * the map is first registered under that name to make it reachable through getCache.
     * savingStartTime is taken before the start, so changes made during the save stay newer than
     * it. A null map, an empty name or the name already being saved is dropped.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {

        if (filename != null && filename.length() > 0 && cacheMap != null
                && !filename.equals(savingFileName)) {

            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cacheMap);
            intent.putExtra("com.dorvezo.everglow.adios.extra.FILENAME", filename);
            savingFileName = filename;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);

        }
    }

    /**
     * Makes the map for filename current. A registered map gets both listeners and, when merging,
     * first absorbs the previous current map's items. An unregistered name gets a map registered
     * under it and a load started, and the loader's LOADED broadcast later calls back here with
     * merge set. Example: setCurrentFile("b") while an unnamed map holds two items keeps that map,
     * registers it as "b" and starts loading "b".
     */
    private void selectFile(String filename, boolean merge) {

        AudioCacheMap cacheMap = getCache(filename);

        if (cacheMap == null) {

            // An unnamed map being merged stays current as the placeholder, so its items reach the
            // loaded map.
            if (!merge || currentMap == null) currentMap = new AudioCacheMap(1024, mapListener);
            // Only the status listener is set here: a reused map keeps its existing delete
            // listener, and a new one receives it from the constructor.
            currentMap.statusListener = itemListener;

            // Registering before the load makes getCache(filename) non-null, so the selectFile
            // call made on LOADED takes the merge branch instead of starting another load.
            registerCache(filename, currentMap);
            loadFile(filename);

        } else {

            // Listeners are attached on every selection, so whichever code registered the map, it
            // reports back to this service.
            cacheMap.deleteListener = mapListener;
            cacheMap.statusListener = itemListener;

            // The identity check avoids merging a map into itself. That case arises when the map
            // registered at load time is still the registered one when LOADED arrives.
            if (merge && currentMap != null && cacheMap != currentMap) {
                cacheMap.mergeFrom(currentMap);
            }

            currentMap = cacheMap;

        }

        // From here on, FileDownloaderReceiver treats broadcasts tagged with this name as
        // requested by the current map.
        currentFileName = filename;

    }

    /**
     * Reads the flag that markNotFound sets. An empty name or missing preferences read as false,
     * so prefetch is attempted.
     */
    private static boolean isNotFound(Context context, String filename) {

        boolean result = false;

        if (filename != null && filename.length() > 0) {

            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (pref != null) {

                result = pref.getBoolean("notfound_" + filename, false);

            }

        }

        return result;
    }

    /**
     * Folds a prefetched cache file into the current one. Only a registered map for a different
     * name is merged: it absorbs the current map's items, becomes current and is re-registered
     * under currentFileName. The prefetched file is then deleted from app storage, flagged as not
     * found and dropped from the registry. Returns false when nothing was merged, so the caller
     * sends no LOADED.
     */
    private boolean mergeCache(String filename) {

        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {

            AudioCacheMap cacheMap = getCache(filename);

            if (cacheMap != null) {

                if (cacheMap != null) {

                    cacheMap.deleteListener = mapListener;
                    cacheMap.statusListener = itemListener;

                    if (cacheMap != currentMap && currentMap != null) {
                        cacheMap.mergeFrom(currentMap);
                    }

                    currentMap = cacheMap;

                    // Re-registering under the current name keeps later saves and
                    // getCache(currentFileName) on the combined map rather than on the map it
                    // replaced.
                    registerCache(currentFileName, currentMap);

                }

                // The merged cache file is no longer needed
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();

                if (file.exists()) {

                    // Deletion runs in a FileDeleteTask whose callback is empty, so the outcome is
                    // not reported.
                    new FileDeleteTask(success -> {
                    }).execute(path);

                }

                // Flagged even though the merge succeeded, so prefetch will not reload a file
                // whose contents are already in the current map.
                markNotFound(this, filename);

                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                    cacheRegistry.remove(filename);
                }

                return true;

            }
        }

        return false;
    }

    /**
     * Saves the current map under its current name only when changes are newer than the last
     * confirmed save. It runs when the last active download is released and in onDestroy.
     */
    private void saveIfChanged() {

        if (isDirty()) {

            startSaver(currentFileName, currentMap);

        }

    }

    /**
     * lastSaveTime is set, to the time that save started, only when the saver confirms SAVED for
     * the file being saved, so a cancelled or failed save leaves the cache dirty.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Receives the saver's outcome. Only broadcasts for savingFileName count: SAVED marks the
     * cache clean and announces SAVED, CANCELLED announces CANCELLED, and ERROR announces a
     * generic error. Each of them clears savingFileName so the name can be saved again, then
     * starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.dorvezo.everglow.adios.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename  = intent.getStringExtra("com.dorvezo.everglow.adios.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {

                    // Changes made while the save ran are after its start, so they stay dirty.
                    lastSaveTime = savingStartTime;
                    broadcastCacheSaved(filename);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {

                        loadFile(pendingFileName);
                        pendingFileName = "";

                    }

                }

            } else if ("com.dorvezo.everglow.adios.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename  = intent.getStringExtra("com.dorvezo.everglow.adios.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {

                    broadcastCancelled(filename);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {

                        loadFile(pendingFileName);
                        pendingFileName = "";

                    }

                }

            } else if ("com.dorvezo.everglow.adios.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename  = intent.getStringExtra("com.dorvezo.everglow.adios.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {

                    broadcastError();
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {

                        loadFile(pendingFileName);
                        pendingFileName = "";

                    }

                }

            }

        }
    }

    /**
     * Receives the loader's outcome. A LOADED carrying MERGE_AND_DELETE comes from prefetch and
     * goes to mergeCache. A plain LOADED is applied only while its file is still current, so a
     * load that finishes after a switch of file is dropped. Loader errors for a prefetch are not
     * announced.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.dorvezo.everglow.adios.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename  = intent.getStringExtra("com.dorvezo.everglow.adios.extra.FILENAME");

                boolean mergeAndDelete = intent
                        .getBooleanExtra("com.dorvezo.everglow.adios.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {

                    if (mergeCache(filename)) {

                        // The merge changed the map without a status event, so lastChangeTime is
                        // stamped here to make the merged result dirty and due for saving.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                    }

                } else if (filename != null && filename.equals(currentFileName)) {

                    // merge is true so items gathered in the current map during the load are
                    // folded into the loaded map, when the registry now holds a different map for
                    // this name.
                    selectFile(filename, true);

                    if (filename.equals(pendingFileName)) pendingFileName = "";

                    // A completed load counts as a change, so the next saveIfChanged writes the
                    // merged map back.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFileName = "";

                }

            } else if ("com.dorvezo.everglow.adios.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename  = intent.getStringExtra("com.dorvezo.everglow.adios.extra.FILENAME");

                if (filename != null && filename.equals(loadingFileName)) {

                    broadcastCancelled(filename);
                    loadingFileName = "";

                }

            } else if ("com.dorvezo.everglow.adios.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename  = intent.getStringExtra("com.dorvezo.everglow.adios.extra.FILENAME");

                boolean mergeAndDelete = intent
                        .getBooleanExtra("com.dorvezo.everglow.adios.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {

                    // A prefetch that finds no file flags the name so later prefetch calls skip
                    // it. Nothing is broadcast for it.
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);

                } else if (filename != null && filename.equals(loadingFileName)) {

                    // A missing file for the requested load is announced as a generic error with
                    // an empty FILE extra.
                    broadcastError();
                    loadingFileName = "";

                }

            } else if ("com.dorvezo.everglow.adios.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename  = intent.getStringExtra("com.dorvezo.everglow.adios.extra.FILENAME");

                boolean mergeAndDelete = intent
                        .getBooleanExtra("com.dorvezo.everglow.adios.extra.MERGE_AND_DELETE", false);

                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {

                    broadcastError();
                    loadingFileName = "";

                }

            }

        }
    }

    /**
     * Receives results from the updater, which is handed downloads that belonged to a cache file
     * other than the current one. SAVED may fire the autoplay intent and announces DOWNLOADED,
     * releasing the count first when the URI is still pending. CANCELLED and ERROR release a
     * pending URI's count without any broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.dorvezo.everglow.adios.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String uri  = intent.getStringExtra("com.dorvezo.everglow.adios.extra.KEY");

                if (uri != null && uri.length() > 0) {

                    String path  = intent.getStringExtra("com.dorvezo.everglow.adios.extra.PATH");

                    boolean autoplay  = intent.getBooleanExtra("com.dorvezo.everglow.adios.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent autoplayIntent = intent
                                .getParcelableExtra("com.dorvezo.everglow.adios.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            // A cancelled PendingIntent throws CanceledException, which is
                            // swallowed, so a stale autoplay target only skips playback.
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }

                    if (isPending(uri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);

                            if (pendingDownloads.isEmpty()) pendingDownloads = null;

                        }

                        broadcastDownloaded(uri, path);

                        // Example: with two downloads active, the first release leaves one and the
                        // service stays in the foreground. The second release reaches zero, saves
                        // if dirty and removes the notification with stopForeground(true).
                        activeDownloads--;

                        if (activeDownloads <= 0) {

                            // Clamped because a DOWNLOADING broadcast can make a URI pending
                            // without download() having counted it, so releases can outnumber
                            // starts.
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);

                        }

                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }

            } else if ("com.dorvezo.everglow.adios.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String uri  = intent.getStringExtra("com.dorvezo.everglow.adios.extra.KEY");

                if (uri != null && uri.length() > 0) {

                    if (isPending(uri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);

                            if (pendingDownloads.isEmpty()) pendingDownloads = null;

                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {

                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);

                        }

                    }

                }
            } else if ("com.dorvezo.everglow.adios.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String uri  = intent.getStringExtra("com.dorvezo.everglow.adios.extra.KEY");

                if (uri != null && uri.length() > 0) {

                    if (isPending(uri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);

                            if (pendingDownloads.isEmpty()) pendingDownloads = null;

                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {

                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);

                        }

                    }

                }
            }
        }
    }

    /**
     * Receives the downloader's broadcasts. A broadcast counts as requested when its
     * AUDIO_CACHE_FILENAME equals the current file name; otherwise it is still applied to the
     * current map if that map already holds the URI. A finished download for another cache file is
     * also handed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String filename  = intent.getStringExtra("com.dorvezo.everglow.adios.extra.AUDIO_CACHE_FILENAME");

            // download() sends the file name that is current when it starts, so after a switch of
            // file this is false for older downloads.
            boolean isRequested = filename != null && filename.equals(currentFileName);

            if ("com.dorvezo.everglow.adios.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String uri  = intent.getStringExtra("com.dorvezo.everglow.adios.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {

                    if (isRequested || currentMap.hasItem(uri)) {

                        String path = intent.getStringExtra("com.dorvezo.everglow.adios.extra.TO_PATH");

                        currentMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);

                        // Adding the URI here also covers downloads this instance did not start,
                        // so their terminal event is recognised as pending.
                        addPendingDownload(uri);

                        broadcastDownloading(uri, path);

                    }

                }

            }

            // This is a separate if rather than an else-if of the DOWNLOADING check. The actions
            // differ, so at most one branch runs.
            if ("com.dorvezo.everglow.adios.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String uri  = intent.getStringExtra("com.dorvezo.everglow.adios.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {

                    if (isRequested || currentMap.hasItem(uri)) {

                        String path = intent.getStringExtra("com.dorvezo.everglow.adios.extra.TO_PATH");

                        currentMap.setComplete(uri, true);

                        currentMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay  = intent.getBooleanExtra("com.dorvezo.everglow.adios.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent
                                    .getParcelableExtra("com.dorvezo.everglow.adios.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) { }
                            }
                        }

                        // Checked before the pending entry is removed
                        boolean wasPending = isRequested || isPending(uri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);

                            if (pendingDownloads.isEmpty()) pendingDownloads = null;

                        }

                        broadcastDownloaded(uri, path);

                        // A requested download releases a count even after its URI has left the
                        // pending set. Other downloads release one only while pending.
                        if (wasPending) {

                            activeDownloads--;

                            if (activeDownloads <= 0) {

                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);

                            }

                        }

                    }

                    // Downloads for another cache file are stored through the updater
                    if (!isRequested) {

                        String path = intent.getStringExtra("com.dorvezo.everglow.adios.extra.TO_PATH");

                        if (filename != null && !filename.isEmpty()
                                && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {

                            // The updater receives every extra of the downloader broadcast,
                            // including AUTOPLAY and AUTOPLAY_INTENT, plus the cache file name,
                            // key and path. Results broadcast under the updater's actions arrive
                            // at AudioCacheUpdaterReceiver.
                            Intent updaterIntent = new Intent("com.dorvezo.everglow.adios.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.dorvezo.everglow.adios.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.dorvezo.everglow.adios.extra.KEY", uri);
                            updaterIntent.putExtra("com.dorvezo.everglow.adios.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);

                        }

                    }

                }

            } else if ("com.dorvezo.everglow.adios.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // PROGRESS posts the foreground notification again under the same id, with the
                // file name and a byte progress bar built from the shared builder.
                String uri  = intent.getStringExtra("com.dorvezo.everglow.adios.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {

                    if (isRequested || currentMap.hasItem(uri)) {
                        long bytesProgress = intent.getLongExtra("com.dorvezo.everglow.adios.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.dorvezo.everglow.adios.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.dorvezo.everglow.adios.extra.TO_PATH");

                        // getFileName keeps only the last path segment:
                        // /data/files/audio/track.mp3 shows as track.mp3.
                        String fileName = path != null ? getFileName(path) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)bytesTotal, (int)bytesProgress, false)
                                .build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }

                }

            } else if ("com.dorvezo.everglow.adios.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String uri  = intent.getStringExtra("com.dorvezo.everglow.adios.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (isRequested || currentMap.hasItem(uri)) {
                        currentMap.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                    }

                    // Released also when another cache file has become current since the start.
                    if (isRequested || isPending(uri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);

                            if (pendingDownloads.isEmpty()) pendingDownloads = null;

                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {

                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);

                        }

                    }
                }

            } else if ("com.dorvezo.everglow.adios.FileDownloader.broadcast.ERROR".equals(action)) {

                String uri  = intent.getStringExtra("com.dorvezo.everglow.adios.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (isRequested || currentMap.hasItem(uri)) {
                        currentMap.setStatus(uri, CacheItem.CacheStatus.ERROR);

                        // A specific message travels in the FILE extra of the ERROR broadcast, the
                        // same extra broadcastError leaves empty. Receivers therefore read either
                        // a message or an empty string there.
                        String errorMessage = intent.getStringExtra("com.dorvezo.everglow.adios.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.dorvezo.everglow.adios.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.dorvezo.everglow.adios.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }

                    // Released also when another cache file has become current since the start.
                    if (isRequested || isPending(uri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);

                            if (pendingDownloads.isEmpty()) pendingDownloads = null;

                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {

                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);

                        }

                    }
                }

            }

        }
    }

    /**
     * Each bind returns a new ServiceBinder constructed around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return new ServiceBinder<>(this);

    }

    /**
     * Sets up the broadcast manager, preferences and notification channel, and makes sure a usable
     * current map exists with itemListener attached. It then registers the four receivers. Each
     * registration is guarded by its field being null, so it happens once per instance and
     * onDestroy can undo it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        CachePreferences.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O. The id audio_cache matches the one
        // getNotificationBuilder uses. Low importance, a secret lock-screen visibility and no
        // badge, lights or vibration keep the progress notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // EMPTY is replaced as well, because it is a static map and status changes should not land
        // on it.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(1024, mapListener);
        }

        currentMap.statusListener = itemListener;

        if (downloaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.dorvezo.everglow.adios.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dorvezo.everglow.adios.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dorvezo.everglow.adios.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dorvezo.everglow.adios.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dorvezo.everglow.adios.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.dorvezo.everglow.adios.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dorvezo.everglow.adios.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dorvezo.everglow.adios.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Reset with registration, so this instance accepts the first save request for any
                // name.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.dorvezo.everglow.adios.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dorvezo.everglow.adios.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dorvezo.everglow.adios.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dorvezo.everglow.adios.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {

            IntentFilter filter = new IntentFilter("com.dorvezo.everglow.adios.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dorvezo.everglow.adios.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dorvezo.everglow.adios.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    /**
     * Unregisters the receivers first, so no worker broadcast reaches a dying instance, then saves
     * the current map if it is dirty; that save's result is no longer received. Both listeners are
     * then detached, because the map may stay in the static registry and would otherwise keep
     * calling into this instance.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }

        currentMap = null;

        super.onDestroy();

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches started-service actions. SAVE_CACHE and LOAD_CACHE fall back to the current name
     * when none is given, and SAVE_CACHE with ONLY_IF_CHANGED saves only when isDirty. DOWNLOAD
     * and DELETE pass FROM_URI to download and deleteCache. START_NOT_STICKY stops the system from
     * recreating the service after killing it unless start requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.dorvezo.everglow.adios.AudioCache.action.START")) {

            // nothing to do, the service only needs to be running

        } else if (action.equals("com.dorvezo.everglow.adios.AudioCache.action.SAVE_CACHE")) {

            String filename  = intent.getStringExtra("com.dorvezo.everglow.adios.extra.FILENAME");

            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            boolean onlyIfChanged  = intent
                    .getBooleanExtra("com.dorvezo.everglow.adios.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || isDirty())  {

                // saveFile saves the current map under this name, so a different name receives the
                // current contents.
                saveFile(filename);

            }

        } else if (action.equals("com.dorvezo.everglow.adios.AudioCache.action.LOAD_CACHE")) {

            String filename  = intent.getStringExtra("com.dorvezo.everglow.adios.extra.FILENAME");

            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadFile(filename);

        } else if (action.equals("com.dorvezo.everglow.adios.AudioCache.action.SET_ITEM")) {

            // not handled

        } else if (action.equals("com.dorvezo.everglow.adios.AudioCache.action.DOWNLOAD")) {

            String uri  = intent.getStringExtra("com.dorvezo.everglow.adios.extra.FROM_URI");

            boolean overwrite  = intent.getBooleanExtra("com.dorvezo.everglow.adios.extra.OVERWRITE", false);

            boolean autoplay  = intent.getBooleanExtra("com.dorvezo.everglow.adios.extra.AUTOPLAY", false);

            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorvezo.everglow.adios.extra.AUTOPLAY_INTENT");

            download(uri,
                    overwrite,
                    autoplay,
                    autoplayIntent);

        } else if (action.equals("com.dorvezo.everglow.adios.AudioCache.action.DELETE")) {

            String uri  = intent.getStringExtra("com.dorvezo.everglow.adios.extra.FROM_URI");

            deleteCache(uri);
        }

        return START_NOT_STICKY;

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);

    }

    /**
     * Returning true makes the system call onRebind instead of onBind when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;  // Allow rebind
    }

    /**
     * Built once and reused, so download() and PROGRESS update the same notification.
     * setOnlyAlertOnce stops each progress update from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }

        return notificationBuilder;
    }

    /**
     * Returns the text after the last slash, or after the last backslash only when there is no
     * slash. Examples: a/b/c.mp3 gives c.mp3, x backslash y.mp3 gives y.mp3, and a/b backslash c
     * gives b backslash c. A name without separators comes back whole, and null gives an empty
     * string.
     */
    static String getFileName(String filePath) {
        if (filePath == null) return "";
        int index = filePath.lastIndexOf('/');
        if (index < 0) index = filePath.lastIndexOf('\\');
        return index >= 0 ? filePath.substring(index + 1) : filePath;
    }

    /**
     * Saves the current map under filename. startSaver registers the current map under that name,
     * replacing any map registered there.
     */
    private void saveFile(String filename) {
        startSaver(filename, currentMap);

    }

    /**
     * Set semantics make repeated adds harmless, as when download() and the later DOWNLOADING
     * broadcast both add the same URI.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();

        pendingDownloads.add(uri);

    }

    /**
     * Starts the loader for filename unless the name is empty or that load is already running.
     * loadingFileName is cleared by the loader receiver's outcomes for that name.
     */
    final void loadFile(String filename) {

        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dorvezo.everglow.adios.extra.FILENAME", filename);

            loadingFileName = filename;

            startService(intent);

            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }

        }

    }

    /**
     * These setters act on whichever map is current, and do nothing after onDestroy has cleared
     * it.
     */
    @Override
    public final void setProgress(String key, int progress) {
        if (currentMap != null) currentMap.setProgress(key, progress);
    }

    @Override
    public final void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        if (currentMap != null) currentMap.setProgress(key, progress, status);
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (currentMap != null) currentMap.setStatus(key, status);
    }

    /**
     * Announces a finished download with its URI and destination path. It is sent both for the
     * current map and for downloads stored through the updater.
     */
    final void broadcastDownloaded(String uri, String path) {

        Intent intent = new Intent();
        intent.setAction("com.dorvezo.everglow.adios.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvezo.everglow.adios.extra.FROM_URI", uri);
        intent.putExtra("com.dorvezo.everglow.adios.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);

    }

    @Override
    public final void setComplete(String key, boolean complete) {
       if (currentMap != null) currentMap.setComplete(key, complete);
    }

    /**
     * Starts a download into the current map, or reports one already in flight or already on disk.
     * It returns true when the URI is pending, when a cached file still exists (status READY,
     * ALREADY_IN_CACHE sent) or when a download starts. It returns false when there is no map, the
     * URI is empty or CachePreferences.canDownload() refuses.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // A pending URI returns at once, so a second request neither restarts it nor counts it
        // twice.
        if (isPending(uri)) return true;

        if (currentMap != null && uri != null && uri.length() > 0) {

            if (!overwrite && currentMap.isCached(uri)) {

                String path = currentMap.getFilePath(uri);

                // An entry marked cached whose file has gone missing falls through to a new
                // download.
                if (new File(path).exists()) {

                    currentMap.setStatus(uri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(uri, path);

                    return true;

                }

            }

            if (CachePreferences.canDownload()) {

                currentMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);

                // The directory is created before a path inside it is generated. mkdirs returns
                // false when the directory already exists, and that result is ignored.
                new File(currentMap.getDirectory()).mkdirs();
                String filePath = currentMap.generateFilePath(uri);

                currentMap.setFilePath(uri, filePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.dorvezo.everglow.adios.extra.FROM_URI", uri);
                intent.putExtra("com.dorvezo.everglow.adios.extra.TO_PATH", currentMap.getFilePath(uri));
                intent.putExtra("com.dorvezo.everglow.adios.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dorvezo.everglow.adios.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver reads AUDIO_CACHE_FILENAME from downloader broadcasts and
                // compares it with currentFileName to decide whether a result belongs to the
                // current map.
                intent.putExtra("com.dorvezo.everglow.adios.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.dorvezo.everglow.adios.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.dorvezo.everglow.adios.extra.AUTOPLAY_INTENT", autoplayIntent);

                }
                // The downloader is always told not to overwrite. The overwrite argument only
                // decides whether the existing-cache check above runs.
                intent.putExtra("com.dorvezo.everglow.adios.extra.OVERWRITE", false);

                ArrayList<String> types = new ArrayList<>();
                types.add("text/html");

                intent.putStringArrayListExtra("com.dorvezo.everglow.adios.extra.UNACCEPTABLE_MIME_TYPES", types);

                // Each download started counts one and puts the service in the foreground; its
                // terminal event counts it down.
                startForegroundNotification(getNotificationBuilder().setContentText("")
                        .build());

                startService(intent);

                addPendingDownload(uri);

                return true;

            }

        }

        return false;
    }

    /**
     * Directory of the current map, or an empty string after onDestroy.
     */
    public final String getDirectory() {

        return currentMap != null ? currentMap.getDirectory() : "";

    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dorvezo.everglow.adios.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvezo.everglow.adios.extra.FROM_URI", uri);
        intent.putExtra("com.dorvezo.everglow.adios.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, used where no message or key is at hand.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dorvezo.everglow.adios.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvezo.everglow.adios.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to load another cache file so it can be merged into the current one. Names
     * flagged as not found and the current name are skipped. MERGE_AND_DELETE routes the loader's
     * LOADED to mergeCache, which then deletes the file.
     */
    public final void prefetch(String filename) {

        if (filename.length() > 0 && !isNotFound(this, filename)
                && !filename.equals(currentFileName)) {

            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.dorvezo.everglow.adios.extra.FILENAME", filename);
            intent.putExtra("com.dorvezo.everglow.adios.extra.MERGE_AND_DELETE", true);

            startService(intent);

        }

    }

    /**
     * Carries both a message and the key. broadcastError and the downloader-error path put only
     * one string, in FILE.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dorvezo.everglow.adios.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvezo.everglow.adios.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dorvezo.everglow.adios.extra.FILE", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.dorvezo.everglow.adios.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvezo.everglow.adios.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);

    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorvezo.everglow.adios.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvezo.everglow.adios.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dorvezo.everglow.adios.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvezo.everglow.adios.extra.FROM_URI", uri);
        intent.putExtra("com.dorvezo.everglow.adios.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);

    }

    final void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dorvezo.everglow.adios.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvezo.everglow.adios.extra.FROM_URI", uri);
        intent.putExtra("com.dorvezo.everglow.adios.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCacheSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorvezo.everglow.adios.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvezo.everglow.adios.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null URIs and an absent set both count as not pending.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Switches the current cache file; an empty name is ignored and the same name returns at once.
     * A named current map is registered and saved before the switch. An unnamed one is merged into
     * the new file's map, so items gathered before a file was chosen carry over.
     */
    public final void setCurrentFile(String filename) {

        if (filename.length() > 0) {

            boolean merge = false;

            if (currentMap != null) {

                if (filename.equals(currentFileName)) return;
                else if (currentFileName != null && currentFileName.length() > 0) {

                    // No dirty check happens here, since saveCurrent goes straight to saveFile.
                    saveCurrent();

                } else {

                    merge = true;

                }

            }

            selectFile(filename, merge);

        }

    }

    public final boolean downloadFile(String uri) {

        return download(uri, false, false, null);

    }

    /**
     * Sends the cancel request only for a QUEUED or DOWNLOADING item. The pending entry and count
     * are released later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String uri) {

        if (currentMap != null && uri != null && uri.length() > 0) {

            CacheItem.CacheStatus status = currentMap.getStatus(uri);

            if (status == CacheItem.CacheStatus.QUEUED
                    || status == CacheItem.CacheStatus.DOWNLOADING) {

                Intent intent = new Intent("com.dorvezo.everglow.adios.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dorvezo.everglow.adios.extra.FROM_URI", uri);
                intent.putExtra("com.dorvezo.everglow.adios.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dorvezo.everglow.adios.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(intent);

            }

        }

    }

    /**
     * Registering before saving lets the map still be found by its name after currentMap moves to
     * another file.
     */
    private void saveCurrent() {
        registerCache(currentFileName, currentMap);
        saveFile(currentFileName);

    }

    @Override
    public final boolean isCached(String uri) {

        return currentMap != null ? currentMap.isCached(uri)
                : false;

    }

    /**
     * Deletes the downloaded file for a cached URI and resets the item to incomplete and READY;
     * like download, it requires canDownload(). The file is removed asynchronously, and the
     * callback broadcasts DELETED or an error message. If the file is already gone, only the item
     * is reset and nothing is broadcast. Returns true whenever the preconditions hold, even
     * without a stored path.
     */
    public final boolean deleteCache(final String fileUrl) {

        if (currentMap != null && fileUrl != null && fileUrl.length() > 0
                && CachePreferences.canDownload() && currentMap.isCached(fileUrl)) {

            String path = currentMap.getFilePath(fileUrl);

            if (path != null && path.length() > 0) {

                if (new File(path).exists()) {

                    new FileDeleteTask(success -> {
                        if (success) {
                            currentMap.setComplete(fileUrl, false);
                            currentMap.setStatus(fileUrl, CacheItem.CacheStatus.READY);
                            broadcastDeleted(fileUrl, path);

                        } else {
                            broadcastErrorMessage(fileUrl,
                                    getString(R.string.unable_to_delete_file, path));
                        }

                    }).execute(path);

                } else {

                    currentMap.setComplete(fileUrl, false);
                    currentMap.setStatus(fileUrl, CacheItem.CacheStatus.READY);

                }

            }

            return true;

        } else return false;

    }

    /**
     * Falls back to CacheItem.empty() when there is no current map, so callers always get an item.
     */
    public final CacheItem getItem(String uri) {

        return currentMap != null ? currentMap.getItem(uri)
                : CacheItem.empty();

    }

    public final boolean hasItem(String uri) {

        return currentMap != null && currentMap.hasItem(uri);

    }

    /**
     * Like getSourceUrl below, returns an empty string when there is no current map.
     */
    @Override
    public final String getFilePath(String key) {

        return currentMap != null ? currentMap.getFilePath(key)
                : "";

    }

    @Override
    public final String getSourceUrl(String key) {
        return currentMap != null ? currentMap.getSourceUrl(key)
                : "";
    }

}
