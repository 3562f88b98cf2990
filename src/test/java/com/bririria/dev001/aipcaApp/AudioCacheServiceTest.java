/*
 * Robolectric tests that drive AudioCacheService against a local server from TestHost. They cover
 * downloading, cache hits, HTTP failures, saving and loading the map file, deletion, downloads
 * recorded in another cache file, merging, and least-recently-used eviction. Each test reaches the
 * service by calling onStartCommand or the binder directly, then waits on the recorded list of
 * local broadcasts, kept in arrival order. setUp removes any file left at the url's download path,
 * so every test starts without it on disk.
 */
package com.bririria.dev001.aipcaApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String STATUS_CHANGE = "com.bririria.dev001.aipcaApp.AudioCache.broadcast.STATUS_CHANGE";
    private static final String DOWNLOADING = "com.bririria.dev001.aipcaApp.AudioCache.broadcast.DOWNLOADING";
    private static final String DOWNLOADED = "com.bririria.dev001.aipcaApp.AudioCache.broadcast.DOWNLOADED";
    private static final String ALREADY_IN_CACHE = "com.bririria.dev001.aipcaApp.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String ERROR = "com.bririria.dev001.aipcaApp.AudioCache.broadcast.ERROR";
    private static final String SAVED = "com.bririria.dev001.aipcaApp.AudioCache.broadcast.SAVED";
    private static final String LOADED = "com.bririria.dev001.aipcaApp.AudioCache.broadcast.LOADED";
    private static final String DELETED = "com.bririria.dev001.aipcaApp.AudioCache.broadcast.DELETED";
    /**
     * The served body, compared byte for byte with the file that lands in the cache.
     */
    private static final byte[] BODY = "ID3 audio bytes".getBytes();

    private TestHost host;
    private List<Intent> broadcasts;
    private AudioCacheService service;
    private String url;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        // Every test reads this list through last() and waitFor(), so it must hold all the actions
        // any test waits on.
        broadcasts = host.record(STATUS_CHANGE, DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE, ERROR, SAVED, LOADED, DELETED);
        url = host.serve("/song.mp3", 200, "audio/mpeg", BODY);
        service = host.start(AudioCacheService.class, null);
        // A file left by an earlier test at this path would otherwise be on disk before the
        // download begins.
        new File(service.cacheMap.getDownloadPath(url)).delete();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Sends one start request with a single string extra straight to onStartCommand, with flags 0
     * and start id 1; a null value still puts the extra, with no string.
     */
    private void command(String action, String extra, String value) {
        Intent intent = new Intent(action, null, host.app, AudioCacheService.class);
        intent.putExtra(extra, value);
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * Returns the latest broadcast with the action, or null; since the list only grows, an action
     * heard once stays found.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private void waitFor(String action) throws Exception {
        // Returns as soon as the action has arrived at least once, including before the call;
        // download() clears the list for that reason.
        host.waitFor(() -> last(action) != null);
    }

    /**
     * Downloads url into the cache through the binder, as a bound caller does.
     */
    @SuppressWarnings("unchecked")
    private String download() throws Exception {
        ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService().download(url);
        waitFor(DOWNLOADED);
        // Cleared so that later waits in the calling test match only broadcasts sent after the
        // download.
        broadcasts.clear();
        return service.getItemPath(url);
    }

    @Test
    public void downloadFillsCacheAndReportsEachStep() throws Exception {
        List<CharSequence> shown = new ArrayList<>();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The progress notification is read at the moment of each PROGRESS broadcast; the
                // test expects exactly one such text, the downloaded file's name.
                Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                shown.add(progress.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }, "com.bririria.dev001.aipcaApp.FileDownloader.broadcast.PROGRESS");
        Intent autoplay = new Intent("test.AUTOPLAY");
        Intent intent = new Intent("com.bririria.dev001.aipcaApp.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class);
        intent.putExtra("com.bririria.dev001.aipcaApp.extra.FROM_URI", url);
        intent.putExtra("com.bririria.dev001.aipcaApp.extra.AUTOPLAY", true);
        // The test's last assertion expects this PendingIntent to be the first broadcast sent
        // through the app, showing that autoplay fired.
        intent.putExtra("com.bririria.dev001.aipcaApp.extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.app, 0, autoplay, PendingIntent.FLAG_IMMUTABLE));

        service.onStartCommand(intent, 0, 1);
        waitFor(DOWNLOADED);

        List<String> statuses = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            if (STATUS_CHANGE.equals(broadcast.getAction())) {
                statuses.add(broadcast.getStringExtra("com.bririria.dev001.aipcaApp.extra.STATUS"));
            }
        }
        // Each status appears once and in order; READY, the starting status of a new item, never
        // shows.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertTrue(broadcasts.indexOf(last(DOWNLOADING)) < broadcasts.indexOf(last(DOWNLOADED)));
        File file = new File(last(DOWNLOADED).getStringExtra("com.bririria.dev001.aipcaApp.extra.TO_PATH"));
        // The file sits directly in the service's cache directory, not in a folder below it.
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(service.isItemCached(url));
        assertEquals(Arrays.asList(file.getName()), shown);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cachedItemIsNotFetchedAgainAndFailedDownloadIsError() throws Exception {
        download();

        command("com.bririria.dev001.aipcaApp.AudioCache.action.DOWNLOAD", "com.bririria.dev001.aipcaApp.extra.FROM_URI", url);
        // A url that is already cached starts no helper service and is answered with
        // ALREADY_IN_CACHE.
        assertNull(shadowOf(host.app).peekNextStartedService());
        waitFor(ALREADY_IN_CACHE);
        assertEquals(url, last(ALREADY_IN_CACHE).getStringExtra("com.bririria.dev001.aipcaApp.extra.FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());

        String missing = host.serve("/missing.mp3", 404, "text/plain", new byte[0]);
        command("com.bririria.dev001.aipcaApp.AudioCache.action.DOWNLOAD", "com.bririria.dev001.aipcaApp.extra.FROM_URI", missing);
        waitFor(ERROR);
        // The test only needs the status code somewhere in the FILE extra, and the url must stay
        // uncached.
        assertTrue(last(ERROR).getStringExtra("com.bririria.dev001.aipcaApp.extra.FILE").contains("404"));
        assertFalse(service.isItemCached(missing));
    }

    @Test
    public void savedCacheLoadsInFreshService() throws Exception {
        String path = download();
        // The nanoTime suffix gives a name that no earlier run left among the app's files.
        String filename = "saved-" + System.nanoTime() + ".cache";

        command("com.bririria.dev001.aipcaApp.AudioCache.action.SAVE_CACHE", "com.bririria.dev001.aipcaApp.extra.FILENAME", filename);
        waitFor(SAVED);
        // A fresh process: the service's map is not registered any more.
        AudioCacheService.registerCacheMap(filename, null);
        service = host.start(AudioCacheService.class, null);
        // Checked first, so that the item found after LOADED can only have come from the saved
        // file.
        assertFalse(service.isItemCached(url));

        command("com.bririria.dev001.aipcaApp.AudioCache.action.LOAD_CACHE", "com.bririria.dev001.aipcaApp.extra.FILENAME", filename);
        waitFor(LOADED);

        assertTrue(service.isItemCached(url));
        // The path survives the save and load unchanged.
        assertEquals(path, service.getItemPath(url));
    }

    @Test
    public void loadWithoutFileIsErrorAndWithoutNameDoesNothing() throws Exception {
        command("com.bririria.dev001.aipcaApp.AudioCache.action.LOAD_CACHE", "com.bririria.dev001.aipcaApp.extra.FILENAME", null);
        // With no name, the service starts no loader at all.
        assertNull(shadowOf(host.app).peekNextStartedService());

        command("com.bririria.dev001.aipcaApp.AudioCache.action.LOAD_CACHE", "com.bririria.dev001.aipcaApp.extra.FILENAME", "missing-" + System.nanoTime() + ".cache");
        waitFor(ERROR);
        // A name with no file ends in the service's ERROR broadcast, never LOADED.
        assertNull(last(LOADED));
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String path = download();

        command("com.bririria.dev001.aipcaApp.AudioCache.action.DELETE", "com.bririria.dev001.aipcaApp.extra.FROM_URI", url);
        waitFor(DELETED);

        // DELETED carries in TO_PATH the path of the file that was removed.
        assertEquals(path, last(DELETED).getStringExtra("com.bririria.dev001.aipcaApp.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(url));
    }

    @Test
    public void downloadForOtherCacheFileIsRecordedThere() throws Exception {
        // FileDownloader is started directly with AUDIO_CACHE_FILENAME naming a cache file that is
        // not the service's. The download must be recorded in that file while the running
        // service's map never gains the url.
        String filename = "other-" + System.nanoTime() + ".cache";
        String path = service.cacheMap.getDownloadPath(url);
        Intent request = new Intent(host.app, FileDownloader.class);
        request.putExtra("com.bririria.dev001.aipcaApp.extra.FROM_URI", url);
        request.putExtra("com.bririria.dev001.aipcaApp.extra.TO_PATH", path);
        request.putExtra("com.bririria.dev001.aipcaApp.extra.AUDIO_CACHE_FILENAME", filename);

        host.start(FileDownloader.class, request);
        waitFor(DOWNLOADED);

        assertEquals(url, last(DOWNLOADED).getStringExtra("com.bririria.dev001.aipcaApp.extra.FROM_URI"));
        AudioCacheMap other = AudioCacheMap.load(host.app.getFileStreamPath(filename));
        assertTrue(other.isItemCached(url));
        assertEquals(path, other.getItemPath(url));
        assertFalse(service.hasItem(url));
    }

    @Test
    public void mergeAndDeleteFoldsFileIntoCurrentCache() throws Exception {
        download();
        String filename = "merge-" + System.nanoTime() + ".cache";
        File file = host.app.getFileStreamPath(filename);
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // The path need not exist; only the saved flag and the key are checked after the merge.
        map.setItemPath("http://127.0.0.1/other.mp3", "/music/other.mp3");
        map.setItemSaved("http://127.0.0.1/other.mp3", true);
        map.save(file);
        Intent load = new Intent(host.app, AudioCacheLoader.class);
        load.putExtra("com.bririria.dev001.aipcaApp.extra.FILENAME", filename);
        // MERGE_AND_DELETE asks that the loaded items be folded into the service's map and the
        // file then removed.
        load.putExtra("com.bririria.dev001.aipcaApp.extra.MERGE_AND_DELETE", true);

        host.start(AudioCacheLoader.class, load);
        // Waits for both, since the file may be removed after LOADED has been sent.
        host.waitFor(() -> last(LOADED) != null && !file.exists());

        assertTrue(service.isItemCached("http://127.0.0.1/other.mp3"));
        // The earlier download stays, and the item that was only in the file is added.
        assertTrue(service.isItemCached(url));
    }

    @Test
    public void leastRecentlyUsedItemGoesPastSize() throws Exception {
        String path = download();

        // With a limit of N, the downloaded url plus N new keys make N+1 items. The url, used
        // least recently, is then evicted and its saved file deleted.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemStatus(url + "?" + i, CacheItem.Status.QUEUED);
        }
        waitFor(DELETED);

        // The DELETED broadcast names the evicted url in FROM_URI.
        assertEquals(url, last(DELETED).getStringExtra("com.bririria.dev001.aipcaApp.extra.FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasItem(url));
    }
}
