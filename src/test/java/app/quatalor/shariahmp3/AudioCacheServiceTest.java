/*
 * Exercises the audio cache service and its index against a local HTTP server. It covers downloads
 * that are cached once, refused for HTML or error answers, cancelled, deleted, or finished after
 * the index file was switched, and saving, reloading and merging index files and the size limit.
 * Commands reach the service through direct onStartCommand calls, and the services it starts are
 * then run by the TestHost helpers. Two lists record the cache's and the downloader's broadcasts
 * by action suffix, and the last four tests use the index map alone.
 */
package app.quatalor.shariahmp3;

import static app.quatalor.shariahmp3.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * A command action is this prefix plus a name such as DOWNLOAD, DELETE or SAVE_CACHE.
     */
    private static final String ACTION = "app.quatalor.shariahmp3.AudioCache.action.";

    private HttpServer server;
    private String track;
    private AudioCacheService service;
    private List<String> cacheBroadcasts;
    private List<String> downloaderBroadcasts;

    @Before
    public void setUp() throws Exception {
        newProcess();
        server = server();
        track = serve(server, "/lectures/lecture1.mp3", 200, "audio/mpeg", "lecture one");
        cacheBroadcasts = recordBroadcasts("app.quatalor.shariahmp3.AudioCache.broadcast.", "DOWNLOADING",
                "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "CANCELLED", "ERROR", "SAVED", "LOADED");
        downloaderBroadcasts = recordBroadcasts("app.quatalor.shariahmp3.FileDownloader.broadcast.", "PROGRESS");
        service = newService();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static AudioCacheService newService() {
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        // onBind returns a ServiceBinder, and getService gives the instance every test calls.
        return ((ServiceBinder<AudioCacheService>) created.onBind(new Intent())).getService();
    }

    private void startCommand(String action, String extra, String value) {
        Intent intent = new Intent(ACTION + action).putExtra("app.quatalor.shariahmp3.extra." + extra, value);
        // Flags 0 and start id 1 are passed, as for a first start.
        service.onStartCommand(intent, 0, 1);
    }

    private void download(String url) throws Exception {
        startCommand("DOWNLOAD", "FROM_URI", url);
        runStartedServices();
    }

    private static AudioCacheMap readCacheFile(String name) throws IOException {
        // Reads a stored index into a fresh map of capacity 10; bytes that are not an index make
        // read throw IOException.
        AudioCacheMap map = new AudioCacheMap(10, null);
        try (FileInputStream in = app().openFileInput(name)) {
            map.read(in);
        }
        return map;
    }

    @Test
    public void downloadCachesTheTrackOnce() throws Exception {
        startCommand("DOWNLOAD", "FROM_URI", track);
        // Before any service runs, the item is QUEUED and the service is already in the
        // foreground.
        assertEquals(CacheItem.Status.QUEUED, service.getItem(track).status);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        runStartedServices();

        assertTrue(cacheBroadcasts.containsAll(List.of("DOWNLOADING", "DOWNLOADED")));
        assertEquals(List.of("PROGRESS"), downloaderBroadcasts);
        assertTrue(service.isCached(track));
        assertEquals("lecture one", new String(Files.readAllBytes(Paths.get(service.getFilePath(track))), "UTF-8"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second download of a cached track returns true but starts no downloader, and only
        // ALREADY_IN_CACHE is broadcast.
        assertTrue(service.download(track));
        assertNull(shadowOf(app()).getNextStartedService());
        idle();
        assertTrue(cacheBroadcasts.contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerOrHttpErrorIsNotCached() throws Exception {
        String page = serve(server, "/login.html", 200, "text/html; charset=utf-8", "<html></html>");
        String missing = serve(server, "/missing.mp3", 404, "text/plain", "not found");
        // A 200 HTML page and a 404 both end as ERROR, with no DOWNLOADED broadcast and no cached
        // file.
        for (String url : new String[] { page, missing }) {
            cacheBroadcasts.clear();
            download(url);
            assertTrue(cacheBroadcasts.contains("ERROR") && !cacheBroadcasts.contains("DOWNLOADED"));
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            assertFalse(service.isCached(url));
        }
    }

    @Test
    public void autoplayIntentIsSentOnceDownloaded() throws Exception {
        Intent play = AudioService.createPlayIntent(app(), 0, null);
        PendingIntent autoplay = PendingIntent.getService(app(), 0, play, PendingIntent.FLAG_IMMUTABLE);
        // Only the downloader may be started at first; the play intent must follow only after the
        // downloader runs.
        service.downloadFile(track, false, true, autoplay);
        Intent downloader = shadowOf(app()).getNextStartedService();
        assertNull(shadowOf(app()).getNextStartedService());
        run(downloader);
        assertEquals(AudioService.ACTION_PLAY, shadowOf(app()).getNextStartedService().getAction());
    }

    @Test
    public void cancelledDownloadIsNotCached() throws Exception {
        assertTrue(service.download(track));
        Intent downloader = shadowOf(app()).getNextStartedService();
        // The cancel reaches a FileDownloader before the queued download runs, so the test expects
        // no broadcast, a CANCELLED item and no file on disk.
        service.cancelDownload(track);
        Intent cancel = shadowOf(app()).getNextStartedService();
        Robolectric.buildService(FileDownloader.class, cancel).create().startCommand(0, 1);
        run(downloader);

        assertTrue(cacheBroadcasts.isEmpty());
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(track).status);
        assertFalse(service.isCached(track));
        assertFalse(new File(service.getFilePath(track)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        download(track);
        File file = new File(service.getFilePath(track));
        startCommand("DELETE", "FROM_URI", track);
        // Waits for the DELETED broadcast before checking that the file and the entry are gone.
        waitFor(() -> cacheBroadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(track));
    }

    @Test
    public void savedIndexIsLoadedBackByANewService() throws Exception {
        // Once an index file is named, later changes are saved into it, which the SAVED broadcast
        // after the download shows.
        service.switchFile("main");
        runStartedServices();
        download(track);
        assertTrue(cacheBroadcasts.contains("SAVED"));

        Thread.sleep(5); // Changes are told from saves by their time
        service.setPriority(track, 5);
        cacheBroadcasts.clear();
        // With ONLY_IF_CHANGED a save starts only after a change since the last save; the priority
        // change below starts nothing, while the status change does.
        Intent save = new Intent(ACTION + "SAVE_CACHE").putExtra("app.quatalor.shariahmp3.extra.ONLY_IF_CHANGED", true);
        service.onStartCommand(save, 0, 1);
        assertNull(shadowOf(app()).getNextStartedService()); // A priority is no change to save
        service.setStatus(track, CacheItem.Status.READY);
        service.onStartCommand(save, 0, 1);
        runStartedServices();
        assertEquals(List.of("SAVED"), cacheBroadcasts);

        // With main registered to null, the LOADED broadcast and the values checked below come
        // from the saved file.
        AudioCacheService.registerMap("main", null);
        AudioCacheService reloaded = newService();
        reloaded.switchFile("main");
        runStartedServices();
        assertTrue(cacheBroadcasts.contains("LOADED"));
        assertTrue(reloaded.isCached(track));
        assertEquals(service.getFilePath(track), reloaded.getFilePath(track));
        // Priority 5 survives the round trip, even though setting it alone did not trigger a save.
        assertEquals(5, reloaded.getItem(track).priority);
    }

    @Test
    public void preloadMergesAnotherFileOnce() throws Exception {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFileName("http://127.0.0.1/other.mp3", "other.mp3");
        other.setComplete("http://127.0.0.1/other.mp3", true);
        // Writes a one-entry index named other into app storage for the service to preload.
        try (FileOutputStream out = app().openFileOutput("other", 0)) {
            other.write(out);
        }
        service.switchFile("main");
        runStartedServices();

        service.preloadFile("other");
        runStartedServices();
        // Preloading deletes the merged file, so its absence marks the merge as done.
        waitFor(() -> !app().getFileStreamPath("other").exists());
        assertTrue(service.isCached("http://127.0.0.1/other.mp3"));
        // A name already preloaded starts no service again, and the same holds below for a name
        // whose file does not exist.
        service.preloadFile("other");
        assertNull(shadowOf(app()).getNextStartedService());

        service.preloadFile("missing");
        runStartedServices();
        service.preloadFile("missing");
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void downloadFinishingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        service.switchFile("a");
        runStartedServices();
        service.download(track);
        Intent downloader = shadowOf(app()).getNextStartedService();
        // The switch happens while the download is still queued, so its result belongs to index a.
        service.switchFile("b");
        runStartedServices();
        cacheBroadcasts.clear();

        run(downloader);
        runStartedServices();
        assertTrue(cacheBroadcasts.contains("DOWNLOADED"));
        // The finished track is recorded in a, not in the current index b, and its file stays on
        // disk.
        assertFalse(service.isCached(track));
        AudioCacheMap saved = readCacheFile("a");
        assertTrue(saved.isCached(track));
        assertTrue(new File(saved.getFilePath(track)).exists());
    }

    @Test
    public void fullIndexDropsItsOldestEntryAndItsFile() throws Exception {
        download(track);
        File file = new File(service.getFilePath(track));
        // Adding as many new entries as the default size pushes the index over its limit with the
        // downloaded track as the oldest entry, so it is evicted and its file deleted.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++)
            service.setStatus("http://127.0.0.1/track" + i + ".mp3", CacheItem.Status.READY);
        idle();
        assertTrue(cacheBroadcasts.contains("DELETED"));
        assertFalse(service.hasEntry(track));
        assertFalse(file.exists());
    }

    @Test
    public void fileNamesAreUniqueWithinTheIndex() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        String first = "http://127.0.0.1/a/talk.mp3";
        // A name is the address's last path segment, and asking again for an address that already
        // has a name returns that same name.
        map.setFileName(first, map.createFileName(first));
        assertEquals("talk.mp3", map.getFileName(first));
        assertEquals("talk.mp3", map.createFileName(first));
        // The same last segment under another address gets _1 before the extension, and the query
        // string is dropped.
        assertEquals("talk_1.mp3", map.createFileName("http://127.0.0.1/b/talk.mp3?x=1"));
        // An address with no file segment falls back to track.
        assertEquals("track", map.createFileName("http://127.0.0.1/"));
    }

    @Test
    public void mergeReplacesEntriesAndEvictionTakesLowestPriorityOldestFirst() {
        AudioCacheMap map = new AudioCacheMap(3, null);
        map.setPriority("k1", 1);
        map.setPriority("k2", 0);
        map.setPriority("k3", 0);
        AudioCacheMap other = new AudioCacheMap(3, null);
        other.setPriority("k1", 2);
        other.setStatus("k4", CacheItem.Status.QUEUED);

        // Merge takes other's priority 2 for k1 over the map's 1 and adds k4, giving four entries
        // in a capacity of 3. k2 and k3 both have priority 0 and k2 was set first, so k2 is
        // dropped.
        map.merge(other);
        assertEquals(2, map.getItem("k1").priority);
        assertFalse(map.hasEntry("k2")); // Lowest priority and oldest
        assertTrue(map.hasEntry("k3") && map.hasEntry("k4"));
        // k5 with priority 1 makes four entries again, and k3 is the one the test expects to
        // leave.
        map.setPriority("k5", 1);
        assertFalse(map.hasEntry("k3"));
    }

    @Test
    public void writtenIndexReadsBackAndGarbageFails() throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPriorityAndStatus("k1", 3, CacheItem.Status.DOWNLOADED);
        map.setFileName("k1", "k1.mp3");
        map.setComplete("k1", true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writes priority, status, file name and complete flag for the read below to compare.
        map.write(bytes);

        AudioCacheMap read = new AudioCacheMap(10, null);
        read.read(new ByteArrayInputStream(bytes.toByteArray()));
        CacheItem item = read.getItem("k1");
        assertTrue(item.complete && item.priority == 3 && item.status == CacheItem.Status.DOWNLOADED);
        assertEquals(map.getFilePath("k1"), read.getFilePath("k1"));
        try {
            // Bytes without the index layout must throw IOException; reaching the next line fails
            // the test.
            read.read(new ByteArrayInputStream("not an index".getBytes()));
            throw new AssertionError("garbage was read as an index");
        } catch (IOException expected) {
        }
    }
}
