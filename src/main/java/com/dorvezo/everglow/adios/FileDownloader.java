/*
 * Downloads a URI to a file on the IntentService worker thread, one request at a time, and reports
 * each stage as a local broadcast that carries the request's own extras. onHandleIntent reads the
 * extras and calls downloadFile, which resolves the target file, holds a Wi-Fi lock and hands a
 * ProgressTracker to DownloadUtils.download. onStartCommand runs on the main thread and can cancel
 * the running download through the shared fields fromUri, timestamp, cancelled and the tracker's
 * own flag. After the download, onHandleIntent broadcasts CANCELLED, or DOWNLOADED when a file was
 * obtained.
 */
package com.dorvezo.everglow.adios;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set in onCreate; every broadcast below goes through it.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because these fields are written on one thread and read on the other: fromUri and
     * timestamp by the worker, cancelled by the main thread.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    /**
     * Replaced for each download; onStartCommand and onDestroy set its flag to stop that download.
     */
    ProgressTracker progressTracker;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when an argument is null or an IOException was reported as
     * an ERROR broadcast. When toPath is a directory, the file name is guessed from the URI.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File resultFile = null;
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

                toFile = new File(toFile, filename);
            }

            // With overwrite false and the file already present, nothing is downloaded and no
            // DOWNLOADING broadcast is sent.
            if (overwrite || !toFile.exists()) {
                // keep wifi on while the download runs
                WifiManager.WifiLock wifiLock = null;

                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Acme-FileDownloader");

                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally undoes the
                        // acquire.
                        wifiLock.setReferenceCounted(false);
                        // the download can go on even if wifi can't be locked
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String toAbsolutePath = toFile.getAbsolutePath();

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.dorvezo.everglow.adios.FileDownloader.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The request's extras are copied first, so the FROM_URI and TO_PATH put next
                    // replace any values the request gave; TO_PATH is the resolved absolute path,
                    // guessed name included.
                    if (originalIntent != null)
                        downloadingIntent.putExtras(originalIntent.getExtras());
                    downloadingIntent.putExtra("com.dorvezo.everglow.adios.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.dorvezo.everglow.adios.extra.TO_PATH", toAbsolutePath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);

                    // Stored in the field before the download starts, so a cancel from
                    // onStartCommand can reach it while download runs.
                    progressTracker = new ProgressTracker(fromUri, new Intent(originalIntent));

                    DownloadUtils.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressTracker);

                    // Reached only when download returns normally; other exceptions, such as the
                    // filename IllegalArgumentException, leave this method.
                    resultFile = toFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), originalIntent);
                } finally {
                    // Runs on success and on failure, so the lock is released in both cases.
                    if (wifiLock != null && wifiLock.isHeld())
                        wifiLock.release();
                }
            } else {
                // An existing file counts as the result.
                resultFile = toFile;
            }
        }

        return resultFile;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.dorvezo.everglow.adios.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            cancelledIntent.putExtras(originalIntent.getExtras());
        cancelledIntent.putExtra("com.dorvezo.everglow.adios.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.dorvezo.everglow.adios.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            errorIntent.putExtras(originalIntent.getExtras());
        errorIntent.putExtra("com.dorvezo.everglow.adios.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.dorvezo.everglow.adios.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Sets both flags so a download still running learns of it at its next onProgress call.
        cancelled = true;
        if (progressTracker != null) {
            progressTracker.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; it is no download.
        if ("com.dorvezo.everglow.adios.FileDownloader.action.CANCEL".equals(intent.getAction())) return;

        // Kept in fields so onStartCommand can match cancel requests against the current download;
        // a missing timestamp is 0, which skips the freshness test.
        fromUri = intent.getStringExtra("com.dorvezo.everglow.adios.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.dorvezo.everglow.adios.extra.TIMESTAMP", 0);

        String toPath = intent.getStringExtra("com.dorvezo.everglow.adios.extra.TO_PATH");

        String acceptHeader = intent.getStringExtra("com.dorvezo.everglow.adios.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.dorvezo.everglow.adios.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.dorvezo.everglow.adios.extra.OVERWRITE", true);

        File resultFile = null;

        // A missing FROM_URI or TO_PATH gives an ERROR broadcast and no download.
        if (fromUri != null && toPath != null) {
            resultFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        } else {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Checked after downloadFile returns; for a matched cancel, onStartCommand has already
        // sent one CANCELLED broadcast and this sends another.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null result after an IOException has already been reported as ERROR, so nothing more
        // is sent.
        if (resultFile != null) {
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.dorvezo.everglow.adios.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                downloadedIntent.putExtras(intent.getExtras());
            downloadedIntent.putExtra("com.dorvezo.everglow.adios.extra.FROM_URI", fromUri);
            downloadedIntent.putExtra("com.dorvezo.everglow.adios.extra.TO_PATH", resultFile.getAbsolutePath());
            localBroadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.dorvezo.everglow.adios.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.dorvezo.everglow.adios.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.dorvezo.everglow.adios.extra.TIMESTAMP", 0);
                    boolean freshEnough = true;
                    // A cancel stamped 100 against a download stamped 200 predates that download
                    // and is ignored; 0 on either side skips the test.
                    if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp)
                        freshEnough = false;

                    // A cancel without FROM_URI stops whatever runs; an empty one never matches;
                    // otherwise it must equal the current URI and be fresh enough.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && freshEnough)) {
                        cancelled = true;
                        if (progressTracker != null) {
                            progressTracker.cancelled = true;
                        }
                        // Uses the current download's URI, since the request's may be null.
                        broadcastCancelled(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }

        // Every intent, CANCEL included, is still passed on and so queued; onHandleIntent skips a
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    // Reports download progress as local broadcasts until cancelled.
    final class ProgressTracker implements DownloadUtils.ProgressListener {
        /**
         * Set by the service; returned by onProgress on each call.
         */
        boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        /**
         * Stays 0 until setTotalBytes is called.
         */
        private long totalBytes;

        ProgressTracker(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but at least 2 MiB (2,097,152 bytes): 100,000,000 bytes
            // gives 5,000,000; 10,000,000 gives 500,000, so 2,097,152; an unknown total of 0 also
            // gives 2,097,152.
            return Math.max((int)( 0.05d * totalBytes), 1024 * 1024 * 2);
        }

        @Override
        public final boolean onProgress(long bytes) {
            // After cancellation no PROGRESS broadcast is sent, and the returned flag tells the
            // caller the download was cancelled.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.dorvezo.everglow.adios.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    progressIntent.putExtras(originalIntent.getExtras());
                }
                progressIntent.putExtra("com.dorvezo.everglow.adios.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.dorvezo.everglow.adios.extra.PROGRESS_BYTES", bytes);
                // 0 when the total was never set.
                progressIntent.putExtra("com.dorvezo.everglow.adios.extra.TOTAL_BYTES", totalBytes);
                localBroadcastManager.sendBroadcast(progressIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            this.totalBytes = bytes;
        }
    }
}
