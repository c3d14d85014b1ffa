/*
 * Drives AudioCacheService against a local HttpServer whose paths return audio, an HTML page, a
 * 500 error and a slow body. setUp resets the process-wide statics, starts the server and listens
 * on LocalBroadcastManager for the cache's broadcasts. It records each action in heard in a
 * shortened form. Tests reach the service with startService intents, as a screen would, or through
 * bind(), and pump the system after each call before asserting. tearDown frees any held slow
 * reply, stops the server and resets the statics again, so no test sees another test's registry or
 * receivers.
 */
package com.elvezo.kpopmusiccollection;

import static com.elvezo.kpopmusiccollection.CacheItem.CacheItemState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** AudioCacheService's intents and bound calls, with its downloader, loader, saver and deleter run by AndroidSystem. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Screens send their actions and extras under the elvezo prefix, while the cache's own intents
     * and broadcasts use the example prefix. Mixing the two up makes a filter or an extra miss
     * without any error.
     */
    private static final String CACHE_PREFIX = "com.example.kpopmusiccollection.", SCREEN_PREFIX = "com.elvezo.kpopmusiccollection.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * At 40000 bytes the body is well over the 1000-byte first part of a slow reply, so a slow
     * download is still running when the test cancels it.
     */
    private final byte[] audio = new byte[40000];
    /**
     * requested opens once any reply has flushed its first bytes. release lets a slow reply send
     * the rest, and tearDown also counts it down so a blocked handler thread can end.
     */
    private final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
    private final List<String> heard = new ArrayList<>();
    /**
     * The handler thread writes this field and the test thread reads it.
     */
    private volatile String accept;
    private HttpServer server;
    private AndroidSystem system;

    @Before
    public void setUp() throws Exception {
        newProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.ogg", ex -> reply(ex, 200, "audio/ogg", audio, false));
        server.createContext("/two.ogg", ex -> reply(ex, 200, "audio/ogg", audio, false));
        server.createContext("/page.ogg", ex -> reply(ex, 200, "text/html; charset=utf-8", "<html>gone</html>".getBytes(), false));
        server.createContext("/fail.ogg", ex -> reply(ex, 500, "text/plain", "boom".getBytes(), false));
        server.createContext("/slow.ogg", ex -> reply(ex, 200, "audio/ogg", audio, true));
        server.start();
        system = newSystem();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The regex keeps the class name and the action; for example,
                // com.example.kpopmusiccollection.AudioCache.broadcast.DOWNLOADED becomes
                // AudioCache.DOWNLOADED.
                heard.add(intent.getAction().replaceAll(".*\\.(\\w+)\\.broadcast\\.", "$1."));
            }
        }, filter("AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
                "AudioCacheLoader.broadcast.ERROR", "AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
    }

    /** The system's part, as StartApp sets it up. */
    private static AndroidSystem newSystem() {
        return new AndroidSystem().bindable(AudioService.class, SCREEN_PREFIX + "audio.action.START", SCREEN_PREFIX + "audio.action.PLAY")
                .bindable(AudioCacheService.class, null);
    }

    @After
    public void tearDown() {
        // Releasing first frees a slow handler that is still waiting, so stopping the server does
        // not leave it blocked for up to 10 seconds.
        release.countDown();
        server.stop(0);
        newProcess();
    }

    /** Statics a new process starts without: the cache registry and the local broadcast receivers. */
    private static void newProcess() {
        // Both fields are named as strings, so renaming either static breaks this reset without a
        // compile error.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Sends body; a slow reply sends its first part, then waits for the test to release the rest. */
    private void reply(HttpExchange ex, int code, String type, byte[] body, boolean slow) throws IOException {
        // The Accept header of the latest request is kept for the download test.
        accept = ex.getRequestHeaders().getFirst("Accept");
        ex.getResponseHeaders().set("Content-Type", type);
        // The full length is declared even for a slow reply, so the client sees a body that is
        // only partly sent until release.
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            int first = slow ? 1000 : body.length;
            out.write(body, 0, first);
            out.flush();
            // The latch is counted down only after the first part is flushed, so a waiting test
            // knows the download has begun.
            requested.countDown();
            if (slow) {
                release.await(10, TimeUnit.SECONDS);
                out.write(body, first, body.length - first);
            }
        } catch (InterruptedException | IOException ignored) {
            // the client went away (cancelled)
        }
    }

    private static IntentFilter filter(String... actions) {
        // Intents sent with CATEGORY_DEFAULT match this filter, and intents with no category match
        // as well.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions)
            filter.addAction(CACHE_PREFIX + action);
        return filter;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The cache service as a screen gets it: bound, through its ServiceBinder. */
    private AudioCacheService bind() {
        // The one-slot array lets the anonymous connection pass the service out; it stays null if
        // the pump does not connect.
        AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // serviceRef on the ServiceBinder yields the service object itself, so the tests
                // call its methods directly.
                bound[0] = (AudioCacheService) ((ServiceBinder<?>) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        system.pump();
        return bound[0];
    }

    /** The intent a screen sends to download or delete a track. */
    private Intent screenIntent(String action, String uri) {
        return new Intent(SCREEN_PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(SCREEN_PREFIX + "extra.FROM_URI", uri).putExtra(SCREEN_PREFIX + "extra.AUTOPLAY", false);
    }

    private Intent cacheIntent(String action, String filename) {
        return new Intent(CACHE_PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(CACHE_PREFIX + "extra.FILENAME", filename);
    }

    private void assertNotificationGone(AudioCacheService service) {
        // Both checks are needed: the service has left the foreground, and the download
        // notification id is no longer posted.
        assertTrue(shadowOf(service).isForegroundStopped());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadIntentCachesTheFileAndDeleteIntentRemovesIt() {
        String song = url("/song.ogg");
        app.startService(screenIntent("DOWNLOAD", song));
        system.pump();
        AudioCacheService service = bind();
        CacheItem item = service.getCacheItem(song);
        File file = new File(item.path);
        assertEquals(DOWNLOADED, item.state);
        assertTrue(item.pinned && service.isInCache(song));
        // The cached file is named after the URL's last path segment and sits in the cache
        // directory.
        assertEquals(new File(CacheSettings.getCacheDirectory(), "song.ogg"), file);
        assertEquals(audio.length, file.length());
        // The download asked for any audio type in its Accept header.
        assertEquals("audio/*", accept);
        assertTrue(heard.contains("AudioCache.DOWNLOADED"));
        assertNotificationGone(service);

        app.startService(screenIntent("DELETE", song));
        system.pump();
        assertFalse(file.exists());
        // A delete clears the pin and the cache entry but keeps the item, in state READY.
        assertFalse(service.getCacheItem(song).pinned || service.isInCache(song));
        assertEquals(READY, service.getCacheItem(song).state);
        assertTrue(heard.contains("AudioCache.DELETED"));

        // The service is gone before the deleter answers: the file still goes, and so does the news.
        app.startService(screenIntent("DOWNLOAD", song));
        system.pump();
        // The index is kept in a local before onDestroy, so its state can still be read once the
        // service is gone.
        AudioCacheMap index = service.cache;
        heard.clear();
        assertTrue(service.deleteCache(song));
        service.onDestroy();
        system.pump();
        assertFalse(new File(index.getCachePath(song)).exists());
        assertEquals(READY, index.getItemStatus(song));
        // Exactly one DELETED broadcast arrives, even though the service was destroyed before the
        // deleter answered.
        assertEquals(List.of("AudioCache.DELETED"), heard);
    }

    @Test
    public void htmlAnswerAndServerFailureEndAsError() {
        // Both downloads are queued before a single pump, so the service handles two failing items
        // in one run.
        app.startService(screenIntent("DOWNLOAD", url("/page.ogg")));
        app.startService(screenIntent("DOWNLOAD", url("/fail.ogg")));
        system.pump();
        AudioCacheService service = bind();
        // A text/html answer ends as ERROR despite its status of 200, the same as the 500 reply.
        assertEquals(ERROR, service.getCacheItem(url("/page.ogg")).state);
        assertEquals(ERROR, service.getCacheItem(url("/fail.ogg")).state);
        assertFalse(new File(service.getCacheItem(url("/page.ogg")).path).exists());
        assertNotificationGone(service);
    }

    @Test
    public void cancelDuringDownloadEndsAsCancelled() throws Exception {
        String slow = url("/slow.ogg");
        AudioCacheService service = bind();
        // The intent is given to the bound service directly, and the intent it then sends to
        // FileDownloader is taken from the shadow application below.
        service.onStartCommand(screenIntent("DOWNLOAD", slow), 0, 1);
        // The downloader's worker blocks on the server, so its intents are handed over here, not pumped.
        FileDownloader downloader = system.service(FileDownloader.class);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // The test waits until the slow reply has flushed its first 1000 bytes, so the cancel
        // reaches a download that is in progress.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        service.cancelDownload(slow);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(CACHE_PREFIX + "FileDownloader.action.CANCEL", cancel.getAction());
        downloader.onStartCommand(cancel, 0, 2);
        // The release comes after the cancel has been delivered, so the server thread finishes a
        // reply that the client has already dropped.
        release.countDown();
        system.pump();
        CacheItem item = service.getCacheItem(slow);
        assertEquals(CANCELLED, item.state);
        // Neither the final file nor its .part file is left behind.
        assertFalse(item.pinned || new File(item.path).exists() || new File(item.path + ".part").exists());
        assertNotificationGone(service);
    }

    @Test
    public void indexSavedUnderAudioCacheDatLoadsBackInANewService() throws Exception {
        String song = url("/song.ogg"), two = url("/two.ogg"), other = url("/other.ogg");
        AudioCacheService service = bind();
        // setCurrentFile names the index file, and the download end writes to it without an
        // explicit save.
        service.setCurrentFile("audio_cache.dat");
        app.startService(screenIntent("DOWNLOAD", song));
        system.pump();
        // Asked for again, a cached track starts nothing: the next download still ends the notification and saves the index.
        assertTrue(service.queueDownload(song));
        app.startService(screenIntent("DOWNLOAD", two));
        system.pump();
        assertNotificationGone(service);
        // Loaded straight from the file, the index already holds both tracks.
        AudioCacheMap index = AudioCacheMap.load(app, "audio_cache.dat");
        assertTrue(index.isInCache(song) && index.isInCache(two));
        service.setItemStatus(other, QUEUED);
        service.setItemValue(other, 7);
        // SAVE_CACHE with a null filename writes to the current file, including the QUEUED item
        // and the value set just before.
        app.startService(cacheIntent("SAVE_CACHE", null));
        system.pump();
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        CacheItem saved = service.getCacheItem(song);

        // A new process: the old service gone, a fresh registry and service, which loads the index from the file.
        service.onDestroy();
        // Only the registry is reset, not the LocalBroadcastManager, so heard keeps receiving.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        system = newSystem();
        AudioCacheService fresh = bind();
        assertNotSame(service, fresh);
        // Giving the fresh service the same file and then pumping loads the index back in.
        fresh.setCurrentFile("audio_cache.dat");
        system.pump();
        CacheItem loaded = fresh.getCacheItem(song);
        // The item is a different object from the one saved, yet its state, pin and path all
        // survive the file.
        assertNotSame(saved, loaded);
        assertEquals(saved.state, loaded.state);
        assertTrue(loaded.pinned && new File(fresh.getCachePath(song)).exists());
        assertEquals(saved.path, loaded.path);
        assertEquals(QUEUED, fresh.getCacheItem(other).state);
        assertEquals(7, fresh.getCacheItem(other).value);
    }

    @Test
    public void mergeCacheFoldsAnotherIndexInAndFlagsItDone() throws Exception {
        String a = url("/a.ogg"), b = url("/b.ogg");
        // Audio414896 merges an index saved under its name. In it a is ERROR while the service
        // holds a as DOWNLOADED and pinned, and b exists only in the file.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setItemStatus(a, ERROR);
        old.setItemStatus(b, DOWNLOADED);
        old.setItemFlag(b, true);
        old.setItemValue(b, 3);
        old.save(app, "Audio414896_cache.dat");
        AudioCacheService service = bind();
        service.setCurrentFile("audio_cache.dat");
        system.pump();
        service.setItemStatus(a, DOWNLOADED);
        service.setItemFlag(a, true);
        service.mergeCache("Audio414896_cache.dat");
        system.pump();
        // The service keeps its DOWNLOADED for a over the file's ERROR, and b arrives with its
        // flag and its value of 3.
        assertEquals(DOWNLOADED, service.getCacheItem(a).state);
        assertTrue(service.getCacheItem(a).pinned);
        assertEquals(DOWNLOADED, service.getCacheItem(b).state);
        assertTrue(service.getCacheItem(b).pinned);
        assertEquals(3, service.getCacheItem(b).value);
        // After the merge the file is deleted and a notfound_ preference records its name, so the
        // second mergeCache below starts no service.
        assertFalse(app.getFileStreamPath("Audio414896_cache.dat").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_Audio414896_cache.dat", false));
        service.mergeCache("Audio414896_cache.dat");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void damagedIndexIsAnErrorAndMissingOneIsNotFound() throws Exception {
        // These bytes cannot be parsed as an index.
        try (FileOutputStream out = app.openFileOutput("audio_cache.dat", Context.MODE_PRIVATE)) {
            out.write("not an index".getBytes());
        }
        AudioCacheService service = bind();
        // What the service holds before it has a file is kept in the file it is given.
        service.setItemValue(url("/two.ogg"), 4);
        service.setCurrentFile("audio_cache.dat");
        system.pump();
        // The loader's ERROR is heard before the cache's own ERROR.
        assertEquals(List.of("AudioCacheLoader.ERROR", "AudioCache.ERROR"), heard);
        assertEquals(4, service.getCacheItem(url("/two.ogg")).value);
        heard.clear();
        // LOAD_CACHE for a name with no file broadcasts FILE_NOT_FOUND and adds no items.
        app.startService(cacheIntent("LOAD_CACHE", "missing.dat"));
        system.pump();
        assertTrue(heard.contains("AudioCacheLoader.FILE_NOT_FOUND"));
        assertFalse(service.hasItem(url("/song.ogg")));
    }

    @Test
    public void screenStartBindsTheServiceAndItsTaskMatchesItemsToFiles() throws Exception {
        // Only tone_e.ogg exists on disk, while tone_a and tone_c are indexed with paths to files
        // that are absent.
        File dir = CacheSettings.getCacheDirectory(), kept = new File(dir, "tone_e.ogg");
        dir.mkdirs();
        assertTrue(kept.createNewFile());
        AudioCacheMap index = new AudioCacheMap(null);
        index.setCachePath("tone_a.ogg", new File(dir, "tone_a.ogg").getPath());
        index.setItemStatus("tone_a.ogg", DOWNLOADED);
        index.setCachePath("tone_c.ogg", new File(dir, "tone_c.ogg").getPath());
        index.setItemFlag("tone_c.ogg", true);
        index.setCachePath("tone_e.ogg", kept.getPath());
        index.setItemStatus("tone_e.ogg", DOWNLOADED);
        // putCache registers the index under audio_cache.dat before the screen starts, and the
        // service the screen reaches then holds these items.
        AudioCacheService.putCache("audio_cache.dat", index);
        Robolectric.buildActivity(Audio414896.class).setup();
        system.pump();
        AudioCacheService service = system.service(AudioCacheService.class);
        // A DOWNLOADED item whose file is missing drops to NONE, and a pinned item whose file is
        // missing loses its pin. An item whose file exists ends up pinned.
        assertEquals(NONE, service.getCacheItem("tone_a.ogg").state);
        assertFalse(service.getCacheItem("tone_c.ogg").pinned);
        assertTrue(service.getCacheItem("tone_e.ogg").pinned);
        // The screen's own index file does not exist, so its name is recorded as not found.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_Audio414896_cache.dat", false));
    }
}
