/*
 * Checks the Playlist rules the managers build on, with no screen involved. expander makes a
 * PlaylistExpander whose titles and descriptions are the URIs themselves and whose track type
 * comes from each URI. rows renders a playlist as "uri SOURCE" lines for comparison. The tests
 * cover expansion of fetched m3u playlists, a save and load through PlaylistLoader, and how
 * advance and moveToPrevious move the current index under each repeat and shuffle mode.
 */
package com.elvezo.kpopmusiccollection;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist rules the playlist managers rest on: expansion by track type, the JSON round trip, advance order. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist.PlaylistExpander expander(String... uris) {
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            types[i] = uris[i].startsWith("http") ? uris[i].replaceAll(".*[/#]", "") : "asset";
        }
        return new Playlist.PlaylistExpander("id", "name").addTracks(uris, uris, uris, types);
    }

    private static List<String> rows(Playlist p) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            rows.add(p.getItem(i).uri + " " + p.getItem(i).source);
        }
        return rows;
    }

    @Test
    public void expansionReplacesOnlyAFetchedPlaylist() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "#EXTM3U\n#EXTINF:1,One\none.ogg\n#EXTINF:-1,Radio\n/live\n".getBytes("UTF-8");
            // Only /dir/list.m3u answers 200; every other path, gone.m3u included, gets 404.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/dir/list.m3u") ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Playlist p = expander("a.ogg", base + "/f.ogg#file", base + "/s#stream", base + "/dir/list.m3u#playlist",
                    base + "/gone.m3u#playlist").build();
            // Only the reachable playlist is replaced. "one.ogg" is resolved against /dir/ and
            // titled "One", and "/live", listed with length -1, comes out as a STREAM. The 404
            // playlist and the file and stream rows stay as given.
            assertEquals(asList("a.ogg ASSET", base + "/f.ogg#file FILE", base + "/s#stream STREAM",
                    base + "/dir/one.ogg FILE", base + "/live STREAM", base + "/gone.m3u#playlist PLAYLIST"), rows(p));
            assertEquals("One", p.getItem(3).title);
        } finally {
            server.stop(0);
        }
        Context c = RuntimeEnvironment.getApplication();
        assertTrue(Playlist.hasResourceTracks(c, R.array.Audio414899_track_types, R.array.Audio414899_track_files));
        assertFalse(Playlist.hasResourceTracks(c, R.array.Audio414896_track_types, R.array.Audio414896_track_files));
    }

    @Test
    public void jsonRoundTripKeepsIdOrderModesIndexAndOwner() throws Exception {
        Playlist.PlaylistExpander e = expander("a.ogg", "http://h/f.ogg#file", "http://h/s#stream", "d.ogg");
        // cacheKey is expected back as the loaded playlist's id.
        e.cacheKey = "screen/key";
        e.ownerName = "com.elvezo.kpopmusiccollection.Audio414899";
        e.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        e.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist p = e.build();
        p.getItem(1).artist = "Artist";
        // The index and the shuffle are set before saving, so the loaded copy must carry both.
        p.setCurrentIndex(2);
        p.shuffle();
        Context c = RuntimeEnvironment.getApplication();
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
        saver.save(c, "t.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(c, "t.json");
        Playlist q = loader.getPlaylist(c);
        assertEquals(Playlist.PlaylistLoader.LoaderState.LOADED, loader.state);
        assertEquals(saver.savedTimeMillis, loader.savedTimeMillis);
        // The folder comes back as "audio" even though it is never set here.
        assertEquals(asList("screen/key", p.ownerName, "audio", "Artist", "SHUFFLE", "ALL_TRACKS", "2"),
                asList(q.id, q.ownerName, q.folder, q.getItem(1).artist, q.shuffleMode.name(), q.repeatMode.name(), "" + q.getCurrentIndex()));
        assertEquals(rows(p), rows(q));
        // Four automatic advances from index 2 must visit the same indexes in both playlists,
        // which holds only if the shuffle order survived the file.
        for (int i = 0; i < 4; i++) {
            p.advance(Playlist.AdvanceType.AUTOMATIC);
            q.advance(Playlist.AdvanceType.AUTOMATIC);
            assertEquals(p.getCurrentIndex(), q.getCurrentIndex());
        }
    }

    @Test
    public void advanceFollowsShuffleAndRepeat() {
        Playlist p = expander("a", "b", "c", "d").build();
        // With the default repeat mode, a manual advance and two automatic ones from row 0 reach
        // row 3, the last row.
        assertTrue(p.advance(Playlist.AdvanceType.MANUAL));
        assertTrue(p.advance(Playlist.AdvanceType.AUTOMATIC));
        assertTrue(p.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(3, p.getCurrentIndex());
        // An automatic advance at the end returns false and keeps the index, while a manual one
        // wraps to 0.
        assertFalse(p.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(3, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // ALL_TRACKS wraps in both directions: previous from 0 goes to 3, and automatic from 3
        // goes to 0.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.moveToPrevious());
        assertEquals(3, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        // ONE_TRACK holds the index only on automatic advance; a manual advance still moves on.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(1, p.getCurrentIndex());

        // Shuffled, repeat OFF: from the current track each row once, then the end; rows keep their order.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.shuffle();
        // The set is seeded with 1, the current index, so the loop proves each of the other three
        // rows comes once before advance returns false.
        HashSet<Integer> seen = new HashSet<>(asList(1));
        while (p.advance(Playlist.AdvanceType.AUTOMATIC)) {
            assertTrue(seen.add(p.getCurrentIndex()));
        }
        assertEquals(4, seen.size());
        assertEquals(asList("a ASSET", "b ASSET", "c ASSET", "d ASSET"), rows(p));
    }
}
