/*
 * Robolectric tests for AudioCacheService and its loader, saver and updater, run against a local
 * HTTP server that Host sets up. Each test binds to the service as a client, sends commands
 * through the ServiceController and calls Host.startAll wherever the next step needs the started
 * services' work done. Broadcasts are collected in heard and checked with Host.last. External
 * storage is marked mounted before each test, because the cache directory is on external storage.
 */
package com.ElriBex.TWICE;

import static com.ElriBex.TWICE.AudioCacheService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private HttpServer server;
    private List<Intent> heard;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService client;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = Host.serve();
        // Host.requests is static, so it is cleared to keep request counts per test.
        Host.requests.clear();
        // Listening before binding also captures broadcasts sent while the service starts.
        heard = Host.listen(BROADCAST_STATUS_CHANGE, BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE,
                BROADCAST_DELETED, BROADCAST_ERROR, BROADCAST_SAVED, BROADCAST_LOADED);
        bind();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Creates the service and binds to it, as a client does. */
    @SuppressWarnings("unchecked")
    private void bind() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Calls onBind directly and unwraps the ServiceBinder, giving the test the direct method
        // access a bound client has.
        client = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    private void command(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Sends ACTION_DOWNLOAD with the server URL and the overwrite flag, then calls Host.startAll
     * before returning the full URI.
     */
    private String download(String path, boolean overwrite) throws Exception {
        final String uri = Host.url(server, path);
        command(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_OVERWRITE, overwrite));
        Host.startAll();
        return uri;
    }

    private List<String> statuses() {
        // Status broadcasts carry the enum name in EXTRA_STATUS, so the list is compared with
        // strings.
        return heard.stream().filter(intent -> BROADCAST_STATUS_CHANGE.equals(intent.getAction()))
                .map(intent -> intent.getStringExtra(EXTRA_STATUS)).collect(Collectors.toList());
    }

    @Test
    public void downloadsIntoTheCache() throws Exception {
        client.setCurrentFilename("tracks.tsv", false);
        final String uri = download("/a.mp3", false);
        assertEquals(uri, Host.last(heard, BROADCAST_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));

        // One new download makes exactly three transitions, in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertTrue(client.hasItem(uri) && client.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, client.getItem(uri).status);
        final File file = new File(client.getPath(uri));
        assertEquals(new File(client.getCacheDirectory()), file.getParentFile());
        // A length of 1000 means the whole body served for /a.mp3 was written.
        assertEquals(1000, file.length());
        assertTrue(client.getTempPath(uri).startsWith(client.getCacheDirectory()));
        // The service has left the foreground by the time the download is reported.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        // A second startAll is needed before SAVED is heard.
        Host.startAll();
        Host.last(heard, BROADCAST_SAVED);

        download("/a.mp3", false);
        // A repeat request without overwrite for a cached URI gets the existing path and sends no
        // HTTP request, so the count stays 1.
        assertEquals(client.getPath(uri), Host.last(heard, BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
        assertEquals(1, Host.requests.size());
        // An empty URI is refused.
        assertFalse(client.download(""));

        // Requests that start no download leave the count alone, so the next one ends it and saves.
        heard.clear();
        // With overwrite set, a cached item is fetched again, making the second request.
        download("/a.mp3", true);
        Host.last(heard, BROADCAST_DOWNLOADED);
        assertEquals(2, Host.requests.size());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        Host.startAll();
        assertEquals("tracks.tsv", Host.last(heard, BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));

        command(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, uri));
        // Deleting by URI reports the old path, removes the file and clears the cached flag.
        assertEquals(file.getPath(), Host.last(heard, BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));
        assertFalse(file.exists() || client.isCached(uri));
    }

    @Test
    public void failedDownloadIsAnError() throws Exception {
        // A path the server does not serve ends in ERROR; the item still exists, with status ERROR
        // and nothing cached.
        final String uri = download("/missing", false);
        Host.last(heard, BROADCAST_ERROR);
        assertEquals(CacheItem.Status.ERROR, client.getItem(uri).status);
        assertFalse(client.isCached(uri));
    }

    @Test
    public void fullCacheDeletesTheOldestFile() throws Exception {
        // A map of size 1 registered under the name about to be made current becomes the current
        // cache, so the second cached download evicts the first.
        AudioCacheService.registerCache("small", new AudioCacheMap(1, null));
        client.setCurrentFilename("small", false);
        final String first = download("/first.mp3", false);
        final String path = client.getPath(first);
        Host.last(heard, BROADCAST_DOWNLOADED);
        download("/second.mp3", false);

        final Intent deleted = Host.last(heard, BROADCAST_DELETED);
        assertEquals(first, deleted.getStringExtra(EXTRA_FROM_URI));
        // Eviction deletes the file on disk as well as clearing the flag.
        assertFalse(new File(path).exists() || client.isCached(first));
    }

    @Test
    public void cacheFileIsSavedAndLoadedBack() throws Exception {
        client.setCurrentFilename("cache.txt", false);
        Host.startAll();
        // With no cache.txt yet, both the first load and the explicit ACTION_LOAD_CACHE below end
        // in ERROR broadcasts.
        Host.last(heard, BROADCAST_ERROR);
        heard.clear();
        command(new Intent(ACTION_LOAD_CACHE));
        Host.startAll();
        Host.last(heard, BROADCAST_ERROR);

        // The entry saved here has size 42, status DOWNLOADED and the flag set; all three are
        // checked after the reload.
        client.setItemSizeAndStatus("song", 42, CacheItem.Status.DOWNLOADED);
        client.setItemFlag("song", true);
        command(new Intent(ACTION_SAVE_CACHE));
        Host.startAll();
        assertEquals("cache.txt", Host.last(heard, BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));

        // A new process: the registry is empty and a new service starts.
        controller.destroy();
        // Registering null leaves no map under this name, so the new service has to read the file.
        AudioCacheService.registerCache("cache.txt", null);
        bind();
        client.setCurrentFilename("cache.txt", false);
        // Loading is asynchronous: until startAll runs, the item is not known.
        assertFalse(client.isCached("song"));
        Host.startAll();
        assertEquals("cache.txt", Host.last(heard, BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertTrue(client.isCached("song"));
        assertEquals(42, client.getItem("song").size);
        assertEquals(CacheItem.Status.DOWNLOADED, client.getItem("song").status);
    }

    @Test
    public void loaderMergesAndDeletesAnotherFile() throws Exception {
        // The client's own item is set first, so the test can show that both entries survive the
        // merge.
        client.setItemFlag("mine", true);
        final AudioCacheMap other = new AudioCacheMap(10, null);
        // A second cache file with one cached entry, written in the format that read() expects.
        other.setCached("theirs", true);
        final File file = Host.app().getFileStreamPath("other.txt");
        other.write(file);

        // The loader is started directly with the merge flag. The asserts show the service merging
        // the map into its current one, removing other.txt from the registry and deleting the
        // file.
        Host.start(AudioCacheLoader.class, new Intent(Host.app(), AudioCacheLoader.class)
                .putExtra(EXTRA_FILENAME, "other.txt").putExtra(EXTRA_MERGE_AND_DELETE, true));
        assertEquals("other.txt", Host.last(heard, BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertTrue(client.isCached("mine") && client.isCached("theirs"));
        assertNull(AudioCacheService.getCache("other.txt"));
        // The file is deleted asynchronously, so the test waits for that instead of asserting at
        // once.
        Host.await(() -> !file.exists());
    }

    @Test
    public void downloadForAnotherFileIsWrittenByTheUpdater() throws Exception {
        client.setCurrentFilename("first.txt", false);
        final String uri = Host.url(server, "/late.mp3");
        // The download is queued while first.txt is current, and second.txt is made current before
        // it runs.
        command(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri));
        client.setCurrentFilename("second.txt", false);
        Host.startAll();
        // Waits until the finished download has started another service, then runs it.
        Host.await(() -> shadowOf(Host.app()).peekNextStartedService() != null);
        Host.startAll();
        assertEquals(uri, Host.last(heard, BROADCAST_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
        // The current map, for second.txt, never sees the URI; only first.txt on disk records it
        // as cached and DOWNLOADED.
        assertFalse(client.hasItem(uri));
        final AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.read(Host.app().getFileStreamPath("first.txt"));
        assertTrue(saved.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(uri).status);
    }
}
