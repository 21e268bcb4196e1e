/*
 * Runs FileDownloader against Host's local HTTP server and checks the local broadcasts it sends.
 * Each test builds a start intent with a source URL, a target path and text/html as a refused MIME
 * type, starts the service, then waits on the recorded broadcasts through Host.last, which pumps
 * the main looper. The cases cover a full save, saving into a directory under the URI's last
 * segment, 404 and refused-type failures, a missing URI, and cancelling a running download while a
 * second waits behind it.
 */
package com.ElriBex.TWICE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * The five actions are this prefix plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR;
     * if they differ from the service's strings nothing is heard and Host.last times out after ten
     * seconds.
     */
    private static final String PREFIX = "com.ElriBex.TWICE.FileDownloader.broadcast.";
    /**
     * Prefix shared by the request extras and the extras the broadcasts carry back.
     */
    private static final String EXTRA = "com.ElriBex.TWICE.extra.";

    private HttpServer server;
    private List<Intent> heard;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // A new server on a free port each test, so URLs differ between tests; tearDown stops it
        // with no delay.
        server = Host.serve();
        // listen replaces the broadcast manager, so it must run before any service is started or
        // earlier broadcasts would be missed.
        heard = Host.listen(PREFIX + "DOWNLOADING", PREFIX + "PROGRESS", PREFIX + "DOWNLOADED",
                PREFIX + "CANCELLED", PREFIX + "ERROR");
        dir = Host.app().getFilesDir();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * toPath may name a file or a directory; refusing text/html makes /page fail while the
     * audio/mpeg responses pass.
     */
    private Intent download(String path, String toPath) {
        final Intent intent = new Intent(Host.app(), FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", Host.url(server, path));
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        final ArrayList<String> refused = new ArrayList<>();
        refused.add("text/html");
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", refused);
        return intent;
    }

    @Test
    public void downloadsWithBroadcasts() {
        final File file = new File(dir, "saved.mp3");
        Host.start(FileDownloader.class, download("/song.mp3", file.getPath()));

        final Intent done = Host.last(heard, PREFIX + "DOWNLOADED");
        // Host serves 1000 zero bytes for any .mp3 path, so this length shows the whole body was
        // written.
        assertEquals(1000, file.length());
        assertEquals(file.getAbsolutePath(), done.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(Host.url(server, "/song.mp3"),
                Host.last(heard, PREFIX + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        final Intent progress = Host.last(heard, PREFIX + "PROGRESS");
        // The last PROGRESS must report 1000 of 1000, the total coming from the Content-Length the
        // server sends.
        assertEquals(1000, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(1000, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(0, Host.count(heard, PREFIX + "ERROR"));
    }

    @Test
    public void directorySavesUnderTheUrisName() {
        // A directory as TO_PATH: the service appends the URI's last segment, tune.mp3, and
        // reports that absolute path in DOWNLOADED.
        Host.start(FileDownloader.class, download("/music/tune.mp3", dir.getPath()));

        final Intent done = Host.last(heard, PREFIX + "DOWNLOADED");
        assertEquals(new File(dir, "tune.mp3").getAbsolutePath(), done.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1000, new File(dir, "tune.mp3").length());
    }

    @Test
    public void failuresGiveOneErrorAndNoFile() {
        // /missing gets a 404; /page gets a 200 but as text/html, which the request refuses. Both
        // must give exactly one ERROR naming the path and leave no file, even though /page's body
        // was sent.
        for (String path : new String[] {"/missing", "/page"}) {
            // heard is shared across iterations, so it is cleared to keep the counts to one run.
            heard.clear();
            final File file = new File(dir, "failed");
            Host.start(FileDownloader.class, download(path, file.getPath()));

            assertTrue(Host.last(heard, PREFIX + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains(path));
            assertEquals(1, Host.count(heard, PREFIX + "ERROR"));
            assertEquals(0, Host.count(heard, PREFIX + "DOWNLOADED"));
            assertFalse(file.exists());
        }
    }

    @Test
    public void missingUriIsAnInvalidParameter() {
        final Intent intent = download("/song.mp3", dir.getPath());
        intent.removeExtra(EXTRA + "FROM_URI");
        Host.start(FileDownloader.class, intent);

        assertEquals(Host.app().getString(R.string.error_invalid_parameters),
                Host.last(heard, PREFIX + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsTheRunningDownloadOnly() throws Exception {
        final File file = new File(dir, "slow.mp3");
        final File queued = new File(dir, "queued.mp3");
        // A controller is kept instead of Host.start so three commands reach one service instance,
        // with start ids 1, 2 and 3 as the system would number them.
        final ServiceController<FileDownloader> controller =
                Robolectric.buildService(FileDownloader.class, download("/slow.mp3", file.getPath()));
        controller.create().startCommand(0, 1);
        // The first PROGRESS of /slow.mp3 arrives after the server's first 500 bytes and before
        // its 1500 ms pause, so the cancel lands mid-transfer.
        Host.last(heard, PREFIX + "PROGRESS");
        controller.withIntent(download("/song.mp3", queued.getPath())).startCommand(0, 2);

        // The cancel names the download to stop by its FROM_URI; the queued /song.mp3 must still
        // complete.
        final Intent cancel = new Intent("com.ElriBex.TWICE.FileDownloader.action.CANCEL");
        cancel.putExtra(EXTRA + "FROM_URI", Host.url(server, "/slow.mp3"));
        controller.withIntent(cancel).startCommand(0, 3);
        // As the system does, a service that stops itself outright is destroyed.
        if (shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
        }
        assertEquals(Host.url(server, "/slow.mp3"),
                Host.last(heard, PREFIX + "CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(Host.url(server, "/song.mp3"),
                Host.last(heard, PREFIX + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The cancel request is handled last, and gives no ERROR.
        Host.await(() -> shadowOf(controller.get()).getStopSelfId() == 3);
        // Counted only once the service has stopped itself with id 3, so no late ERROR or second
        // DOWNLOADED can still arrive.
        assertEquals(0, Host.count(heard, PREFIX + "ERROR"));
        assertEquals(1, Host.count(heard, PREFIX + "DOWNLOADED"));
        // The cancelled partial file must be gone, while the queued one holds all 1000 bytes.
        assertFalse(file.exists());
        assertEquals(1000, queued.length());
    }
}
