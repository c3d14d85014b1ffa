/*
 * Drives the two playlist screens and their manager services under Robolectric, recording every
 * manager broadcast as "ACTION STATUS" text in heard. setUp builds an AndroidSystem with the audio
 * services and registers the recorder on a fresh LocalBroadcastManager. start opens a screen and
 * pumps the system, and titles reads the rows the screen shows. The screen tests check the order
 * of broadcasts across a first start, a restart from the saved file and a refresh. The service
 * tests call onStartCommand directly and use run to drain the manager's worker looper and then the
 * main looper. A local HttpServer supplies the remote m3u playlist where expansion needs one.
 */
package com.elvezo.kpopmusiccollection;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Audio414899 and its manager: load, expand, save, refresh, max age, damage, cancel. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action prefixes of each manager; the extras share the single EXTRA_PREFIX whichever manager
     * reads them.
     */
    private static final String AUDIO414899_MANAGER = "com.elvezo.kpopmusiccollection.Audio414899.PlaylistManager.";
    private static final String AUDIO414896_MANAGER = "com.elvezo.kpopmusiccollection.Audio414896.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.elvezo.kpopmusiccollection.PlaylistManager.extra.";
    private static final String FILE = "Audio414899_playlist.json";
    private static final long DAY = DateUtils.DAY_IN_MILLIS;
    private Context app;
    /**
     * Broadcast log in delivery order; start and the refresh step clear it, so each assertion sees
     * only the broadcasts of one step.
     */
    private final List<String> heard = new ArrayList<>();
    private AndroidSystem system;
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        system = new AndroidSystem()
                .bindable(AudioService.class, "com.elvezo.kpopmusiccollection.audio.action.START",
                        "com.elvezo.kpopmusiccollection.audio.action.PLAY")
                .bindable(AudioCacheService.class, null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(AUDIO414899_MANAGER + "broadcast." + a);
            filter.addAction(AUDIO414896_MANAGER + "broadcast." + a);
        }
        // Registered on a new process's instance, away from screens other test classes left open, and before the
        // screens' receivers: hears each broadcast first, with its status (or the stored one).
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction(), extra = i.getStringExtra(EXTRA_PREFIX + "STATUS");
            // The text before ".broadcast." names the manager's SharedPreferences file:
            // "...Audio414899.PlaylistManager.broadcast.PLAYLIST_LOADED" reads prefs
            // "com.elvezo.kpopmusiccollection.Audio414899.PlaylistManager", and the entry becomes
            // "PLAYLIST_LOADED" plus the STATUS extra, or the stored STATUS when the extra is
            // absent.
            String status = app.getSharedPreferences(action.substring(0, action.indexOf(".broadcast.")), Context.MODE_PRIVATE).getString("STATUS", null);
            heard.add(action.replaceAll(".*\\.", "") + " " + (extra != null ? extra : status));
        }
    };

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (server != null) {
            // Stopped with no delay because the first test binds a fixed port.
            server.stop(0);
        }
    }

    private ActivityController<? extends Activity> start(Class<? extends Activity> cls) {
        heard.clear();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls).setup();
        // Pumped before returning so the assertions see the broadcasts the screen's start leads
        // to.
        system.pump();
        return c;
    }

    private static List<String> titles(Activity a) {
        View screen = a.getWindow().getDecorView();
        // The decor view is measured and laid out at 480 by 1600 because the RecyclerView attaches
        // rows only during layout; getChildCount counts attached rows, so only rows that fit on
        // that screen are listed.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 1600);
        RecyclerView rows = a.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private void writeFile(String text) throws Exception {
        try (FileWriter w = new FileWriter(new File(app.getFilesDir(), FILE))) {
            w.write(text);
        }
    }

    /**
     * After expansion the m3u row is replaced by its entries: "Remote D" from its #EXTINF line,
     * and "two.ogg", which has no #EXTINF and is titled by its file name.
     */
    private static final List<String> EXPANDED = asList("Tone in G", "Tone in B", "Remote D", "two.ogg", "Live stream");

    @Test
    public void audio414899ExpandsSavesLoadsAndRefreshes() throws Exception {
        // The server must be running before the screen starts, since expansion fetches the
        // playlist during that start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18414), 0);
        server.createContext("/playlist.m3u", ex -> {
            // Only remote_one.ogg has an #EXTINF title; sub/two.ogg comes without one.
            byte[] body = "#EXTM3U\n#EXTINF:1,Remote D\nremote_one.ogg\nsub/two.ogg\n".getBytes("UTF-8");
            ex.getResponseHeaders().add("Content-Type", "audio/x-mpegurl");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        ActivityController<? extends Activity> first = start(Audio414899.class);
        // First start: there is no saved file (NOT_FOUND), so the list is expanded and then saved,
        // and the file must exist afterwards.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED SAVED", "PLAYLIST_SAVED SAVED"), heard);
        assertEquals(EXPANDED, titles(first.get()));
        assertTrue(new File(app.getFilesDir(), FILE).exists());
        // The first screen is shut down and the system pumped so its work ends before the second
        // start reads the file.
        first.pause().stop().destroy();
        system.pump();

        // Started again: the saved file, younger than a day, is loaded and saved back; no expansion.
        ActivityController<? extends Activity> again = start(Audio414899.class);
        assertEquals(asList("PLAYLIST_LOADED FRESH", "PLAYLIST_SAVED SAVED"), heard);
        assertEquals(EXPANDED, titles(again.get()));

        // The item is looked up before the click so its action view can be checked while the
        // refresh runs and after it ends.
        MenuItem refresh = ((Toolbar) again.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        heard.clear();
        shadowOf(again.get()).clickMenuItem(R.id.refresh);
        // The action view is expanded right after the click and collapsed once the pump lets the
        // refresh finish.
        assertTrue(refresh.isActionViewExpanded());
        system.pump();
        assertFalse(refresh.isActionViewExpanded());
        // A refresh does not load: it expands and saves again, giving the same rows.
        assertEquals(asList("PLAYLIST_EXPANDED SAVED", "PLAYLIST_SAVED SAVED"), heard);
        assertEquals(EXPANDED, titles(again.get()));
        again.pause().stop().destroy();
    }

    @Test
    public void damagedFileIsExpandedAgainAndUnreachablePlaylistStays() throws Exception {
        // Truncated JSON makes loading fail with ERROR_LOADING. No server runs here, so the remote
        // playlist cannot be fetched and its row stays as "Remote playlist".
        writeFile("{\"items\": [");
        ActivityController<? extends Activity> c = start(Audio414899.class);
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED SAVED", "PLAYLIST_SAVED SAVED"), heard);
        assertEquals(asList("Tone in G", "Tone in B", "Remote playlist", "Live stream"), titles(c.get()));
        c.pause().stop().destroy();
    }

    @Test
    public void audio414896ShowsItsPlainListAtOnce() {
        // Built without start, so heard is never cleared and titles are read before any pump; the
        // empty log shows no manager broadcast during setup or shutdown.
        ActivityController<Audio414896> c = Robolectric.buildActivity(Audio414896.class).setup();
        assertEquals(asList("Tone in A", "Tone in C", "Tone in E"), titles(c.get()));
        system.pump();
        c.pause().stop().destroy();
        system.pump();
        assertEquals(asList(), heard);
    }

    /** Max age: fresh is loaded, older than a day or saved in the future is stale, and 0 turns the check off. */
    @Test
    public void maxAgeDecidesWhetherTheFileIsUsed() throws Exception {
        Audio414899_PlaylistManager m = system.service(Audio414899_PlaylistManager.class);
        // Saving an empty playlist yields a well-formed file; only its savedTimeMillis is
        // rewritten on each pass.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("id", "name").build()).save(app, FILE);
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(new File(app.getFilesDir(), FILE).toPath()), "UTF-8"));
        long now = System.currentTimeMillis();
        // With a max age of DAY: now minus 12 h is within a day, so FRESH; now minus 48 h is
        // STALE; now plus 12 h lies in the future, so also STALE.
        for (long saved : new long[] {now - DAY / 2, now - 2 * DAY, now + DAY / 2}) {
            writeFile(json.put("savedTimeMillis", saved).toString());
            run(m, new Intent(AUDIO414899_MANAGER + "action.LOAD", null, app, Audio414899_PlaylistManager.class)
                    .putExtra(EXTRA_PREFIX + "FILENAME", FILE).putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DAY));
        }
        // createLoadIntent reads the file last written, saved 12 h ahead, and still gets FRESH, so
        // this load applies no age check.
        run(m, Audio414899_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(asList("PLAYLIST_LOADED FRESH", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED STALE",
                "PLAYLIST_LOADED FRESH"), heard);
    }

    /**
     * CANCEL delivered before the worker handles the queued jobs ends each as CANCELLED_*, with one
     * broadcast; Audio414896's manager hears the names its screen sends.
     */
    @Test
    public void cancelEndsARunAsCancelled() {
        Playlist seed = new Playlist.PlaylistExpander("id", "name").build();
        // Both managers are given the same seed playlist before any job is queued.
        Audio414899_PlaylistManager.setCurrentPlaylist(seed);
        Audio414896_PlaylistManager.setCurrentPlaylist(seed);
        Service b = system.service(Audio414899_PlaylistManager.class);
        // Nothing drains the worker here, so EXPAND (start id 1) and LOAD (start id 2) are still
        // queued when run delivers CANCEL.
        b.onStartCommand(expand(AUDIO414899_MANAGER, Audio414899_PlaylistManager.class), 0, 1);
        b.onStartCommand(Audio414899_PlaylistManager.createLoadIntent(app, FILE), 0, 2);
        run(b, new Intent(AUDIO414899_MANAGER + "action.CANCEL", null, app, Audio414899_PlaylistManager.class));
        Service a = system.service(Audio414896_PlaylistManager.class);
        // Audio414896's manager is sent Audio414899's resource arrays; only the action prefix is
        // its own.
        a.onStartCommand(expand(AUDIO414896_MANAGER, Audio414896_PlaylistManager.class), 0, 1);
        run(a, new Intent(AUDIO414896_MANAGER + "action.CANCEL", null, app, Audio414896_PlaylistManager.class));
        assertEquals(asList("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), heard);
    }

    private Intent expand(String prefix, Class<?> cls) {
        // The prefix selects which manager's EXPAND action is built; the four array resources
        // supply files, titles, descriptions and track types.
        return new Intent(prefix + "action.EXPAND", null, app, cls)
                .putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio414899_track_files)
                .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio414899_track_titles)
                .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio414899_track_descriptions)
                .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio414899_track_types);
    }

    private void run(Service m, Intent intent) {
        m.onStartCommand(intent, 0, 9);
        // The worker looper, read from the service's mServiceLooper field, is idled first so the
        // queued jobs finish; the main looper is idled next so LocalBroadcastManager delivers
        // their broadcasts to receiver.
        shadowOf((android.os.Looper) ReflectionHelpers.getField(m, "mServiceLooper")).idle();
        ShadowLooper.shadowMainLooper().idle();
    }
}
