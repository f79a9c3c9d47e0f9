/*
 * Tests the audio cache service, its downloader, its updater and the cache map, with Device
 * running the services and a local HTTP server as the network. Work is started either by
 * Device.deliver with an action intent or by direct calls on the service. Device.settle then runs
 * the started services, their worker threads and the main looper until nothing is left. A receiver
 * on the local broadcast manager records each cache broadcast as one string, so most tests check
 * the exact broadcasts and their order together with the cache files on disk.
 */
package com.mivorio.dev230101.app279721;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a new server on a free port, a new Device with its own static state and
 * receivers, and the one AudioCacheService instance that Device also delivers intents to.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra name; the receiver strips it, so recorded entries read like
     * "AudioCache.broadcast.SAVED null a.dat".
     */
    private static final String P = "com.mivorio.dev230101.app279721.";
    /**
     * Every response promises these 5000 zero bytes in its Content-Length, including the responses
     * that send fewer.
     */
    private static final byte[] BODY = new byte[5000];

    /**
     * One entry per broadcast: the short action, then the FROM_URI extra, then the FILENAME extra,
     * with a missing extra printed as null.
     */
    private final List<String> got = new ArrayList<>();
    /**
     * Counted down once the /slow response has sent its first 100 bytes, so a test knows the body
     * is in flight.
     */
    private final CountDownLatch reached = new CountDownLatch(1);
    /**
     * Opened by the test to let /slow send the rest; tearDown opens it too, so a held handler does
     * not wait out its 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Device device;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port; the real one is read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Names ending in .html are answered as HTML and all others as WAV audio, whatever the
            // path prefix.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
            // /404 gets a 404 status but still a 5000-byte body.
            exchange.sendResponseHeaders(path.startsWith("/404") ? 404 : 200, BODY.length);
            OutputStream out = exchange.getResponseBody();
            // Bytes sent before the pause: 100 for /slow and 0 for every other path.
            int sent = path.startsWith("/slow") ? 100 : 0;
            try {
                if (sent > 0) {
                    out.write(BODY, 0, sent);
                    out.flush();
                    reached.countDown();
                    release.await(10, TimeUnit.SECONDS);
                }
                // Writes up to 100 bytes for /short and up to 5000 for the others: /short sends
                // 100 of the promised 5000, /slow sends the remaining 4900 after the release, and
                // the rest send all 5000.
                out.write(BODY, sent, (path.startsWith("/short") ? 100 : BODY.length) - sent);
            } catch (Exception e) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Device comes first: it resets the static cache maps and the local broadcast manager that
        // this test then registers on.
        device = new Device();
        app = device.app;
        service = device.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED",
                "AudioCache.broadcast.LOADED", "FileDownloader.broadcast.CANCELLED",
                "AudioCacheUpdater.broadcast.SAVED", "AudioCacheUpdater.broadcast.ERROR", "AudioCacheUpdater.broadcast.CANCELLED"}) {
            filter.addAction(P + action);
        }
        // A filter only accepts intents whose categories are all in its list, so this also lets
        // through broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts reach the receiver through the main looper, so got only grows while
        // that looper runs, as it does in settle.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction().substring(P.length()) + " " + intent.getStringExtra(P + "extra.FROM_URI")
                        + " " + intent.getStringExtra(P + "extra.FILENAME"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /**
     * An AudioCacheService intent for one AudioCache action, with the source URL in FROM_URI.
     */
    private Intent cache(String action, String url) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", url);
    }

    /**
     * deliver runs onStartCommand at once; settle then runs the downloader the service starts and
     * the broadcasts that follow.
     */
    private void download(String url) {
        device.deliver(cache("DOWNLOAD", url));
        device.settle();
    }

    private String[] cacheFiles() {
        // list() gives null when the cache directory was never made, as before the first download,
        // and that counts as no files.
        String[] names = new File(service.getCacheDirectory()).list();
        return names != null ? names : new String[0];
    }

    /**
     * Loads a new map straight from the file, apart from the service's map, so the check is on
     * what was written.
     */
    private static AudioCacheMap read(Context context, String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.load(context, filename, null);
        return map;
    }

    @Test
    public void downloadCachesTheFileAndSavesTheMapThenAnswersAlreadyInCacheAndRefusesHtml() throws Exception {
        // A named cache file is chosen first so the SAVED broadcasts carry it; settling and
        // clearing drops the broadcasts of the switch itself.
        service.switchCache("audio_cache.dat", false);
        device.settle();
        got.clear();
        String url = base + "tone.wav";
        download(url);
        CacheItem item = service.getItem(url);
        assertTrue(item.retained);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertArrayEquals(BODY, Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
        assertTrue(read(app, "audio_cache.dat").isCached(url));

        // The second request for the same URL is answered with ALREADY_IN_CACHE and no DOWNLOADED;
        // the HTML page ends in ERROR and keeps no file.
        download(url);
        download(base + "page.html");
        assertEquals(Arrays.asList("AudioCache.broadcast.DOWNLOADED " + url + " null", "AudioCache.broadcast.SAVED null audio_cache.dat",
                "AudioCache.broadcast.ALREADY_IN_CACHE " + url + " null", "AudioCache.broadcast.ERROR null null",
                "AudioCache.broadcast.SAVED null audio_cache.dat"), got);
        assertEquals(CacheItem.Status.ERROR, service.getItem(base + "page.html").status);
        // Only tone.wav's file is in the cache directory.
        assertEquals(1, cacheFiles().length);
        // Nothing is downloading any more, so the download notification is gone
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** Downloads the slow file, sends the cancel while its body is on the way, and lets it end. */
    private void cancelSlowDownload(Intent cancel) throws Exception {
        // The service records the downloader start; the next line takes it and delivers it by hand
        // instead of settling, so the test thread is not waiting on the worker while the response
        // is held.
        device.deliver(cache("DOWNLOAD", base + "slow.wav"));
        device.deliver(shadowOf(app).getNextStartedService());
        // The first 100 bytes have gone out, so the cancel meets a download that is in the middle
        // of its body.
        assertTrue(reached.await(10, TimeUnit.SECONDS));
        device.deliver(cancel);
        // Released only after the cancel was delivered, so the download cannot finish first.
        release.countDown();
        device.settle();
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = base + "slow.wav";
        // This cancel names the slow URL.
        cancelSlowDownload(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url));
        assertTrue(got.contains("FileDownloader.broadcast.CANCELLED " + url + " null"));
        assertFalse(got.contains("AudioCache.broadcast.DOWNLOADED " + url + " null"));
        assertFalse(service.isCached(url));
        // No part of the body is left behind.
        assertEquals(0, cacheFiles().length);
    }

    @Test
    public void aCancelWithNoSourceStopsWhateverRuns() throws Exception {
        String url = base + "slow.wav";
        // No FROM_URI extra: the cancel still ends the running download, and its broadcast still
        // names that URL.
        cancelSlowDownload(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        assertTrue(got.contains("FileDownloader.broadcast.CANCELLED " + url + " null"));
        assertFalse(service.isCached(url));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String url = base + "tone.wav";
        download(url);
        File file = new File(service.getItemPath(url));
        assertTrue(file.exists());
        device.deliver(cache("DELETE", url));
        device.settle();
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // After a delete the entry stays in the map, with status READY.
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertTrue(got.contains("AudioCache.broadcast.DELETED " + url + " null"));
    }

    @Test
    public void saveThenLoadBringsEveryEntryBack() {
        service.switchCache("a.dat", false);
        device.settle();
        // x is downloaded and retained and y is queued at progress 40; the SAVE_CACHE below writes
        // them to a.dat.
        service.setItemStatus("x", CacheItem.Status.DOWNLOADED);
        service.setItemRetained("x", true);
        service.setItemStatusAndProgress("y", 40, CacheItem.Status.QUEUED);
        device.deliver(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        device.settle();
        // Changed after the save, so only a load of a.dat can bring back a retained x and a y
        // queued at 40.
        service.setItemRetained("x", false);
        service.setItemStatusAndProgress("y", 0, CacheItem.Status.ERROR);

        device.deliver(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
        device.settle();
        assertTrue(got.containsAll(Arrays.asList("AudioCache.broadcast.SAVED null a.dat", "AudioCache.broadcast.LOADED null a.dat")));
        assertTrue(service.isCached("x"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("x").status);
        assertEquals(CacheItem.Status.QUEUED, service.getItem("y").status);
        assertEquals(40, service.getItem("y").progress);
    }

    @Test
    public void updaterRecordsADownloadIntoAnotherCacheFile() throws Exception {
        service.switchCache("old.dat", false);
        device.settle();
        String url = base + "tone.wav";
        // Delivered while old.dat is the service's cache; the settle that finishes it comes after
        // the switch below.
        device.deliver(cache("DOWNLOAD", url));
        // The screen switches the cache while the download runs
        service.switchCache("new.dat", false);
        device.settle();
        // The download that ends after the switch is written into old.dat by the updater, and
        // DOWNLOADED is still broadcast.
        assertTrue(got.containsAll(Arrays.asList("AudioCacheUpdater.broadcast.SAVED " + url + " null", "AudioCache.broadcast.DOWNLOADED " + url + " null")));
        AudioCacheMap old = read(app, "old.dat");
        assertTrue(old.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, old.getStatus(url));
        // old.dat's entry points at the file that holds the full body.
        assertArrayEquals(BODY, Files.readAllBytes(new File(old.getPath(url)).toPath()));

        // The map switched back to holds the next download too: it is still announced once
        got.clear();
        String held = base + "held.wav";
        device.deliver(cache("DOWNLOAD", held));
        service.switchCache("old.dat", true);
        device.settle();
        // Counted exactly once, and recorded in new.dat, the cache it was started under.
        assertEquals(1, Collections.frequency(got, "AudioCache.broadcast.DOWNLOADED " + held + " null"));
        assertTrue(read(app, "new.dat").isCached(held));

        got.clear();
        Intent set = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "old.dat");
        // One SET_DOWNLOADED has a key but no path, the other a path but no key; each is answered
        // with an updater ERROR, and nothing for k reaches old.dat.
        device.deliver(new Intent(set).putExtra(P + "extra.KEY", "k"));
        device.deliver(new Intent(set).putExtra(P + "extra.PATH", "/k.wav"));
        device.settle();
        assertEquals(Arrays.asList("AudioCacheUpdater.broadcast.ERROR null null", "AudioCacheUpdater.broadcast.ERROR null null"), got);
        assertFalse(read(app, "old.dat").hasItem("k"));
    }

    /** Waits until the named worker thread is inside the given method, and returns that thread. */
    private static Thread workerIn(String name, String method) throws InterruptedException {
        // Polls every 10 ms, 1000 times, about 10 seconds in all. A thread matches when its name
        // is equal and its printed stack contains the method text anywhere.
        for (int i = 0; i < 1000; i++) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals(name) && Arrays.toString(thread.getStackTrace()).contains(method)) {
                    return thread;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError(name + " never reached " + method);
    }

    @Test
    public void aCancelWhileTheUpdaterSavesIsReportedAsCancelled() throws Exception {
        // The updater's temporary file is a pipe, so its save waits until the test reads it
        File pipe = app.getFileStreamPath("old.dat.tmp");
        pipe.getParentFile().mkdirs();
        // mkfifo must exist and succeed; opening a FIFO for writing blocks until a reader opens
        // it, so the updater's save stays inside AudioCacheMap.save.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        device.deliver(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "old.dat").putExtra(P + "extra.KEY", "k").putExtra(P + "extra.PATH", "/k.wav"));
        // IntentService names its worker thread with the service name inside IntentService[...].
        Thread worker = workerIn("IntentService[AudioCacheUpdater]", "AudioCacheMap.save");
        AudioCacheUpdater updater = device.service(AudioCacheUpdater.class);
        // The cancel arrives while the save is held on the pipe.
        device.deliver(new Intent(P + "AudioCacheUpdater.action.CANCEL", null, app, AudioCacheUpdater.class));
        // The system destroys the service that stopped itself while its worker still writes
        updater.onDestroy();
        // Reading to the end lets the worker's write go through; read returns -1 once the worker
        // closes its side.
        try (FileInputStream in = new FileInputStream(pipe)) {
            while (in.read() != -1) {
            }
        }
        // Waits up to 10 seconds for the held save to end.
        worker.join(10000);
        // Runs the main looper, which delivers the broadcasts the worker sent.
        shadowOf(Looper.getMainLooper()).idle();
        // Only CANCELLED is broadcast, and old.dat is never created from the temporary file.
        assertEquals(Arrays.asList("AudioCacheUpdater.broadcast.CANCELLED null null"), got);
        assertFalse(app.getFileStreamPath("old.dat").exists());
    }

    @Test
    public void aChangeMadeWhileTheMapSavesIsSavedNextTime() throws Exception {
        service.switchCache("a.dat", false);
        device.settle();
        service.setItemStatus("x", CacheItem.Status.DOWNLOADED);
        device.deliver(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        // The saver start is delivered by hand rather than by settle, so the test can change the
        // map while it runs.
        device.deliver(shadowOf(app).getNextStartedService());
        // The change comes after the saver wrote the file and before the service hears of it
        while (!app.getFileStreamPath("a.dat").exists()) {
            Thread.sleep(1);
        }
        // A short pause after the file appears, so y is added after the write and before settle
        // lets the service hear that the save ended.
        Thread.sleep(5);
        service.setItemStatus("y", CacheItem.Status.QUEUED);
        device.settle();
        // With ONLY_IF_CHANGED set, this save still has to write y, which the first save left out.
        device.deliver(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true));
        device.settle();
        assertTrue(read(app, "a.dat").hasItem("y"));
    }

    @Test
    public void openingTheScreenMergesItsCacheOnceAndSyncsEntriesWithTheirFiles() throws Exception {
        Audio30767_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A prepared cache under the screen's file name: tone_low is cached but its gone.wav is
        // never made, tone_mid is downloaded with an empty mid.wav made below, and tone_high is
        // downloaded with no missing.wav.
        AudioCacheMap prepared = new AudioCacheMap();
        prepared.setFileName("tone_low.wav", "gone.wav");
        prepared.setCached("tone_low.wav", true);
        prepared.setFileName("tone_mid.wav", "mid.wav");
        prepared.setStatus("tone_mid.wav", CacheItem.Status.DOWNLOADED);
        prepared.setFileName("tone_high.wav", "missing.wav");
        prepared.setStatus("tone_high.wav", CacheItem.Status.DOWNLOADED);
        prepared.save(app, "Audio30767_cache.dat", null);
        new File(prepared.getDirectory()).mkdirs();
        new FileOutputStream(prepared.getPath("tone_mid.wav")).close();

        ActivityController<Audio30767> screen = Robolectric.buildActivity(Audio30767.class, new Intent(app, Audio30767.class)).setup();
        device.settle();
        // After opening, the service runs on audio_cache.dat, and the screen's file was loaded
        // once, marked not found and removed.
        assertEquals("audio_cache.dat", service.currentFilename);
        assertTrue(got.contains("AudioCache.broadcast.LOADED null Audio30767_cache.dat"));
        assertTrue(AudioCacheService.isNotFound(app, "Audio30767_cache.dat"));
        assertFalse(app.getFileStreamPath("Audio30767_cache.dat").exists());

        // The user leaves and comes back: no second merge, and the sync task meets the merged entries
        prepared.save(app, "Audio30767_cache.dat", null);
        screen.stop();
        screen.restart();
        device.settle();
        assertTrue(app.getFileStreamPath("Audio30767_cache.dat").exists());
        // The sync matches entries to files: tone_low loses its cached mark because it has no
        // file, tone_mid keeps it with its empty file, and tone_high falls back to NONE.
        assertFalse(service.isCached("tone_low.wav"));
        assertTrue(service.isCached("tone_mid.wav"));
        assertEquals(CacheItem.Status.NONE, service.getItem("tone_high.wav").status);
    }

    @Test
    public void failedDownloadsLeaveNoFile() {
        // A 404 and a body cut short at 100 of 5000 bytes both end in ERROR, with no file kept.
        download(base + "404.wav");
        download(base + "short.wav");
        assertEquals(CacheItem.Status.ERROR, service.getItem(base + "404.wav").status);
        assertEquals(CacheItem.Status.ERROR, service.getItem(base + "short.wav").status);
        assertEquals(Arrays.asList("AudioCache.broadcast.ERROR null null", "AudioCache.broadcast.ERROR null null"), got);
        assertEquals(0, cacheFiles().length);
    }

    @Test
    public void aDamagedCacheFileIsRefusedAndTheMapKept() throws Exception {
        service.switchCache("a.dat", false);
        device.settle();
        service.setItemRetained("x", true);
        got.clear();
        // Nine bytes that the loader refuses as a cache file; they overwrite the a.dat made by the
        // switch.
        Files.write(app.getFileStreamPath("a.dat").toPath(), new byte[] {0, 0, 0, 1, 0, 0, 0, 5, 1});
        device.deliver(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
        device.settle();
        // Only ERROR is broadcast, no LOADED, and the map in memory keeps x.
        assertEquals(Arrays.asList("AudioCache.broadcast.ERROR null null"), got);
        assertTrue(service.isCached("x"));
    }

    @Test
    public void aFullMapDropsTheLeastRecentlyUsedEntryAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Built with 2 and a listener that records each dropped key together with its boolean
        // result.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        new File(map.getDirectory()).mkdirs();
        for (String key : new String[] {"a", "b"}) {
            map.setFileName(key, key + ".wav");
            map.setCached(key, true);
            new FileOutputStream(map.getPath(key)).close();
        }
        // Reading a makes b the least recently used, so adding c drops b: the listener records "b
        // true", b.wav is deleted and a stays.
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.QUEUED);
        assertEquals(Arrays.asList("b true"), deleted);
        assertFalse(new File(map.getDirectory(), "b.wav").exists());
        assertTrue(map.hasItem("a"));
    }
}
