/*
 * Exercises the track info dialog that each screen shows from a row's context menu: a
 * ProgressDialog while the lookup runs, then an AlertDialog with title, artist, album, year,
 * stream status and description. Local HttpServer instances answer from the routes table and count
 * requests in hits, and ShadowMediaMetadataRetriever supplies tags keyed by data source. giveList
 * feeds Audio414896 a playlist through its manager's broadcast. Each screen test opens a screen,
 * selects a row, pumps the AndroidSystem so the lookup ends, and reads the dialog fields. The last
 * three tests call HtmlMetadataTask, ItemInfoLoader and TemplateHandler directly, and tearDown
 * resets the static state these tests set.
 */
package com.elvezo.kpopmusiccollection;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.ForType;

/** The track info dialog from the context menu, its lookups, and rotation. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
    /**
     * Robolectric's ShadowActivity keeps showDialog's dialogs in a map of its own: onPrepareDialog
     * runs only the first time, removeDialog leaves the dialog up and a rotation restores none.
     * This shadow hands those calls back to Activity's own managed dialogs, as on a device.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // Direct reflector calls run Activity's own method body. Calling showDialog on
            // realActivity directly would be routed back into this shadow and recurse.
            return reflector(Direct.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Direct.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Direct.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            boolean showDialog(int id, Bundle args);

            @org.robolectric.util.reflector.Direct
            void dismissDialog(int id);

            @org.robolectric.util.reflector.Direct
            void removeDialog(int id);
        }
    }

    /**
     * Expected shoutcast_text for the status line served at /7.html below; that line's 3, 7, 32
     * and 128 appear here as listeners, peak, maximum and bitrate.
     */
    private static final String STATUS = "Stream is online\nListeners: 3 of 32\nPeak listeners: 7\n"
            + "Maximum listeners: 32\nBitrate: 128 kbps";
    /**
     * Every server that serve starts, so tearDown can stop them all, including the one bound to
     * port 18414.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    /** path -> {code, content type, body}; hits counts the requests per path. */
    private final Map<String, String[]> routes = new ConcurrentHashMap<>();
    /**
     * Concurrent maps because the HttpServer handler runs on the server's own thread while the
     * test thread writes routes and reads hits.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private AndroidSystem system;
    /**
     * Set by open, so infoDialogSurvivesRotation can recreate whichever screen was opened last.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() {
        system = new AndroidSystem()
                .bindable(AudioService.class, "com.elvezo.kpopmusiccollection.audio.action.START",
                        "com.elvezo.kpopmusiccollection.audio.action.PLAY")
                .bindable(AudioCacheService.class, null);
        // An asset's data source is the app package at the asset's offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown() {
        // Stops each server with no delay, freeing port 18414 for the next test that binds it.
        servers.forEach(s -> s.stop(0));
        // Both are static: the data-source transform and the current playlist set by giveList
        // would otherwise carry into the next test.
        DataSource.reset();
        Audio414896_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Binds a loopback server on port (0 picks any free port) and returns its base address. Its
     * single context answers every path from routes, falling back to a 404 text/plain "none".
     */
    private String serve(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Counted before the route lookup, so requests to unrouted paths are counted too.
            hits.merge(path, 1, Integer::sum);
            String[] r = routes.getOrDefault(path, new String[] {"404", "text/plain", "none"});
            byte[] body = r[2].getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", r[1]);
            // The status code is kept as text and parsed here; the length sent is the UTF-8 byte
            // count, which matches what is written next.
            ex.sendResponseHeaders(Integer.parseInt(r[0]), body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        servers.add(server);
        // Reads the bound port back, which for port 0 is the port the system chose.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void route(String path, String code, String type, String body) {
        // Replaces any earlier route for the path, so a test can change a response between
        // lookups, as liveStreamStatusAndFailures does with /7.html.
        routes.put(path, new String[] {code, type, body});
    }

    private <T extends Activity> T open(Class<T> cls) {
        controller = Robolectric.buildActivity(cls).setup();
        // Lets the work queued during startup run before the test inspects the screen.
        system.pump();
        return cls.cast(controller.get());
    }

    /** Gives Audio414896 a list through its manager's PLAYLIST_LOADED broadcast. */
    private void giveList(String[] files, String[] titles, String[] types) {
        // Index i of each array describes the same track; every description is empty.
        String[] descriptions = new String[files.length];
        Arrays.fill(descriptions, "");
        Audio414896_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("test", "Test")
                .addTracks(files, titles, descriptions, types).build());
        // The playlist is set before the broadcast, so the screen reads this list when the pump
        // delivers the broadcast.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent("com.elvezo.kpopmusiccollection.Audio414896.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        system.pump();
    }

    private void tag(String asset, int key, String value) throws Exception {
        try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/" + asset)) {
            // Registers the tag under the same asset@offset key that the transform in setUp
            // produces for that asset's descriptor, so the retriever finds it.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + fd.getStartOffset()), key, value);
        }
    }

    /** "Track info" from a row's context menu; returns the progress dialog it shows. */
    private static Dialog select(Activity activity, int track) {
        // The item id carries the row index, and group 6 is the group that onContextItemSelected
        // handles as track info here.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Nothing has been pumped, so the lookup has not run and the latest dialog must be the
        // showing progress dialog.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /** "Track info" on a row, and its lookup run; returns the latest dialog. */
    private Dialog trackInfo(Activity activity, int track) {
        Dialog progress = select(activity, track);
        // Pumping runs the lookup, which must close the progress dialog; the latest dialog is then
        // the info AlertDialog or, when none followed, that same progress dialog.
        system.pump();
        assertFalse(progress.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a dialog field, or null when its section is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A GONE or INVISIBLE field both read as null, so assertInfo can expect a hidden section
        // by passing null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void assertInfo(Dialog dialog, String title, String artist, String album, String year,
            String status, String description) {
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals(artist, text(dialog, R.id.artist_text));
        assertEquals(album, text(dialog, R.id.album_text));
        assertEquals(year, text(dialog, R.id.year_text));
        assertEquals(status, text(dialog, R.id.shoutcast_text));
        assertEquals(description, text(dialog, R.id.description_text));
    }

    @Test
    public void assetTrackInfoShowsTagsAndArrays() throws Exception {
        tag("tone_a.ogg", METADATA_KEY_ARTIST, "Artist A");
        // The date tag is a full timestamp; the year field shows only 2021 from it.
        tag("tone_a.ogg", METADATA_KEY_DATE, "20210504T000000.000Z");
        Audio414896 a = open(Audio414896.class);
        // Album is untagged and so hidden; the title and description come from the screen's own
        // arrays.
        assertInfo(trackInfo(a, 0), "Tone in A", "Artist A", null, "2021", null, "One second of a 440 Hz tone");
        // Audio414899 shows the title and description; its showTrackInfo blanks the tags.
        tag("tone_g.ogg", METADATA_KEY_ARTIST, "Artist G");
        Dialog b = trackInfo(open(Audio414899.class), 0);
        assertEquals("Tone in G", text(b, R.id.title_text));
        assertNull(text(b, R.id.artist_text));
        assertEquals("One second of a 392 Hz tone", text(b, R.id.description_text));
    }

    @Test
    public void urlTrackInfoFromServer() throws Exception {
        // Any free port works here, because Audio414896 takes the address from the list that
        // giveList gives it.
        String base = serve(0);
        route("/song.ogg", "200", "audio/ogg", "OggS");
        // Tags are keyed by the full URL, the same string the track's source uses.
        ShadowMediaMetadataRetriever.addMetadata(base + "/song.ogg", METADATA_KEY_ARTIST, "Remote Artist");
        ShadowMediaMetadataRetriever.addMetadata(base + "/song.ogg", METADATA_KEY_ALBUM, "Remote Album");
        Audio414896 a = open(Audio414896.class);
        giveList(new String[] {base + "/song.ogg"}, new String[] {"Remote Song"}, new String[] {"file"});
        // Year is untagged and the description given is empty, so both sections are hidden.
        assertInfo(trackInfo(a, 0), "Remote Song", "Remote Artist", "Remote Album", null, null, null);

        // Audio414899's remote playlist expands into these entries; a page in place of audio
        // gives its title as the track's status text.
        serve(18414);
        // One titled entry and one bare file; the bare entry is titled by its file name, as the
        // gone.ogg check shows.
        route("/playlist.m3u", "200", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:1,Remote One\nremote_one.ogg\ngone.ogg\n");
        route("/remote_one.ogg", "200", "audio/ogg", "OggS");
        route("/gone.ogg", "404", "text/html", "<html><head><title>Track gone</title></head><body>x</body></html>");
        Audio414899 b = open(Audio414899.class);
        // The expanded entries appear at rows 2 and 3.
        assertEquals("Remote One", text(trackInfo(b, 2), R.id.title_text));
        Dialog gone = trackInfo(b, 3);
        assertEquals("gone.ogg", text(gone, R.id.title_text));
        // The title of the 404 HTML page becomes the description field.
        assertEquals("Track gone", text(gone, R.id.description_text));
    }

    @Test
    public void liveStreamStatusAndFailures() throws Exception {
        String base = serve(0);
        // Six numeric fields, then the song; the comma inside Song, Name stays part of the song.
        route("/7.html", "200", "text/html", "<html><body>3,1,7,32,5,128,Song, Name</body></html>");
        Audio414896 a = open(Audio414896.class);
        giveList(new String[] {base + "/live", base + "/live"}, new String[] {"Radio", "Radio"},
                new String[] {"stream", "stream"});
        // The current song follows the title after a blank line, and the status fields fill
        // shoutcast_text.
        assertInfo(trackInfo(a, 0), "Radio\n\nSong, Name", null, null, null, STATUS, null);
        // Audio414896: a page that is no status line leaves only the track's own text.
        route("/7.html", "200", "text/html", "<html><body>3,1,7</body></html>");
        // Three fields are too few for a status line, so the title stays bare and the status
        // section is hidden.
        assertInfo(trackInfo(a, 1), "Radio", null, null, null, null, null);

        serve(18414);
        route("/7.html", "200", "text/html", "<html><body>3,1,7,32,5,128,Song, Name</body></html>");
        Audio414899 b = open(Audio414899.class);
        Dialog info = trackInfo(b, 3);
        assertEquals("Live stream\n\nSong, Name", text(info, R.id.title_text));
        assertEquals(STATUS, text(info, R.id.shoutcast_text));
        ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Audio414899: a failing page gives the toast, and that address is not fetched again.
        route("/7.html", "500", "text/plain", "down");
        // Request count so far; the failing lookup must fetch once and the following lookup not at
        // all.
        int fetched = hits.get("/7.html");
        // On failure no info dialog follows, so trackInfo returns the dismissed progress dialog.
        assertTrue(trackInfo(b, 3) instanceof ProgressDialog);
        assertEquals("Unable to retrieve the track info", ShadowToast.getTextOfLatestToast());
        assertEquals(fetched + 1, (int) hits.get("/7.html"));
        // The repeat falls back to the track's own title and description without fetching the
        // page.
        assertInfo(trackInfo(b, 3), "Live stream", null, null, null, null, "The content server's looping live stream");
        assertEquals(fetched + 1, (int) hits.get("/7.html"));
    }

    @Test
    public void cancellingProgressCancelsLookup() {
        for (Class<? extends Activity> cls : List.of(Audio414896.class, Audio414899.class)) {
            // Cancelled before any pump, so the lookup must stop and no info AlertDialog is ever
            // shown on either screen.
            Dialog progress = select(open(cls), 0);
            progress.cancel();
            system.pump();
            assertFalse(progress.isShowing());
            assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof AlertDialog));
        }
    }

    @Test
    public void infoDialogSurvivesRotation() throws Exception {
        // Expected title and description of row 1 on each screen.
        String[][] shown = {{"Tone in C", "One second of a 523 Hz tone"}, {"Tone in B", "One second of a 494 Hz tone"}};
        List<Class<? extends Activity>> screens = List.of(Audio414896.class, Audio414899.class);
        for (int i = 0; i < 2; i++) {
            // A screen small enough that the dialog scrolls. Turned while the lookup runs, each
            // screen looks the track up again on the new screen (Audio414899 before its list is back).
            RuntimeEnvironment.setQualifiers("w240dp-h200dp");
            // The progress dialog is up and its lookup is still pending, because nothing was
            // pumped before the size change.
            select(open(screens.get(i)), 1);
            RuntimeEnvironment.setQualifiers("w200dp-h240dp");
            // recreate rebuilds the activity under the new qualifiers; the pump then runs the
            // lookup again on the new instance.
            controller.recreate();
            system.pump();
            Dialog before = ShadowDialog.getLatestDialog();
            // Status is read from the dialog and reused below, so the check holds whether or not
            // row 1 has a status.
            String status = text(before, R.id.shoutcast_text);
            assertInfo(before, shown[i][0], null, null, null, status, shown[i][1]);
            ((ScrollView) before.findViewById(R.id.scrollview)).scrollTo(0, 5);
            // Turned back with the info dialog open: it comes back with its fields and scroll.
            RuntimeEnvironment.setQualifiers("w240dp-h200dp");
            controller.recreate();
            system.pump();
            Dialog after = ShadowDialog.getLatestDialog();
            // A new instance, restored through Activity's managed dialogs (which ManagedDialogs
            // keeps in use), not the old dialog left on screen.
            assertTrue(after != before);
            assertInfo(after, shown[i][0], null, null, null, status, shown[i][1]);
            // The scroll offset of 5, possible only because the small screen makes the content
            // overflow, is restored with the dialog.
            assertEquals(5, ((ScrollView) after.findViewById(R.id.scrollview)).getScrollY());
        }
    }

    @Test
    public void statusLineRules() {
        // Everything after the sixth comma, commas included, is the description, and the sixth
        // field is the bitrate.
        ResolvedTrack track = HtmlMetadataTask.parseStatusLine("3,1,7,32,5,128,A, B, C");
        assertEquals("A, B, C", track.getDescription());
        assertEquals(128, track.bitrate);
        // Without a seventh field, or with a non-numeric first field, no track is returned.
        assertNull(HtmlMetadataTask.parseStatusLine("3,1,7,32,5,128"));
        assertNull(HtmlMetadataTask.parseStatusLine("x,1,7,32,5,128,Song"));
    }

    @Test
    public void playlistEntryRules() throws Exception {
        // Relative entries resolve against the playlist's directory, an EXTINF length of -1 gives
        // STREAM, an entry with no EXTINF is titled by its file name, and the blank line is
        // skipped.
        ResolvedPlaylist m3u = ItemInfoLoader.parse("http://127.0.0.1:1/dir/list.m3u", "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:12,Song One\none.ogg\n#EXTINF:-1,Radio\nhttp://127.0.0.1:2/live\n\nsub/two.mp3\n");
        assertEntries(m3u, "http://127.0.0.1:1/dir/one.ogg|Song One|FILE", "http://127.0.0.1:2/live|Radio|STREAM",
                "http://127.0.0.1:1/dir/sub/two.mp3|two.mp3|FILE");
        // No content type is given: entries are ordered by index, not by line; Length1=-1 makes
        // entry 1 a STREAM, and entry 2, with no Title or Length, is a FILE named b.ogg.
        ResolvedPlaylist pls = ItemInfoLoader.parse("http://127.0.0.1:1/list.pls", null,
                "[playlist]\nFile2=http://127.0.0.1:3/b.ogg\nFile1=a.ogg\nTitle1=A\nLength1=-1\nNumberOfEntries=2\n");
        assertEntries(pls, "http://127.0.0.1:1/a.ogg|A|STREAM", "http://127.0.0.1:3/b.ogg|b.ogg|FILE");
        String base = serve(0);
        route("/page", "200", "text/html", "<html></html>");
        // Served as text/plain with no #EXTM3U header, yet still read as one entry.
        route("/list.m3u", "200", "text/plain", "one.ogg\n");
        assertEntries(ItemInfoLoader.resolvePlaylist(base + "/list.m3u"), base + "/one.ogg|one.ogg|FILE");
        // A 404, an HTML page and a stopped server each give null.
        assertNull(ItemInfoLoader.resolvePlaylist(base + "/missing.m3u"));
        assertNull(ItemInfoLoader.resolvePlaylist(base + "/page"));
        // Stopping the server makes the same address fail, which also yields null.
        servers.get(0).stop(0);
        assertNull(ItemInfoLoader.resolvePlaylist(base + "/list.m3u"));
    }

    private static void assertEntries(ResolvedPlaylist playlist, String... entries) {
        List<String> found = new ArrayList<>();
        for (AudioItem item : playlist.content) {
            // Each entry is flattened to uri|title|source, so a single comparison checks order and
            // all three fields.
            found.add(item.uri + "|" + item.title + "|" + item.source);
        }
        assertEquals(List.of(entries), found);
    }

    @Test
    public void templateTextFromPageBody() {
        TemplateHandler template = new TemplateHandler(RuntimeEnvironment.getApplication());
        // Tags are dropped, the entity is decoded, and the newline with the space after it becomes
        // a single space.
        assertEquals("Service & more", template.getTemplateText("<html><body><h1>Service &amp;</h1>\n more</body></html>"));
    }
}
