/*
 * Runs AudioCacheService against a local HttpServer that answers any path with a 300000-byte
 * patterned body, and paths ending in .html with a small page. A receiver on the local broadcast
 * manager records each cache broadcast as its last action word, a colon and one extra, and the
 * tests wait on those entries. Robolectric only records started services, so await plays the host:
 * it runs each queued intent on a new IntentService of the named class, idles the main looper and
 * retries every 10 ms for up to 5 seconds. start registers the cache, creates the service and
 * picks the cache file before each test.
 */
package com.dorvezo.everglow.adios;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService as the host runs it: the services it starts run their intents, its local
 * broadcasts are heard, and the files come from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix shared by the broadcast actions and the extras the receiver reads.
     */
    private static final String PREFIX = "com.dorvezo.everglow.adios.";
    /**
     * Name of the cache file; the LOADED and SAVED entries the tests wait for carry it.
     */
    private static final String CACHE = "audio_cache_test";
    /**
     * Body served for non-HTML paths; filled in setUp.
     */
    private static final byte[] AUDIO = new byte[300000];

    /**
     * Entries such as SAVED, a colon and the cache name, in the order received; tests clear it to
     * drop earlier ones.
     */
    private final List<String> heard = new ArrayList<String>();
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // The byte pattern repeats every 251 bytes, so a shifted or truncated download fails the
        // byte comparison.
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) (i % 251);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending in .html get a small page labelled text/html and every other path gets
            // AUDIO as audio/mpeg, both with status 200, so a refusal can only come from the
            // content type.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = html ? "<html><body>Not found</body></html>".getBytes("UTF-8") : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        // An intent that carries categories only matches a filter that lists all of them, so the
        // default category is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The entry takes the first of URI, file name and file that is present.
                        String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
                        String name = intent.getStringExtra(PREFIX + "extra.FILENAME");
                        String file = intent.getStringExtra(PREFIX + "extra.FILE");
                        // The action's prefix is cut so only the last word stays;
                        // AudioCache.broadcast.SAVED becomes SAVED.
                        heard.add(intent.getAction().substring((PREFIX + "AudioCache.broadcast.").length())
                                + ":" + (uri != null ? uri : name != null ? name : file));
                    }
                }, filter);
        start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Starts the service as a new process would, without registered maps, on the cache file CACHE.
     */
    private void start() throws Exception {
        // Registered with no maps, as a new process would have none; the restart test shows the
        // records then come back from the file.
        AudioCacheService.registerCache(CACHE, null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Choosing the file starts the load, whose LOADED broadcast the wait looks for.
        service.setCurrentFile(CACHE);
        await(() -> heard.contains("LOADED:" + CACHE) || heard.contains("ERROR:"));
    }

    /**
     * Runs what the host runs until the condition holds: the intents of the services started,
     * each on a new IntentService, and the main looper.
     */
    private void await(BooleanSupplier condition) throws Exception {
        // 5000000000 ns is 5 seconds, and each round sleeps 10 ms.
        for (long end = System.nanoTime() + 5000000000L; System.nanoTime() < end; Thread.sleep(10)) {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                // Every started intent is taken to name an IntentService subclass; asSubclass
                // throws ClassCastException otherwise.
                Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(IntentService.class);
                // Built, run on the one intent and destroyed, as the system does for each started
                // intent.
                Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
            }
            // Idling delivers the local broadcasts the intents queued, so the condition sees them
            // in the same round.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("Timed out; heard " + heard);
    }

    private File download(String url) throws Exception {
        // The wait is for the record file being saved, and only then must the download broadcast
        // be among the entries.
        assertTrue(service.downloadFile(url));
        await(() -> heard.contains("SAVED:" + CACHE));
        assertTrue(heard.toString(), heard.contains("DOWNLOADED:" + url));
        return new File(service.getFilePath(url));
    }

    @Test
    public void downloadFetchesTheFileAndTheRecordTurnsComplete() throws Exception {
        String url = base + "track.mp3";
        File file = download(url);

        CacheItem item = service.getItem(url);
        assertTrue(item.complete);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        // The item's file name resolves to the same path as the URL does.
        assertEquals(file.getPath(), service.getFilePath(item.fileName));
        assertTrue(service.isCached(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));

        // Asked again, the cached file is reported at once and puts nothing in the foreground.
        assertTrue(service.downloadFile(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCancelRequestIsNotRunAsADownload() throws Exception {
        String url = base + "track.mp3";
        // Cleared so no entry from setUp can be counted.
        heard.clear();
        assertTrue(service.downloadFile(url));
        // Cancelled before await runs any queued intent, yet the item still ends DOWNLOADED with
        // no error heard.
        service.cancelDownload(url);
        await(() -> heard.contains("SAVED:" + CACHE));

        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(url).status);
        assertFalse(heard.toString(), heard.stream().anyMatch(h -> h.startsWith("ERROR:")));
    }

    @Test
    public void aDownloadStartedBeforeAFileIsChosenIsKeptInIt() throws Exception {
        // Destroys the service from setUp and builds another with no file chosen, so the download
        // is requested before setCurrentFile.
        controller.destroy();
        AudioCacheService.registerCache(CACHE, null);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        String url = base + "track.mp3";

        assertTrue(service.downloadFile(url));
        service.setCurrentFile(CACHE);
        await(() -> heard.contains("DOWNLOADED:" + url));
        assertTrue(service.getItem(url).complete);
    }

    @Test
    public void aDownloadThatFailsAfterASwitchToAnotherFileIsReleased() throws Exception {
        String url = base + "page.html";
        assertTrue(service.downloadFile(url));
        // Switches to another cache file while the refused page's download is queued; the test
        // waits for the foreground to stop and expects the URL to no longer be pending.
        service.setCurrentFile("audio_cache_other");

        await(() -> shadowOf(service).isForegroundStopped());
        assertFalse(service.isPending(url));
    }

    @Test
    public void deleteTheCachedFileRemovesIt() throws Exception {
        String url = base + "track.mp3";
        File file = download(url);

        // The deletion is confirmed by its DELETED broadcast, after which neither the file nor the
        // cache entry remains.
        assertTrue(service.deleteCache(url));
        await(() -> heard.contains("DELETED:" + url));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void anHtmlPageIsRefusedWithTheErrorBroadcast() throws Exception {
        String url = base + "page.html";
        heard.clear();

        assertTrue(service.downloadFile(url));
        // The error entry mentions text/html, the content type the server sent.
        await(() -> heard.stream().anyMatch(h -> h.startsWith("ERROR:") && h.contains("text/html")));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(url).status);
        assertFalse(service.isCached(url));
        // No file is left at the path the URL maps to.
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void theCacheRecordFileSurvivesARestart() throws Exception {
        String url = base + "track.mp3";
        File file = download(url);
        // The service is destroyed and start builds a new one over the same cache file, which must
        // find the records saved by the download.
        controller.destroy();
        heard.clear();

        start();
        assertTrue(heard.toString(), heard.contains("LOADED:" + CACHE));
        assertTrue(service.getItem(url).complete);
        assertEquals(file.getPath(), service.getFilePath(url));
        assertTrue(file.exists());
    }
}
