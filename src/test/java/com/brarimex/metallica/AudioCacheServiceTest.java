/*
 * Robolectric tests drive AudioCacheService through start intents and its bound CacheStateLoader
 * interface, and read the outcome from broadcasts that host.listen gathers into events. setUp
 * binds and starts the service, sets the cache file to cache, waits for the ERROR broadcast and
 * clears events, so each test sees only its own. Tests clear events again before any step whose
 * action was already broadcast, since await() returns the first match. host.deliverNext lets one
 * job begin so a test can act while it runs: switching cache file, changing an item, destroying
 * the service or queueing a load behind a save.
 */
package com.brarimex.metallica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.brarimex.metallica.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

// J5 to J8: the audio cache service's downloads, deletions, saves and loads, and its bound API
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.example.metallica.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.metallica.extra.";
    private Host host;
    private TestServer server;
    private AudioCacheService cache;
    private List<Intent> events;
    private String song;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = new TestServer();
        song = server.serve("/song.mp3", 200, TestServer.song("Band", "Album", "1999"), "Content-Type", "audio/mpeg");
        // Every broadcast the tests await is listened for here, before anything is sent.
        events = host.listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED",
                BROADCAST + "STATUS_CHANGE");
        // As the activity does: start the service and bind it, which sets its cache file
        cache = ((ServiceBinder<AudioCacheService>) host.service(AudioCacheService.class).onBind(null)).getService();
        send("START");
        cache.setCurrentFile("cache", true);
        host.runUntil(() -> Host.first(events, BROADCAST + "ERROR") != null); // no cache file yet
        events.clear();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void send(String action, String... extras) {
        Intent intent = new Intent("com.example.metallica.AudioCache.action." + action, null, host.app, AudioCacheService.class);
        // Extras come in key, value pairs, each key prefixed with EXTRA; e.g. send("DOWNLOAD",
        // "FROM_URI", song) adds one String extra, and an odd count throws.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        }
        host.app.startService(intent);
    }

    /**
     * Returns the first broadcast of that action in events, so an earlier one not cleared would be
     * returned instead.
     */
    private Intent await(String action) throws InterruptedException {
        host.runUntil(() -> Host.first(events, BROADCAST + action) != null);
        return Host.first(events, BROADCAST + action);
    }

    @Test
    public void downloadFetchesIntoTheCacheThenFindsItThere() throws Exception {
        // Built directly because AUTOPLAY and its PendingIntent are not String extras that send()
        // can add.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(new Intent("com.example.metallica.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", song).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        String path = await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        // The file sits directly in the cache map's directory, under its own name.
        assertEquals(new File(new File(cache.cacheMap.getDirectory()), new File(path).getName()).getPath(), path);
        assertArrayEquals(TestServer.song("Band", "Album", "1999"), Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheState.DOWNLOADED, cache.getItem(song).status);
        assertTrue(cache.containsItem(song));
        assertEquals("audio/*", server.accepted.get("/song.mp3"));
        // The first broadcast sent is the autoplay PendingIntent's play action.
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // The last download ended: the cache is saved and the service leaves the foreground
        await("SAVED");
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A second request for the same address broadcasts ALREADY_IN_CACHE with the first path
        // and leaves the item READY.
        send("DOWNLOAD", "FROM_URI", song);
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheState.READY, cache.getItem(song).status);
        assertTrue(shadowOf(cache).isForegroundStopped()); // nothing is downloading
    }

    @Test
    public void refusedOrFailedDownloadsLeaveNoFile() throws Exception {
        // An HTML page and an address never served must both end in ERROR with no file left
        // behind.
        for (String url : new String[] {server.serve("/page", 200, "<html></html>".getBytes(), "Content-Type", "text/html"),
                server.url("/missing.mp3")}) {
            events.clear();
            send("DOWNLOAD", "FROM_URI", url);
            assertEquals(url, await("ERROR").getStringExtra(EXTRA + "FILE"));
            assertEquals(CacheState.ERROR, cache.getItem(url).status);
            assertFalse(new File(cache.getItemPath(url)).exists());
        }
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenIntoIt() throws Exception {
        send("DOWNLOAD", "FROM_URI", song);
        host.deliverNext(); // the download is started, and the cache file changes before it ends
        cache.setCurrentFile("other", true);
        await("DOWNLOADED");
        // The file cache, current when the download began, holds the entry on disk, while other,
        // now current, has none.
        AudioCacheMap written = AudioCacheMap.readFile(host.app, "cache");
        assertEquals(CacheState.DOWNLOADED, written.getItem(song).status);
        assertTrue(written.contains(song));
        assertFalse(cache.hasEntry(song));
    }

    /**
     * Clears events after DOWNLOADED so the caller's next await can't return this download's
     * broadcasts.
     */
    private String download() throws InterruptedException {
        send("DOWNLOAD", "FROM_URI", song);
        String path = await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        events.clear();
        return path;
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheEntry() throws Exception {
        String path = download();
        send("DELETE", "FROM_URI", song);
        assertEquals(path, await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertEquals(CacheState.READY, cache.getItem(song).status);
        // False both for an entry whose file is already gone and for an address never cached.
        assertFalse(cache.deleteCachedFile(song)); // nothing left to delete
        assertFalse(cache.deleteCachedFile(server.url("/unknown.mp3")));

        // A file that can't be deleted
        path = download();
        // A non-empty directory at the file's path makes the deletion fail, since File.delete
        // can't remove it.
        new File(path).delete();
        new File(path, "inside").mkdirs();
        send("DELETE", "FROM_URI", song);
        assertEquals(host.app.getString(R.string.unable_to_delete_file, path),
                await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // The service is destroyed while a deletion runs
        new File(path, "inside").delete();
        new File(path).delete();
        path = download();
        send("DELETE", "FROM_URI", song);
        // The deletion has begun when onDestroy runs, and it must still end with DELETED and the
        // file gone.
        host.deliverNext();
        cache.onDestroy();
        await("DELETED");
        assertFalse(new File(path).exists());
    }

    @Test
    public void saveAndLoadTheCache() throws Exception {
        cache.setItemStatus("a", CacheState.DOWNLOADED);
        send("SAVE_CACHE");
        host.deliverNext(); // the save starts, and a change comes while it runs
        // Two milliseconds put the next change at a later clock time than the save's start.
        Thread.sleep(2);
        cache.setItemStatus("c", CacheState.QUEUED);
        assertEquals("cache", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        events.clear();
        // The first of these still saves, since c changed while the earlier save ran; the second,
        // with nothing changed, starts no saver.
        Intent onlyIfChanged = new Intent("com.example.metallica.AudioCache.action.SAVE_CACHE", null, host.app,
                AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        host.app.startService(onlyIfChanged);
        await("SAVED");
        host.app.startService(onlyIfChanged);
        host.deliverNext();
        assertTrue(shadowOf(host.app).getAllStartedServices().isEmpty()); // no saver

        // A new cache in use: the saved one is loaded, and what is in use merged into it
        AudioCacheService.registerCache("cache", null);
        cache.setCurrentFile("cache", true);
        cache.setItemStatus("b", CacheState.QUEUED);
        await("LOADED");
        // a comes from the saved file, and b from the cache in use.
        assertEquals(CacheState.DOWNLOADED, cache.getItem("a").status);
        assertEquals(CacheState.QUEUED, cache.getItem("b").status);

        // A load asked for during a save starts after it
        events.clear();
        send("SAVE_CACHE", "FILENAME", "copy");
        send("LOAD_CACHE");
        // After two deliveries, every started service still waiting is an AudioCacheSaver, so no
        // loader has been started yet.
        host.deliverNext();
        host.deliverNext();
        for (Intent waiting : shadowOf(host.app).getAllStartedServices()) {
            assertEquals(AudioCacheSaver.class.getName(), waiting.getComponent().getClassName());
        }
        await("LOADED");
        // The first SAVED comes before the first LOADED in events.
        assertTrue(events.indexOf(Host.first(events, BROADCAST + "SAVED")) < events.indexOf(Host.first(events, BROADCAST + "LOADED")));

        events.clear();
        send("LOAD_CACHE", "FILENAME", "absent");
        await("ERROR");
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIn() throws Exception {
        cache.setItemStatus("old", CacheState.DOWNLOADED);
        send("SAVE_CACHE", "FILENAME", "old");
        await("SAVED");
        AudioCacheService.registerCache("old", null);
        cache.setCurrentFile("cache", false);
        AudioCacheService.registerCache("cache", null);
        cache.setCurrentFile("cache", false);
        events.clear();
        // AudioCacheLoader is started directly. With MERGE_AND_DELETE, the test expects old's
        // entries in the current cache, old reported not found, and its file removed.
        Intent merge = new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        host.app.startService(merge);
        await("LOADED");
        assertEquals(CacheState.DOWNLOADED, cache.getItem("old").status);
        assertTrue(AudioCacheService.isNotFound(host.app, "old"));
        // Polled with runUntil rather than asserted right after LOADED.
        host.runUntil(() -> !host.app.getFileStreamPath("old").exists());
    }

    @Test
    public void boundCallsChangeAndReportItems() throws Exception {
        CacheStateLoader api = cache;
        api.setItemStatus(song, CacheState.QUEUED);
        Intent change = await("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(song, change.getStringExtra(EXTRA + "FILE"));
        assertTrue(api.hasEntry(song));
        // A QUEUED status makes an entry, but containsItem stays false until setFileAvailable
        // marks the file present.
        assertFalse(api.containsItem(song));
        api.setFileAvailable(song, true);
        api.setItemProgress(song, 40);
        assertTrue(api.containsItem(song));
        assertEquals(40, api.getItem(song).progress);
        // An unknown address gives a READY item and an empty path, not null.
        assertEquals(CacheState.READY, api.getItem("unknown").status);
        assertEquals("", api.getItemPath("unknown"));

        api.setFileAvailable(song, false);
        // enqueueDownload returns true for an item whose file was marked absent, and the download
        // then runs.
        assertTrue(api.enqueueDownload(song));
        await("DOWNLOADED");
        assertEquals(cache.getItemPath(song), Host.first(events, BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
    }
}
