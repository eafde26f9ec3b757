/*
 * Exercises downloads end to end against a local HTTP server. A call on the intellect page's
 * Android bridge hands an intent to download_service, which is replayed to fetch the file. The
 * Download screen's bridge then lists, thumbnails, stops, retries, removes and deletes files. All
 * tests share one server and one fixed body: /missing paths answer 404, and /slow paths send only
 * the first 10000 bytes until the rest latch is released. After each test, release() frees that
 * latch, waits for any slow service to stop itself, then arms a fresh latch. Helpers poll while
 * idling the main looper, so callbacks posted by the service and screens run between checks.
 */
package com.solralix.intellectual;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * This holds 30000 random bytes, seeded with 1 in serve() so every run sends the same content;
     * saved files are compared against it byte for byte.
     */
    static final byte[] BODY = new byte[30000];
    static HttpServer server;
    /** Holds back the rest of /slow bodies until released. */
    static CountDownLatch rest = new CountDownLatch(1);

    /**
     * startMainScreen sets screen and android; only startSlowDownload sets slow, which release()
     * then waits on.
     */
    intellect screen;
    intellect.esther android;
    download_service slow;

    @BeforeClass
    public static void serve() throws Exception {
        new Random(1).nextBytes(BODY);
        // Port 0 lets the system pick a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                // A length of -1 sends headers with no body, so the client gets a bare 404.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, BODY.length);
                OutputStream out = exchange.getResponseBody();
                // Other paths send the whole body here, which leaves zero bytes for the later
                // write. /slow paths send 10000 of 30000 bytes and hold the remaining 20000 behind
                // the latch.
                int sent = path.startsWith("/slow") ? 10000 : BODY.length;
                out.write(BODY, 0, sent);
                out.flush();
                try {
                    // Every non-404 request waits on the latch for up to 20 seconds. For full
                    // bodies this only delays closing the exchange, since the client already has
                    // every byte.
                    rest.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // If its thread is interrupted, the handler returns without writing the rest
                    // or closing the exchange.
                    return;
                }
                out.write(BODY, sent, BODY.length - sent);
            }
            exchange.close();
        });
        // A cached pool gives each request its own thread, so a handler parked on the latch does
        // not block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void release() throws InterruptedException {
        // Held /slow bodies are freed first so that a running service can finish. The new latch is
        // armed only after the service has stopped, so the next test's slow requests are held
        // again.
        rest.countDown();
        if (slow != null) finish(slow);
        rest = new CountDownLatch(1);
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // This polls up to 400 times at 25 ms, about 10 seconds, idling the main looper each
        // round; the assert after the loop fails the test on timeout.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
        // One more idle after success runs whatever the step that met the condition has posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * This returns true if any posted notification's text extra equals the given text exactly.
     */
    static boolean notified(String text) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(manager).getAllNotifications())
            if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) return true;
        return false;
    }

    /** Runs the download service with the intent that the app started it with. */
    static download_service runService() {
        // This takes the intent the bridge passed to startService and runs the service with it by
        // hand, using startId 1.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(download_service.class, intent).create().startCommand(0, 1).get();
    }

    /** Waits for the service's worker to end: it stops the service once all is told. */
    static void finish(download_service service) throws InterruptedException {
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    void startMainScreen() {
        screen = Robolectric.buildActivity(intellect.class).setup().get();
        // The interface the page sees as Android is cast to intellect.esther, so the test makes
        // the same calls the page would.
        android = (intellect.esther) shadowOf((WebView) screen.findViewById(R.id.intellect)).getJavascriptInterface("Android");
    }

    String[] queue() {
        // The queue folder under external files holds one record per pending or failed download.
        // list() can be null before the folder exists, which the wait in startSlowDownload allows
        // for.
        return new File(screen.getExternalFilesDir(null), "queue").list();
    }

    String page(WebView web) {
        return shadowOf(web).getLastLoadedUrl();
    }

    File downloadVideo() throws Exception {
        startMainScreen();
        android.download(url("/a.mp4"), "a.mp4");
        finish(runService());
        // When the service finishes, the screen is told by loading this javascript: URL, which is
        // the WebView's last load.
        assertEquals("javascript:readDownloadNotification()", page(screen.findViewById(R.id.intellect)));
        // Finished videos are kept in internal files under download/, not in the external folder.
        return new File(screen.getFilesDir(), "download/a.mp4");
    }

    Download openDownloads() {
        // goDownload is called with a null view, and the Download activity is built from the
        // intent it started.
        screen.goDownload(null);
        return Robolectric.buildActivity(Download.class, shadowOf(screen).getNextStartedActivity()).setup().get();
    }

    static Download.esther bridge(Download downloads) {
        return (Download.esther) shadowOf((WebView) downloads.findViewById(R.id.web)).getJavascriptInterface("Android");
    }

    @Test
    public void videoIsDownloadedIntoTheAppAndThePageIsTold() throws Exception {
        File video = downloadVideo();
        assertArrayEquals(BODY, Files.readAllBytes(video.toPath()));
        // A finished download leaves no queue record.
        assertEquals(0, queue().length);
        assertTrue(notified("Download complete"));
        // After one finished video, getDownload reads "1"; the downloads-screen test shows it
        // reads "" once that screen has opened.
        assertEquals("1", android.getDownload());
    }

    @Test
    public void serviceRunsUntilItsLastDownloadEnds() throws Exception {
        startSlowDownload();
        android.download(url("/a.mp4"), "a.mp4");
        // The second start goes to the same running service with startId 2, so it holds two
        // downloads while the server still holds the slow one.
        slow.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
        // Once the second video is fully written, 200 ms more shows that the service did not stop
        // itself while the slow download is still open.
        waitFor(() -> new File(screen.getFilesDir(), "download/a.mp4").length() == BODY.length);
        Thread.sleep(200);
        assertFalse(shadowOf(slow).isStoppedBySelf());

        // A fresh service started with a null intent stops itself at once.
        download_service restarted = Robolectric.buildService(download_service.class).create().get();
        restarted.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void fileIsSavedUnderTheStorageRoot() throws Exception {
        startMainScreen();
        android.downloadFile(url("/b.bin"));
        finish(runService());
        String external = screen.getExternalFilesDir(null).getAbsolutePath();
        // The expected root is the external files path cut at its first "Android", with
        // intellectual/ appended: /storage/x/Android/data/… becomes /storage/x/intellectual/b.bin.
        File saved = new File(external.substring(0, external.indexOf("Android")) + "intellectual/b.bin");
        assertTrue(notified("Download complete"));
        assertArrayEquals(BODY, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void failedDownloadLeavesAFailRecord() throws Exception {
        startMainScreen();
        android.download(url("/missing.mp4"), "missing.mp4");
        finish(runService());
        assertTrue(notified("Download error"));
        // A failed download keeps exactly one queue record, in bracketed key=value form, with the
        // URL under network and stop set to fail. The record is also the assertion message, so a
        // failure prints it.
        assertEquals(1, queue().length);
        String record = new String(Files.readAllBytes(new File(screen.getExternalFilesDir(null), "queue/" + queue()[0]).toPath()));
        assertTrue(record, record.contains("[network=" + url("/missing.mp4") + "]") && record.contains("[stop=fail]"));
    }

    @Test
    public void aNameOutsideTheDownloadFolderIsRefused() throws Exception {
        startMainScreen();
        // The ../ name would place the file one level above the download folder. The service
        // reports an error instead, and nothing appears there.
        android.download(url("/a.mp4"), "../a.mp4");
        finish(runService());
        assertTrue(notified("Download error"));
        assertFalse(new File(screen.getExternalFilesDir(null), "a.mp4").exists());
    }

    @Test
    public void downloadsScreenListsFinishedFilesWithThumbnails() throws Exception {
        File video = downloadVideo();
        Download downloads = openDownloads();
        assertEquals("file:///android_asset/download/download.html", page(downloads.findViewById(R.id.web)));
        Download.esther page = bridge(downloads);
        // The list uses the bracketed sections Gad reads: one tag section per file with name, size
        // 30000, full path, type taken from the extension and a date, followed by an end section
        // holding the count.
        assertTrue(page.getDownloads().startsWith("[tag0][name=a.mp4][size=30000][path=" + video + "][type=mp4][date="));
        assertTrue(page.getDownloads().endsWith("{tag0}[end][num=1]{end}"));
        // Opening the screen writes "1" to notification/video.dat, and getDownload then reads
        // empty.
        assertEquals("1", new String(Files.readAllBytes(new File(screen.getExternalFilesDir(null), "notification/video.dat").toPath())));
        assertEquals("", android.getDownload());

        // With no frame available, getImage returns "". Once a frame is registered at 6000000, it
        // writes a cached image under thumb/ named after the video and returns that path.
        assertEquals("", page.getImage(video.getPath()));
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 6000000, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        File thumb = new File(downloads.getCacheDir(), "thumb/a.mp4");
        assertEquals(thumb.getPath(), page.getImage(video.getPath()));
        assertTrue(thumb.length() > 0);

        // A second Download screen is built and destroyed to check that teardown runs without
        // error.
        Robolectric.buildActivity(Download.class).setup().destroy();
    }

    /** Starts /slow.mp4, whose server holds back all but the first 10000 bytes, and returns its queue name. */
    Download.esther startSlowDownload() throws Exception {
        startMainScreen();
        android.download(url("/slow.mp4"), "slow.mp4");
        slow = runService();
        // This waits until the queue has one record and exactly the 10000 bytes the server lets
        // through sit in the external download folder, so the download is mid-flight.
        waitFor(() -> queue() != null && queue().length == 1
                && new File(screen.getExternalFilesDir(null), "download/slow.mp4").length() == 10000);
        return bridge(openDownloads());
    }

    @Test
    public void downloadInProgressIsListedWithItsProgress() throws Exception {
        Download.esther page = startSlowDownload();
        // realtimeDownload makes the screen refresh its list, which the wait sees as the
        // javascript:loadDownload() load.
        page.realtimeDownload();
        WebView web = ((Download) page.mContext).findViewById(R.id.web);
        waitFor(() -> "javascript:loadDownload()".equals(page(web)));

        String listed = page.getDownloading();
        // The in-progress list puts the end section first, then one tag section per queued item,
        // starting with its f_name and ending with status false.
        assertTrue(listed, listed.startsWith("[end][num=1]{end}[tag0][f_name=slow.mp4"));
        assertTrue(listed, listed.endsWith("[name=slow.mp4][size=30000][type=mp4][status=false]{tag0}"));
        // f_name is the queue name, and getProgress reports the bytes written so far, 10000.
        String f_name = new Gad(listed).getDataAt("f_name", "tag0");
        assertEquals("10000", page.getProgress(f_name));
        assertEquals("false", page.getStatus(f_name));
    }

    @Test
    public void stoppedDownloadIsCancelledWithNoPartialFile() throws Exception {
        Download.esther page = startSlowDownload();
        // The download is stopped by its queue name, then the server is released so the blocked
        // read can return and the worker can end.
        page.stopDownload(new Gad(page.getDownloading()).getDataAt("f_name", "tag0"));
        rest.countDown();
        finish(slow);
        assertTrue(notified("Download cancelled"));
        // No partial file remains, whether in the external download folder or the internal one.
        assertFalse(new File(screen.getExternalFilesDir(null), "download/slow.mp4").exists());
        assertFalse(new File(screen.getFilesDir(), "download/slow.mp4").exists());
    }

    @Test
    public void failedDownloadCanBeRetriedOrRemoved() throws Exception {
        failedDownloadLeavesAFailRecord();
        Download.esther page = bridge(openDownloads());
        // tryAgain restarts the service with path, name and type taken from the fail record, and
        // deletes that record at once.
        page.tryAgain(new Gad(page.getDownloading()).getDataAt("f_name", "tag0"));
        // peek leaves the intent queued, so runService below can still take it.
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(url("/missing.mp4"), again.getStringExtra("path"));
        assertEquals("missing.mp4", again.getStringExtra("name"));
        assertEquals("video", again.getStringExtra("type"));
        assertEquals(0, queue().length);

        finish(runService());
        // The URL still answers 404, so a new fail record appears, which remove then deletes.
        assertEquals(1, queue().length);
        page.remove(new Gad(page.getDownloading()).getDataAt("f_name", "tag0"));
        assertEquals(0, queue().length);
    }

    @Test
    public void deleteAllDeletesOnlyInsideTheDownloadFolder() throws Exception {
        startMainScreen();
        File inside = new File(screen.getFilesDir(), "download/x.mp4");
        File outside = new File(screen.getFilesDir(), "x.mp4");
        Files.write(inside.toPath(), BODY);
        Files.write(outside.toPath(), BODY);
        // deleteAll reads a path section of path0, path1 and so on, with the count under end. The
        // second entry reaches x.mp4 through download/.., so only the file inside the folder is
        // deleted.
        bridge(openDownloads()).deleteAll("[end][end=2]{end}[path][path0=" + inside
                + "][path1=" + screen.getFilesDir() + "/download/../x.mp4]{path}");
        assertFalse(inside.exists());
        assertTrue(outside.exists());
    }

    @Test
    public void downloadedVideoPlaysInItsOwnScreen() throws Exception {
        File video = downloadVideo();
        Download downloads = openDownloads();
        // playVideo starts watch_video with the file's path as the path extra.
        bridge(downloads).playVideo(video.getPath());
        Intent play = shadowOf(downloads).getNextStartedActivity();
        assertEquals(video.getPath(), play.getStringExtra("path"));

        watch_video player = Robolectric.buildActivity(watch_video.class, play).setup().get();
        WebView web = player.findViewById(R.id.video);
        assertEquals("file:///android_asset/download/video.html", page(web));
        // onPageFinished is called by hand, after which the client loads loadVideo with the path.
        shadowOf(web).getWebViewClient().onPageFinished(web, page(web));
        assertEquals("Javascript:loadVideo('" + video.getPath() + "')", page(web));

        ((watch_video.esther) shadowOf(web).getJavascriptInterface("Android")).switchScreen();
        // switchScreen asks for landscape, and endActivi finishes the player.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        player.endActivi(null);
        assertTrue(player.isFinishing());
    }
}
