/*
 * Holds a screen's tracks in display order with a current index, and moves that index forward or
 * back through either the display order or a random play order kept alongside it. PlaylistExpander
 * gathers rows from string-array resources or plain arrays, replacing each playlist-type row with
 * the tracks it resolves to when there are any, and build copies its fields into a new Playlist.
 * PlaylistLoader writes a Playlist, with its modes, current index and any shuffled order, to a
 * JSON file in the app's storage and rebuilds one from such a file. Its state field tracks
 * progress, and a CANCELLED value in it is never overwritten.
 */
package com.elvezo.kpopmusiccollection;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/** A screen's list of tracks in display order, with its current track, play order and modes. */
public class Playlist {

    /**
     * AUTOMATIC is the advance when a track ends and honours the repeat mode; MANUAL always moves
     * and wraps from the last track to the first.
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }
    public enum ExpandType { AUTOMATIC, MANUAL }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** The assets folder that a built playlist's asset tracks live in. */
    public static final String ASSET_FOLDER = "audio";

    /**
     * Shared by every playlist and created lazily by initialize; shuffle calls initialize first,
     * so it is set before any use.
     */
    private static Random random;

    public String id, name, folder, ownerName, creator, info, annotation, image;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandType expandMode;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int[] playOrder; // shuffled order of display indexes; null until shuffled
    /**
     * Outside an empty list this is always a valid display index, because every write either comes
     * from the play order or passes isValidIndex; it is -1 only for an empty list.
     */
    private int currentIndex;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        // Copied, so later changes to the expander's list leave this playlist unchanged.
        this.items = new ArrayList<>(items);
        this.currentIndex = this.items.isEmpty() ? -1 : 0;
    }

    /**
     * Synchronized so that two threads making their first call still create a single shared
     * Random.
     */
    public static synchronized void initialize() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when some row of the types array is "playlist" and the files array holds a non-empty
     * name at the same index; the length check tolerates a files array shorter than types.
     */
    public static boolean hasResourceTracks(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length; i++) {
            if ("playlist".equals(types[i]) && i < files.length && files[i] != null && !files[i].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        if (isValidIndex(i)) {
            currentIndex = i;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentTrack(int i) {
        return isValidIndex(i) && i == currentIndex;
    }

    /**
     * The track's uri serves as its key; an index outside the list gives null.
     */
    public String getItemKey(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * Returns the first matching row only; a null uri never matches and gives -1.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves to the next track of the play order; false when an automatic advance with repeat OFF is at the end. */
    public boolean advance(AdvanceType type) {
        if (items.isEmpty()) {
            return false;
        }
        // A track that ends by itself under ONE_TRACK stays current so that it plays again, while
        // a manual skip still moves on.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // order lists display indexes in play order, and the current track's place in it decides
        // the next one: with order {2,0,1} and current 0, the position is 1, pos becomes 2 and the
        // next track is 1.
        int[] order = order();
        int pos = positionOf(order, currentIndex) + 1;
        // Past the last entry, an automatic advance with repeat OFF stops and leaves the current
        // track unchanged; ALL_TRACKS, or any manual skip, wraps to the first entry.
        if (pos >= order.length) {
            if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            pos = 0;
        }
        currentIndex = order[pos];
        return true;
    }

    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        int[] order = order();
        // Stepping back from the first entry always wraps to the last, whatever the repeat mode:
        // with three tracks in display order and current 0, pos is -1 and the new index is 2.
        int pos = positionOf(order, currentIndex) - 1;
        currentIndex = order[pos < 0 ? order.length - 1 : pos];
        return true;
    }

    /** Makes a new random play order that starts with the current track; rows keep their display order. */
    public void shuffle() {
        initialize();
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Fisher-Yates shuffle: each slot i swaps with a random slot in 0..i, so every order is
        // equally likely.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        // Swapping the current track to the front makes the shuffled play continue from it: with
        // current 2 and order {1,2,0}, pos is 1 and the order becomes {2,1,0}. An empty list gives
        // pos -1 and an empty order.
        int pos = positionOf(order, currentIndex);
        if (pos > 0) {
            order[pos] = order[0];
            order[0] = currentIndex;
        }
        playOrder = order;
    }

    /**
     * Two playlists are the same when their ids are equal, and two null ids count as equal;
     * isEqual also needs the same track uris in the same order, and matches needs the very same
     * object.
     */
    public boolean isSameAs(Playlist p) {
        return p != null && Objects.equals(id, p.id);
    }

    public boolean isEqual(Playlist p) {
        if (!isSameAs(p) || p.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!Objects.equals(items.get(i).uri, p.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    public boolean matches(Playlist p) {
        return this == p;
    }

    /**
     * In SHUFFLE mode the stored order is reused, and reshuffled when there is none or its length
     * no longer matches the track count; otherwise a fresh identity order 0..n-1 is built on each
     * call.
     */
    private int[] order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (playOrder == null || playOrder.length != items.size()) {
                shuffle();
            }
            return playOrder;
        }
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /** Builds a playlist from track rows; expands "playlist" rows by fetching them in addTracks. */
    public static class PlaylistExpander {
        public String cacheKey, ownerName, creator, info, annotation, image;
        public ExpandType expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;

        private final String id, name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that another thread can cancel and poll progress; cancelled is checked
         * between rows, so an interrupted run keeps the rows already added.
         */
        private volatile boolean expanding, building, cancelled;

        /**
         * With an Activity the name is its title; any other context gives a null name, and the id
         * is null either way.
         */
        public PlaylistExpander(Context context) {
            this(null, context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources r = context.getResources();
            String[] files = r.getStringArray(filesRes), titles = r.getStringArray(titlesRes);
            String[] descriptions = r.getStringArray(descriptionsRes), types = r.getStringArray(typesRes);
            // Rows are matched by index across the four arrays, so titles, descriptions and types
            // must each be at least as long as files.
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromType(types[i])));
            }
            return this;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            expanding = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem row = new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromType(types[i]));
                    // Only playlist-type rows are resolved. A resolution with tracks puts them in
                    // place of the row, while a null or empty one keeps the row itself.
                    ResolvedPlaylist resolved = row.source == AudioItem.Source.PLAYLIST ? ItemInfoLoader.resolvePlaylist(row.uri) : null;
                    if (resolved != null && resolved.content != null && !resolved.content.isEmpty()) {
                        items.addAll(resolved.content);
                    } else {
                        items.add(row);
                    }
                }
            } finally {
                // Cleared in finally, so an exception thrown while resolving does not leave the
                // expander reporting that it is still expanding.
                expanding = false;
            }
            return this;
        }

        public Playlist build() {
            building = true;
            try {
                // When cacheKey is set it takes the place of the id as the playlist's id, which is
                // what isSameAs compares.
                Playlist p = new Playlist(cacheKey != null ? cacheKey : id, name, items);
                p.ownerName = ownerName;
                p.creator = creator;
                p.info = info;
                p.annotation = annotation;
                p.image = image;
                // Modes left unset fall back to SEQUENTIAL and OFF, the same defaults a Playlist
                // starts with.
                p.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
                p.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
                p.expandMode = expandMode;
                // Every built playlist reads its asset tracks from ASSET_FOLDER, whatever the rows
                // were.
                p.folder = ASSET_FOLDER;
                return p;
            } finally {
                building = false;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isExpanding() {
            return expanding;
        }

        public boolean isBuilding() {
            return building;
        }
    }

    /** Saves a playlist as JSON to the app's files and loads it back. */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED value set from another thread is seen by the read loop and
         * then kept by finish.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * Time of the last save, or the time stored in the file by the last load.
         */
        public long savedTimeMillis;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(filename)) {
                    byte[] buf = new byte[8192];
                    // Reading stops as soon as the state turns CANCELLED; the partial bytes are
                    // then dropped, and both the state and the previous playlist stay as they
                    // were.
                    for (int n; (n = in.read(buf)) > 0 && !isCancelled(); ) {
                        bytes.write(buf, 0, n);
                    }
                }
                if (isCancelled()) {
                    return;
                }
                // Keys read with optString may be missing and give null, but items, source,
                // shuffleMode, repeatMode, currentIndex and savedTimeMillis are required: a
                // missing one, or an unknown enum name, throws and is reported below as a damaged
                // file.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.Source.valueOf(o.getString("source")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist p = new Playlist(json.optString("id", null), json.optString("name", null), items);
                p.ownerName = json.optString("ownerName", null);
                p.folder = json.optString("folder", null);
                p.creator = json.optString("creator", null);
                p.info = json.optString("info", null);
                p.annotation = json.optString("annotation", null);
                p.image = json.optString("image", null);
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.expandMode = json.has("expandMode") ? ExpandType.valueOf(json.getString("expandMode")) : null;
                // An index out of range is ignored by setCurrentIndex, leaving the first track
                // current.
                p.setCurrentIndex(json.getInt("currentIndex"));
                // The shuffled order is optional, but when present it must have one entry per
                // track, each a valid display index, or the file counts as damaged.
                JSONArray order = json.optJSONArray("playOrder");
                if (order != null) {
                    if (order.length() != items.size()) {
                        throw new JSONException("play order does not match the items");
                    }
                    p.playOrder = new int[order.length()];
                    for (int i = 0; i < order.length(); i++) {
                        p.playOrder[i] = order.getInt(i);
                        if (!p.isValidIndex(p.playOrder[i])) {
                            throw new JSONException("play order index out of range");
                        }
                    }
                }
                savedTimeMillis = json.getLong("savedTimeMillis");
                // The loaded playlist replaces the old one only after every field has parsed, so a
                // failed load keeps the previous playlist.
                playlist = p;
                finish(LoaderState.LOADED);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
                throw new IOException("damaged playlist file " + filename, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                // One timestamp goes both into the file and into savedTimeMillis, so the two
                // always agree.
                long now = System.currentTimeMillis();
                // Needs a playlist from the constructor or from an earlier load.
                Playlist p = playlist;
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("source", item.source.name()));
                }
                // With org.json a null value removes its key, so unset fields are left out of the
                // file and load reads them back as null.
                JSONObject json = new JSONObject().put("savedTimeMillis", now).put("id", p.id).put("name", p.name)
                        .put("ownerName", p.ownerName).put("folder", p.folder).put("creator", p.creator)
                        .put("info", p.info).put("annotation", p.annotation).put("image", p.image)
                        .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                        .put("expandMode", p.expandMode != null ? p.expandMode.name() : null)
                        .put("currentIndex", p.getCurrentIndex()).put("items", items);
                // The order is written only once shuffle has run; load treats a missing playOrder
                // as no shuffled order.
                if (p.playOrder != null) {
                    JSONArray order = new JSONArray();
                    for (int i : p.playOrder) {
                        order.put(i);
                    }
                    json.put("playOrder", order);
                }
                // MODE_PRIVATE writes into the app's own storage and replaces any existing file of
                // that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Recorded only after the write succeeded.
                savedTimeMillis = now;
                state = LoaderState.SAVED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("cannot write playlist " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        /**
         * A cancelled loader stays CANCELLED, so a load that ends after a cancel reports neither
         * LOADED nor FAILED.
         */
        private void finish(LoaderState s) {
            if (state != LoaderState.CANCELLED) {
                state = s;
            }
        }
    }
}
