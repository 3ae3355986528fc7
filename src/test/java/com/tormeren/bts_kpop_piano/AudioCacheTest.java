/*
 * Robolectric tests for AudioCacheService and FileDownloader. They download from a TrackHost on
 * port 8765 and, where a test needs odd answers, from the HttpServer that startServer makes. setUp
 * registers one receiver for every FileDownloader broadcast and the listed AudioCache broadcasts,
 * and stores each intent in got. Each test starts work through service methods or send, waits with
 * settle on a condition read from got or from disk, then checks the recorded statuses, extras and
 * files. tearDown stops both servers.
 */
package com.tormeren.bts_kpop_piano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.tormeren.bts_kpop_piano.CacheItem.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Shared prefix of the action and extra names, the same prefix Downloader's constants use.
     */
    private static final String P = "com.tormeren.bts_kpop_piano.";
    /**
     * Port 8765 is the port setUp gives TrackHost.start, which serves stubs/tracks.
     */
    private static final String URL1 = "http://localhost:8765/track1.wav";
    private static final String URL2 = "http://localhost:8765/track2.wav";
    /**
     * Kept in arrival order, so tests can check sequences, counts and which error came first.
     */
    private final List<Intent> got = new ArrayList<>();
    private DeviceHost dh;
    private TrackHost tracks;
    /**
     * Only startServer creates it, so tearDown must null-check it.
     */
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        dh = new DeviceHost();
        tracks = TrackHost.start(8765, new File("stubs/tracks"));
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
        filter.addAction(FileDownloader.BROADCAST_CANCELLED);
        filter.addAction(FileDownloader.BROADCAST_DOWNLOADED);
        filter.addAction(FileDownloader.BROADCAST_ERROR);
        // Adds the six AudioCache broadcast actions, for example P + "AudioCache.broadcast.SAVED".
        for (String action : "STATUS_CHANGE DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // With the default category in the filter, broadcasts that carry it still match, as in
        // Downloader's own filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(dh.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records every intent unfiltered; all and find do the filtering later.
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        tracks.stop();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Broadcasts of the action (AudioCache's when it has no dot) whose extra has the value. */
    private List<Intent> all(String action, String extra, String value) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : got) {
            // A name with a dot is used as is, such as FileDownloader's constants; "DOWNLOADED"
            // becomes P + "AudioCache.broadcast.DOWNLOADED". A null extra matches any intent,
            // which keeps value.equals from running on a null value.
            if (intent.getAction().equals(action.contains(".") ? action : P + "AudioCache.broadcast." + action)
                    && (extra == null || value.equals(intent.getStringExtra(P + "extra." + extra)))) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent find(String action, String extra, String value) {
        List<Intent> found = all(action, extra, value);
        // Earliest match, or null so callers can wait with != null.
        return found.isEmpty() ? null : found.get(0);
    }

    private void send(String action, String uri) {
        // For example, "DELETE" starts AudioCacheService with action P +
        // "AudioCache.action.DELETE" and the URI in extra.FROM_URI.
        dh.app.startService(new Intent(P + "AudioCache.action." + action, null, dh.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
    }

    private AudioCacheMap readFile(String name) throws IOException {
        // Reads a saved cache file back, so tests can check what was written to disk rather than
        // what the service holds.
        AudioCacheMap map = new AudioCacheMap(10, null);
        try (InputStream in = new FileInputStream(dh.app.getFileStreamPath(name))) {
            map.read(in);
        }
        return map;
    }

    /** /page.wav answers text/html; /slow.wav sends 1000 bytes every 50 ms. */
    private String startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pooled executor keeps a slow response holding one thread from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            boolean slow = exchange.getRequestURI().getPath().equals("/slow.wav");
            exchange.getResponseHeaders().set("Content-Type", slow ? "audio/x-wav" : "text/html; charset=utf-8");
            // Slow sends 400 writes of 1000 bytes, 400000 bytes over about 20 s at 50 ms each,
            // long enough to cancel mid-transfer. Any other path sends 6 bytes of HTML.
            exchange.sendResponseHeaders(200, slow ? 400000 : 6);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < (slow ? 400 : 1); i++) {
                    out.write(new byte[slow ? 1000 : 6]);
                    out.flush();
                    Thread.sleep(slow ? 50 : 0);
                }
            }
            catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort();
    }

    @Test
    public void downloadJob() throws Exception {
        AudioCacheService svc = dh.service(AudioCacheService.class);
        // Its cache file is named "job", so the SAVED broadcast awaited below carries FILENAME
        // "job".
        svc.selectCache("job");
        send("DOWNLOAD", URL1);
        // Waits for the save rather than the download, so the file exists when a fresh service
        // reads it back.
        dh.settle(() -> find("SAVED", "FILENAME", "job") != null);
        String path = find("DOWNLOADED", "FROM_URI", URL1).getStringExtra(P + "extra.TO_PATH");
        assertEquals(svc.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(Files.readAllBytes(new File("stubs/tracks/track1.wav").toPath()),
                Files.readAllBytes(new File(path).toPath()));
        List<String> statuses = new ArrayList<>();
        for (Intent intent : all("STATUS_CHANGE", "FILE", URL1)) {
            statuses.add(intent.getStringExtra(P + "extra.STATUS"));
        }
        // Only this URL's STATUS_CHANGE broadcasts, in order: exactly these three, with none
        // repeated.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);

        // A new process: the old service and the registered maps are gone, the file is read back.
        svc.onDestroy();
        AudioCacheService.registerCache("job", null);
        AudioCacheService svc2 = Robolectric.buildService(AudioCacheService.class).create().get();
        // Calls onStartCommand directly with LOAD_CACHE so the new service loads the "job" file.
        svc2.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "job"), 0, 1);
        svc2.selectCache("job");
        dh.settle(() -> svc2.isCachedOnDisk(URL1));
        // Same path as before the restart, so the entry came from the saved file.
        assertEquals(path, svc2.getCachedPath(URL1));
        assertEquals(Status.DOWNLOADED, svc2.getCacheItem(URL1).status);
    }

    @Test
    public void cachedTrackIsAnsweredFromDiskAndDeletedOnRequest() {
        AudioCacheService svc = dh.service(AudioCacheService.class);
        // True means the cache started the download.
        assertTrue(svc.download(URL1));
        dh.settle(() -> find("DOWNLOADED", "FROM_URI", URL1) != null);
        // Request count before the repeat; it must not grow, showing the file came from disk.
        int requests = tracks.requests();
        send("DOWNLOAD", URL1);
        dh.settle(() -> find("ALREADY_IN_CACHE", "FROM_URI", URL1) != null);
        assertEquals(requests, tracks.requests());
        // Answering from disk leaves no foreground notification attached.
        assertFalse(shadowOf(svc).isLastForegroundNotificationAttached());

        // Read before the delete, which removes the entry.
        String path = svc.getCachedPath(URL1);
        send("DELETE", URL1);
        // DELETED is matched by the path it removed.
        dh.settle(() -> find("DELETED", "TO_PATH", path) != null);
        assertFalse(new File(path).exists());
        assertFalse(svc.isCachedOnDisk(URL1));
    }

    @Test
    public void cacheFilesAreSavedMergedAndUpdatedForTheirOwnName() throws Exception {
        AudioCacheService svc = dh.service(AudioCacheService.class);
        svc.selectCache("old");
        svc.download(URL1);
        dh.settle(() -> find("SAVED", "FILENAME", "old") != null);

        // Selecting another file saves the old map, with its change since, under the old name.
        svc.setItemInt(URL1, 7);
        svc.selectCache("new");
        // Two SAVED broadcasts for "old": the first after the download, the second on switching
        // away.
        dh.settle(() -> all("SAVED", "FILENAME", "old").size() == 2);
        assertEquals(7, readFile("old").getItem(URL1).value);
        // The new map starts without the old file's items.
        assertFalse(svc.isCached(URL1));

        // Loading the old file merges its items into the current map and deletes the file.
        svc.loadCacheFile("old");
        // Merged items show up as cached, and the merged file is removed.
        dh.settle(() -> svc.isCachedOnDisk(URL1) && !dh.app.getFileStreamPath("old").exists());
        assertEquals(7, svc.getCacheItem(URL1).value);

        // A download finishing after its cache file was deselected lands in that file.
        svc.download(URL2);
        // Switches cache while URL2 is still downloading.
        svc.selectCache("other");
        dh.settle(() -> find("DOWNLOADED", "FROM_URI", URL2) != null);
        // The result is written to "new", where the download began, and not to the current map.
        CacheItem item = readFile("new").getItem(URL2);
        assertEquals(Status.DOWNLOADED, item.status);
        assertTrue(item.onDisk && new File(item.path).exists());
        assertFalse(svc.isCached(URL2));
    }

    @Test
    public void failedAndCancelledDownloadsEndWithoutAFile() throws Exception {
        String base = startServer();
        String missing = "http://localhost:8765/missing.wav";
        String page = base + "/page.wav";
        String slow = base + "/slow.wav";
        AudioCacheService svc = dh.service(AudioCacheService.class);
        // The missing URL is on TrackHost's port, page answers HTML, and slow runs long enough to
        // cancel.
        for (String url : new String[] {missing, page, slow}) {
            svc.download(url);
        }
        // The target path is known before any byte arrives, and its existence shows the transfer
        // began.
        File slowFile = new File(svc.getCachedPath(slow));
        dh.settle(() -> slowFile.exists());
        svc.cancelDownload(slow);
        // The cancel must remove the partial file and mark the item CANCELLED.
        dh.settle(() -> !slowFile.exists() && svc.getCacheItem(slow).status == Status.CANCELLED);

        List<String> messages = new ArrayList<>();
        for (Intent intent : all("ERROR", null, null)) {
            messages.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
        }
        // Error messages in download order: a 404 for missing, then the HTML content type for
        // page. Each message is shown if its assert fails.
        assertTrue(messages.get(0), messages.get(0).contains("404"));
        assertTrue(messages.get(1), messages.get(1).contains("text/html"));
        for (String url : new String[] {missing, page}) {
            assertEquals(Status.ERROR, svc.getCacheItem(url).status);
            // A failed download leaves no file at its path.
            assertFalse(new File(svc.getCachedPath(url)).exists());
        }
    }

    @Test
    public void fileDownloaderReportsProgressAndHonoursACancelForItsUri() throws Exception {
        String slow = startServer() + "/slow.wav";
        File to = new File(dh.app.getCacheDir(), "slow.wav");
        dh.app.startService(new Intent(dh.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, slow).putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath()));
        dh.settle(() -> find(FileDownloader.BROADCAST_PROGRESS, "FROM_URI", slow) != null);
        // Progress reports a byte count above zero.
        assertTrue(find(FileDownloader.BROADCAST_PROGRESS, "FROM_URI", slow)
                .getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0) > 0);
        // Queued behind it, into a folder: the file takes its name from the URI.
        dh.app.startService(new Intent(dh.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, URL1).putExtra(FileDownloader.EXTRA_TO_PATH, dh.app.getCacheDir().getPath()));

        // A URI that differs only by a query must not cancel the running download; the exact URI
        // must.
        for (String uri : new String[] {slow + "?other", slow}) {
            dh.app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, dh.app, FileDownloader.class)
                    .putExtra(FileDownloader.EXTRA_FROM_URI, uri));
            dh.settle(() -> true);
            // True only on the second pass, when uri equals slow.
            assertEquals(uri.equals(slow), find(FileDownloader.BROADCAST_CANCELLED, null, null) != null);
        }
        // After the cancel, the partial file is gone and the queued download runs.
        dh.settle(() -> !to.exists() && find(FileDownloader.BROADCAST_DOWNLOADED, "FROM_URI", URL1) != null);
        // With a folder as TO_PATH, the name comes from the URI: track1.wav.
        assertEquals(new File(dh.app.getCacheDir(), "track1.wav").getPath(),
                find(FileDownloader.BROADCAST_DOWNLOADED, "FROM_URI", URL1).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        // A cancel without extras is taken too, no cancel is run as a request, and a later request runs.
        dh.app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, dh.app, FileDownloader.class));
        // Runs after a cancel that had no extras, to show later requests still work.
        dh.app.startService(new Intent(dh.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, URL2).putExtra(FileDownloader.EXTRA_TO_PATH, dh.app.getCacheDir().getPath()));
        dh.settle(() -> find(FileDownloader.BROADCAST_DOWNLOADED, "FROM_URI", URL2) != null);
        // No request, including the extra-less cancel, may end in an error.
        assertNull(find(FileDownloader.BROADCAST_ERROR, null, null));
    }
}
