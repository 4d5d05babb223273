/*
 * Drives AudioCacheService through start intents and direct calls while a loopback HttpServer
 * serves the audio. The tests then check cache items, files on disk and the local broadcasts sent.
 * A receiver registered in setUp records every AudioCache broadcast of six actions in got, in
 * arrival order, and sent() picks one extra out of those of a single action. Service intents are
 * only recorded, so each test alternates calls with AppHost.runStartedServices or idle to let
 * downloads, saves and broadcasts happen. Static cache maps and the LocalBroadcastManager instance
 * are cleared before each test, as in a new process.
 */
package com.lordalio.djgoyang2jariremixoffline;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.lordalio.djgoyang2jariremixoffline.CacheItem.Status;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The audio cache jobs through AudioCacheService as Android runs it, with a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String X = "com.lordalio.djgoyang2jariremixoffline.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();
    /**
     * The server counts down halfSent after flushing the first half of a "/slow" body, then waits
     * up to 10 s for release before sending the rest.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1), release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() throws Exception
    {
        AppHost.reset();
        // StorageHelper.isAvailable reads this state, so storage counts as mounted in every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        clearCacheMaps();
        // Local broadcasts reach this receiver on the main looper only, so got fills up only when
        // the looper is idled.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                got.add(intent);
            }
        }, filter("DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED", "SAVED"));
        // Port 0 lets the system pick a free port; url() reads it back from server.getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    private static IntentFilter filter(String... actions)
    {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(X + "AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    // The static cache maps, as in a new process.
    private static void clearCacheMaps() throws Exception
    {
        // Sets the private static field to null through reflection; this fails with
        // NoSuchFieldException if the field is renamed.
        java.lang.reflect.Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
        maps.setAccessible(true);
        maps.set(null, null);
    }

    @After
    public void tearDown()
    {
        // Releasing first lets a handler thread still waiting in serve finish its response, so
        // stop does not wait on it.
        release.countDown();
        server.stop(0);
    }

    // "/missing..." is 404, "...html" a web page; "/slow..." sends half, then waits for the test.
    private void serve(HttpExchange http) throws java.io.IOException
    {
        String path = http.getRequestURI().getPath();
        byte[] body = ("tune " + path).getBytes(UTF_8);
        // The ".html" type carries a charset parameter, which FileDownloader strips before it
        // checks the refused types.
        http.getResponseHeaders().set("Content-Type", path.endsWith("html") ? "text/html; charset=utf-8" : "audio/mpeg");
        boolean slow = path.startsWith("/slow");
        // A slow body declares twice its first write as its length, so the client keeps reading
        // until the second half comes. "/missing" paths still send a body, with status 404.
        http.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, slow ? 2 * body.length : body.length);
        try (OutputStream out = http.getResponseBody())
        {
            out.write(body);
            if (slow)
            {
                out.flush();
                halfSent.countDown();
                // Returns after 10 s even without release, so a test that fails cannot hang the
                // server thread forever.
                release.await(10, SECONDS);
                out.write(body);
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String name)
    {
        // An explicit intent, so AppHost.start can find the class to run from its component.
        return new Intent(X + "AudioCache.action." + name, null, app, AudioCacheService.class);
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() throws Exception
    {
        Intent start = action("START");
        // AppHost keeps a non-IntentService running, so the instance returned by onBind's
        // LocalBinder is the same one that later start commands reach.
        return ((LocalBinder<AudioCacheService>) AppHost.<AudioCacheService>start(start).onBind(start)).getService();
    }

    // The extra of each AudioCache broadcast of the action, in order.
    private List<String> sent(String action, String extra)
    {
        List<String> values = new ArrayList<>();
        for (Intent intent : got)
            if (intent.getAction().equals(X + "AudioCache.broadcast." + action))
                values.add(intent.getStringExtra(X + "extra." + extra));
        return values;
    }

    private AudioCacheMap readFile(String name) throws Exception
    {
        // Parses a saved cache file from the app's private files through AudioCacheMap.read,
        // outside any service.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.DEFAULT_CACHE_SIZE, null);
        try (InputStream in = app.openFileInput(name))
        {
            map.read(in);
        }
        return map;
    }

    private static void await(BooleanSupplier done) throws Exception
    {
        // Polls every 2 ms, idling the main looper each round so broadcasts and posted results get
        // through; fails after 10 s.
        long end = System.currentTimeMillis() + 10000;
        for (AppHost.idle(); !done.getAsBoolean(); AppHost.idle())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }

    @Test
    public void downloadLandsInTheCacheAndTheNotificationStopsAfterTheLast() throws Exception
    {
        String a = url("/a.mp3"), b = url("/b.mp3");
        // Started through DOWNLOAD intents rather than a bound call; each one records a
        // FileDownloader start.
        AudioCacheService service = AppHost.start(action("DOWNLOAD").putExtra(X + "extra.FROM_URI", a));
        AppHost.start(action("DOWNLOAD").putExtra(X + "extra.FROM_URI", b));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Runs only the first recorded download, so the second is still pending while the
        // notification has to stay in the foreground.
        AppHost.start(shadowOf(app).getNextStartedService()); // the first download
        assertFalse(shadowOf(service).isForegroundStopped());
        AppHost.runStartedServices();

        File file = new File(service.getFilePath(a));
        assertEquals(service.getCacheDirectory(), file.getParent());
        // The server's body is "tune " followed by the path, so this checks the bytes of a.mp3
        // itself.
        assertEquals("tune /a.mp3", new String(Files.readAllBytes(file.toPath()), UTF_8));
        assertEquals(Status.DOWNLOADED, service.getCacheItem(a).status);
        assertTrue(service.isInCache(a));
        // DOWNLOADED arrives once per URL, in the order the downloads ran.
        assertEquals(asList(file.getPath(), service.getFilePath(b)), sent("DOWNLOADED", "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedFileIsAlreadyInCacheAndNotFoundOrWebPageIsAnError() throws Exception
    {
        AudioCacheService service = bind();
        String a = url("/a.mp3"), missing = url("/missing.mp3"), page = url("/page.html");
        service.download(a);
        AppHost.runStartedServices();
        // A second request for a cached URL must answer ALREADY_IN_CACHE at once and record no new
        // download.
        service.download(a);
        AppHost.idle();
        assertEquals(asList(service.getFilePath(a)), sent("ALREADY_IN_CACHE", "TO_PATH"));
        assertNull(shadowOf(app).peekNextStartedService());

        service.download(missing);
        service.download(page);
        AppHost.runStartedServices();
        assertEquals(Status.ERROR, service.getCacheItem(missing).status);
        assertEquals(Status.ERROR, service.getCacheItem(page).status);
        // The 404 text comes from FileDownloader's status check; the page gives null because an
        // error for a refused type carries no message.
        assertEquals(asList("HTTP 404 Not Found", null), sent("ERROR", "ERROR_MESSAGE"));
        assertFalse(service.isInCache(missing) || new File(service.getFilePath(page)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDuringADownloadLeavesItCancelled() throws Exception
    {
        AudioCacheService service = bind();
        String slow = url("/slow.mp3");
        service.download(slow);
        // as Android does: both start commands to one downloader, which works on its own thread
        Intent download = shadowOf(app).getNextStartedService();
        IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class, download).create();
        FileDownloader downloader = controller.get();
        downloader.onStartCommand(download, 0, 1);
        // Waits until the first half is sent, so the cancel lands during the transfer and not
        // before it starts.
        assertTrue(halfSent.await(10, SECONDS));
        service.cancelDownload(slow);
        // Its onStartCommand adds the URI to the cancel set at once; release then lets the blocked
        // read return, and the loop stops at the next check.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        release.countDown();
        // IntentService stops itself with each startId it has handled, so id 2 means the CANCEL
        // intent has been processed too.
        await(() -> shadowOf(downloader).getStopSelfId() == 2);

        assertEquals(Status.CANCELLED, service.getCacheItem(slow).status);
        assertFalse(service.isInCache(slow) || new File(service.getFilePath(slow)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
        controller.destroy();
    }

    @Test
    public void deleteRemovesTheFileAndReadiesTheItem() throws Exception
    {
        AudioCacheService service = bind();
        String a = url("/a.mp3");
        service.download(a);
        AppHost.runStartedServices();
        File file = new File(service.getFilePath(a));
        // The DELETE completes asynchronously, so the test polls for the item to leave the cache
        // before checking the file.
        AppHost.start(action("DELETE").putExtra(X + "extra.FROM_URI", a));
        await(() -> !service.isInCache(a));
        assertFalse(file.exists());
        assertEquals(Status.READY, service.getCacheItem(a).status);
        assertEquals(asList(file.getPath()), sent("DELETED", "TO_PATH"));
    }

    @Test
    public void savedCacheLoadsBackAlsoInANewService() throws Exception
    {
        AudioCacheService service = bind();
        service.setCurrentFilename("c");
        AppHost.runStartedServices();
        // Status DOWNLOADED with size 7 is the state that must survive the save.
        service.setItemSizeAndStatus("u", 7, Status.DOWNLOADED);
        AppHost.start(action("SAVE_CACHE"));
        AppHost.runStartedServices();
        assertEquals(asList("c"), sent("SAVED", "FILENAME"));

        // Changed only in memory after saving; loading must bring back the saved 7.
        service.setItemSize("u", 9);
        AppHost.start(action("LOAD_CACHE"));
        AppHost.runStartedServices();
        assertEquals(7, service.getCacheItem("u").size);
        assertEquals(asList("c"), sent("LOADED", "FILENAME"));

        // the process ends, a new one starts
        AppHost.stopAll();
        AppHost.runStartedServices();
        clearCacheMaps();
        AudioCacheService later = bind();
        // Set before the file is loaded, and still cached after the load, alongside the saved
        // item.
        later.setItemStatus("v", Status.READY);
        later.setCurrentFilename("c");
        AppHost.runStartedServices();
        assertTrue(later.isCached("v"));
        assertEquals(7, later.getCacheItem("u").size);
        assertEquals(Status.DOWNLOADED, later.getCacheItem("u").status);
        // Both the earlier LOAD_CACHE and the new service's load broadcast the filename.
        assertEquals(asList("c", "c"), sent("LOADED", "FILENAME"));
    }

    @Test
    public void onlyIfChangedSavesAfterAChangeAndAMissingFileIsAnError() throws Exception
    {
        AudioCacheService service = bind();
        service.setCurrentFilename("c");
        AppHost.runStartedServices();
        // The file c does not exist yet, so loading it gives exactly one ERROR broadcast.
        assertEquals(asList(""), sent("ERROR", "FILE"));
        Intent ifChanged = action("SAVE_CACHE").putExtra(X + "extra.ONLY_IF_CHANGED", true);
        AppHost.start(ifChanged);
        // With nothing changed, an ONLY_IF_CHANGED save records no service start.
        assertNull(shadowOf(app).peekNextStartedService());

        service.setItemStatus("u", Status.READY);
        // One change gives one save; the save after it finds nothing changed again.
        AppHost.start(ifChanged);
        AppHost.runStartedServices();
        assertEquals(asList("c"), sent("SAVED", "FILENAME"));
        AppHost.start(ifChanged);
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void switchingFileSavesTheOldOneAndMergeDeletesItOnce() throws Exception
    {
        AudioCacheService service = bind();
        service.setCurrentFilename("a");
        AppHost.runStartedServices();
        service.setItemStatus("ua", Status.READY);
        service.setCurrentFilename("b");
        AppHost.runStartedServices();
        // Switching the filename saved the old map under a, and the new current map does not hold
        // its items.
        assertTrue(readFile("a").contains("ua"));
        assertFalse(service.isCached("ua"));

        service.setItemStatus("ub", Status.READY);
        service.mergeAndDeleteCache("a");
        AppHost.runStartedServices();
        // Merging keeps the current item and adds those from file a, which is then deleted in the
        // background.
        assertTrue(service.isCached("ua") && service.isCached("ub"));
        assertEquals(asList("a"), sent("LOADED", "FILENAME"));
        await(() -> !app.getFileStreamPath("a").exists());
        // With file a gone, a second merge records no service start.
        service.mergeAndDeleteCache("a");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForAFileNoLongerCurrentIsMarkedInThatFile() throws Exception
    {
        AudioCacheService service = bind();
        service.setCurrentFilename("a");
        AppHost.runStartedServices();
        String a = url("/a.mp3");
        service.download(a);
        // The switch happens before the download has run, so its result has to land in the saved
        // file a rather than in the current map.
        service.setCurrentFilename("b");
        AppHost.runStartedServices();

        AudioCacheMap saved = readFile("a");
        assertTrue(saved.isDownloaded(a));
        assertTrue(new File(saved.getFilePath(a)).exists());
        assertFalse(service.isCached(a));
        // The path broadcast is the one the saved map gives for the URL.
        assertEquals(asList(saved.getFilePath(a)), sent("DOWNLOADED", "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theEldestItemPastTheSizeIsDroppedWithItsFile() throws Exception
    {
        AudioCacheService service = bind();
        String a = url("/a.mp3");
        service.download(a);
        AppHost.runStartedServices();
        File file = new File(service.getFilePath(a));
        // Together with a, this fills the cache to exactly DEFAULT_CACHE_SIZE items, so nothing is
        // dropped yet.
        for (int i = 1; i < AudioCacheService.DEFAULT_CACHE_SIZE; i++)
            service.setItemStatus("u" + i, Status.READY);
        assertTrue(service.isCached(a) && file.exists());

        service.setItemStatus("one more", Status.READY);
        // Idling delivers the DELETED broadcast that the eviction of the eldest item, a, sends.
        AppHost.idle();
        assertFalse(service.isCached(a) || file.exists());
        assertEquals(asList(file.getPath()), sent("DELETED", "TO_PATH"));
    }
}
