/*
 * Runs the FileDownloader service end to end. TestHost serves fixed bytes over local HTTP, and
 * start() creates the service with a request intent. waitFor() then drives the main looper and
 * starts any services the app requests, until the recorded local broadcasts meet a condition. All
 * five broadcast kinds go into one list in arrival order, so tests assert whole action sequences
 * and read extras by position.
 */
package com.bririria.dev001.aipcaApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Action strings the service broadcasts; they are listed together so the order across kinds is
     * kept.
     */
    private static final String DOWNLOADING = "com.bririria.dev001.aipcaApp.FileDownloader.broadcast.DOWNLOADING";
    private static final String PROGRESS = "com.bririria.dev001.aipcaApp.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADED = "com.bririria.dev001.aipcaApp.FileDownloader.broadcast.DOWNLOADED";
    private static final String CANCELLED = "com.bririria.dev001.aipcaApp.FileDownloader.broadcast.CANCELLED";
    private static final String ERROR = "com.bririria.dev001.aipcaApp.FileDownloader.broadcast.ERROR";

    /**
     * A fresh directory for each test, deleted after the test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private TestHost host;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        broadcasts = host.record(DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR);
    }

    @After
    public void tearDown() {
        // Unregisters the receivers, destroys the services and stops the server, so work left over
        // from one test cannot broadcast into the next.
        host.close();
    }

    /**
     * Builds an explicit request: the destination may be a file or a folder, and a null
     * destination is tested as invalid.
     */
    private Intent request(String fromUri, String toPath) {
        Intent intent = new Intent(host.app, FileDownloader.class);
        intent.putExtra("com.bririria.dev001.aipcaApp.extra.FROM_URI", fromUri);
        intent.putExtra("com.bririria.dev001.aipcaApp.extra.TO_PATH", toPath);
        return intent;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Only DOWNLOADED or ERROR ends a run; CANCELLED does not, so the cancel test waits on its own
     * condition.
     */
    private boolean ended() {
        return actions().contains(DOWNLOADED) || actions().contains(ERROR);
    }

    @Test
    public void downloadsToFileWithBroadcasts() throws Exception {
        byte[] body = "ID3 audio bytes".getBytes();
        String url = host.serve("/song.mp3", 200, "audio/mpeg", body);
        File target = new File(folder.getRoot(), "song.mp3");
        Intent intent = request(url, target.getPath());
        // The key is echoed in every broadcast for this request.
        intent.putExtra("com.bririria.dev001.aipcaApp.extra.KEY", "request-1");

        host.start(FileDownloader.class, intent);
        host.waitFor(this::ended);

        assertEquals(Arrays.asList(DOWNLOADING, PROGRESS, DOWNLOADED), actions());
        for (Intent broadcast : broadcasts) {
            assertEquals("request-1", broadcast.getStringExtra("com.bririria.dev001.aipcaApp.extra.KEY"));
            assertEquals(url, broadcast.getStringExtra("com.bririria.dev001.aipcaApp.extra.FROM_URI"));
        }
        // The body is 15 bytes, and the single PROGRESS broadcast must report all 15.
        assertEquals(body.length, broadcasts.get(1).getLongExtra("com.bririria.dev001.aipcaApp.extra.PROGRESS_BYTES", 0));
        // The DOWNLOADED broadcast carries the destination as an absolute path.
        assertEquals(target.getAbsolutePath(), broadcasts.get(2).getStringExtra("com.bririria.dev001.aipcaApp.extra.TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void folderTargetTakesNameFromUrl() throws Exception {
        String url = host.serve("/music/track.mp3", 200, "audio/mpeg", new byte[] {1, 2, 3});

        // A folder destination takes its file name from the last URL segment: "/music/track.mp3"
        // becomes track.mp3 inside the folder.
        host.start(FileDownloader.class, request(url, folder.getRoot().getPath()));
        host.waitFor(this::ended);

        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(folder.getRoot(), "track.mp3").toPath()));
    }

    @Test
    public void existingFileWithoutOverwriteIsNotFetched() throws Exception {
        String url = host.serve("/song.mp3", 200, "audio/mpeg", new byte[] {1});
        // Creates an empty file, so the destination already exists.
        File target = folder.newFile("song.mp3");
        Intent intent = request(url, target.getPath());
        intent.putExtra("com.bririria.dev001.aipcaApp.extra.OVERWRITE", false);

        host.start(FileDownloader.class, intent);
        host.waitFor(this::ended);

        assertEquals(Arrays.asList(DOWNLOADED), actions());
        // The request counter stays at zero because the server was never contacted, and the file
        // keeps its zero length.
        assertEquals(0, host.requests.get());
        assertEquals(0, target.length());
    }

    @Test
    public void failuresEndInErrorWithoutFile() throws Exception {
        String page = host.serve("/page", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        String missing = host.serve("/missing.mp3", 404, "text/plain", "gone".getBytes());
        File target = new File(folder.getRoot(), "out.mp3");

        Intent unacceptable = request(page, target.getPath());
        // The server sends "text/html; charset=utf-8", so the match against "text/html" must
        // ignore the charset parameter.
        unacceptable.putStringArrayListExtra("com.bririria.dev001.aipcaApp.extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        host.start(FileDownloader.class, unacceptable);
        host.waitFor(() -> actions().contains(ERROR));
        assertEquals("Unacceptable content-type.", broadcasts.get(broadcasts.size() - 1).getStringExtra("com.bririria.dev001.aipcaApp.extra.ERROR_MESSAGE"));

        // Clears the list, so the next lookup sees only the next case's broadcasts.
        broadcasts.clear();
        host.start(FileDownloader.class, request(missing, target.getPath()));
        host.waitFor(() -> actions().contains(ERROR));
        assertTrue(broadcasts.get(broadcasts.size() - 1).getStringExtra("com.bririria.dev001.aipcaApp.extra.ERROR_MESSAGE").contains("404"));

        broadcasts.clear();
        host.start(FileDownloader.class, request(missing, null));
        host.waitFor(() -> actions().contains(ERROR));
        // With a null destination, the error is the first broadcast (index 0), so no DOWNLOADING
        // comes before it.
        assertEquals(host.app.getString(R.string.error_invalid_parameters), broadcasts.get(0).getStringExtra("com.bririria.dev001.aipcaApp.extra.ERROR_MESSAGE"));

        assertFalse(actions().contains(DOWNLOADED));
        // None of the three failures leaves a file behind.
        assertFalse(target.exists());
    }

    @Test
    public void cancelStopsRunningTransfer() throws Exception {
        CountDownLatch cancelSent = new CountDownLatch(1);
        // 3 MiB per half; the response declares twice that, 6 MiB, as its length.
        byte[] half = new byte[3 * 1024 * 1024];
        // Sends the first half, then blocks until the cancel has been delivered, so the transfer
        // is still in progress when it is cancelled.
        String url = host.serve("/long.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2L * half.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(half);
                out.flush();
                cancelSent.await();
                out.write(half);
            } catch (Exception e) {
                // The client has gone
            }
        });
        File target = new File(folder.getRoot(), "long.mp3");
        FileDownloader downloader = host.start(FileDownloader.class, request(url, target.getPath()));
        // PROGRESS proves bytes are flowing before the cancel is sent.
        host.waitFor(() -> actions().contains(PROGRESS));

        Intent cancel = new Intent("com.bririria.dev001.aipcaApp.FileDownloader.action.CANCEL");
        cancel.putExtra("com.bririria.dev001.aipcaApp.extra.FROM_URI", url);
        // Delivers the cancel to the running instance as start id 2; the request was start id 1.
        downloader.onStartCommand(cancel, 0, 2);
        // Releases the server; its remaining write then either completes or fails against the
        // closed connection.
        cancelSent.countDown();
        // lastIndexOf exceeds indexOf only when CANCELLED has arrived at least twice.
        host.waitFor(() -> actions().lastIndexOf(CANCELLED) > actions().indexOf(CANCELLED));

        assertFalse(actions().contains(DOWNLOADED));
        // Cancelling leaves no partial file.
        assertFalse(target.exists());

        // A cancel for another download is no request of its own: the next one runs as asked.
        broadcasts.clear();
        String song = host.serve("/song.mp3", 200, "audio/mpeg", new byte[] {1});
        // The "?other" suffix makes this URL match no running download.
        cancel.putExtra("com.bririria.dev001.aipcaApp.extra.FROM_URI", song + "?other");
        // The cancel becomes the service's first command; the real request then arrives as a
        // second command on the same instance.
        FileDownloader next = host.start(FileDownloader.class, cancel);
        next.onStartCommand(request(song, target.getPath()), 0, 2);
        host.waitFor(this::ended);
        assertEquals(Arrays.asList(DOWNLOADING, PROGRESS, DOWNLOADED), actions());
    }
}
