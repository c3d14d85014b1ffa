package com.elvezo.kpopmusiccollection;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Resolves a URL: an audio or video file into one ResolvedTrack, a playlist (m3u, pls) into one per entry. */
public class ItemInfoLoader extends BaseLoadTask<String, List<ResolvedTrack>> {
    private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title|length)(\\d+)\\s*=(.*)");
    private final ResultListener<? super ResolvedTrack> resultListener;

    /** The listener gets the first audio or video track, or null. */
    public ItemInfoLoader(ResultListener<? super ResolvedTrack> listener) {
        super(null);
        resultListener = listener;
    }

    /**
     * The listener's onBackgroundLoadError gets the address with the text it answered (data) and
     * the entries found (content) when it is neither a media file nor a playlist.
     */
    public ItemInfoLoader(LoadListener<ResolvedPlaylist, List<ResolvedTrack>> listener) {
        super(listener);
        resultListener = null;
    }

    @Override
    protected List<ResolvedTrack> load(String url) {
        // Made before connecting, so fail() reports the address even when the connection throws.
        ResolvedPlaylist result = new ResolvedPlaylist(url);
        try {
            HttpURLConnection connection = open(new URL(url));
            try {
                // The type is asked first. That call opens the connection as getResponseCode
                // would.
                String type = connection.getContentType();
                boolean ok = connection.getResponseCode() < 400;
                if (ok && isPlaylist(url, type)) {
                    result = parse(url, type, readText(connection));
                    for (AudioItem entry : result.content) {
                        // Each entry is a network fetch, so a cancel stops between entries. The
                        // tracks so far are returned, but no listener hears of them.
                        if (isCancelled()) {
                            break;
                        }
                        result.tracks.add(resolveTrack(entry.uri, entry.title));
                    }
                    return result.tracks;
                }
                if (ok && isMedia(type)) {
                    return Collections.singletonList(mediaTrack(url, null, connection));
                }
                // Neither playlist nor media: the body is kept for the error report.
                result.data = readText(connection);
                if (result.data != null) {
                    // The page that answered in place of audio is the entry found at this address.
                    result.content.add(new AudioItem(url, null, null, AudioItem.Source.FILE));
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // reported below with what was fetched
        }
        return fail(result);
    }

    @Override
    protected void deliver(List<ResolvedTrack> tracks) {
        ResolvedTrack first = null;
        // Takes the first entry that is audio or video. Failed and non-media entries are skipped,
        // and null means none.
        for (int i = 0; tracks != null && i < tracks.size() && first == null; i++) {
            ResolvedTrack track = tracks.get(i);
            first = track.audio || track.video ? track : null;
        }
        // Only reached with no LoadListener, which is exactly when resultListener was given.
        resultListener.onResult(first);
    }

    /** Fetches and parses a playlist file synchronously; null when it can't be fetched or is no playlist. */
    static ResolvedPlaylist resolvePlaylist(String url) {
        try {
            HttpURLConnection connection = open(new URL(url));
            try {
                String type = connection.getContentType();
                if (connection.getResponseCode() >= 400 || !isPlaylist(url, type)) {
                    return null;
                }
                return parse(url, type, readText(connection));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    static boolean isPlaylist(String url, String type) {
        String path = lower(url).replaceAll("[?#].*", "");
        String t = lower(type);
        // "mpegurl" matches audio/mpegurl, audio/x-mpegurl and application/vnd.apple.mpegurl.
        // "scpls" matches audio/x-scpls.
        return t.contains("mpegurl") || t.contains("scpls") || path.endsWith(".m3u") || path.endsWith(".m3u8") || path.endsWith(".pls");
    }

    static boolean isMedia(String type) {
        String t = lower(type);
        return t.startsWith("audio/") || t.startsWith("video/");
    }

    /**
     * The entries of an m3u (#EXTINF titles) or pls (FileN, TitleN) text, resolved against the
     * playlist's address; a length of -1 marks a live stream.
     */
    static ResolvedPlaylist parse(String url, String type, String text) {
        ResolvedPlaylist playlist = new ResolvedPlaylist(url);
        playlist.data = text;
        // With no text, the playlist has no entries but still carries its address.
        if (text == null) {
            return playlist;
        }
        String[] lines = text.split("\r\n|\r|\n");
        // A pls is known by its type, its extension or a leading "[playlist]" line. Anything else
        // is read as m3u.
        boolean pls = lower(type).contains("scpls") || lower(url).replaceAll("[?#].*", "").endsWith(".pls")
                || text.trim().regionMatches(true, 0, "[playlist]", 0, 10);
        if (pls) {
            // Lines are grouped by their number, whatever their order. The TreeMap yields File2
            // before File10.
            Map<Integer, String[]> entries = new TreeMap<>();
            for (String line : lines) {
                Matcher m = PLS_LINE.matcher(line.trim());
                if (m.matches()) {
                    // The slots are 0 for the address, 1 for the title and 2 for the length.
                    int kind = "file".equalsIgnoreCase(m.group(1)) ? 0 : "title".equalsIgnoreCase(m.group(1)) ? 1 : 2;
                    entries.computeIfAbsent(Integer.valueOf(m.group(2)), i -> new String[3])[kind] = m.group(3).trim();
                }
            }
            for (String[] e : entries.values()) {
                // A number with no FileN line has a null address, which addEntry skips.
                addEntry(playlist, e[0], e[1], "-1".equals(e[2]));
            }
        } else {
            String title = null;
            boolean live = false;
            for (String line : lines) {
                line = line.trim();
                if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                    int comma = line.indexOf(',');
                    // "#EXTINF:-1 tvg-id=x,Title" gives the duration "-1", taken before any
                    // attribute that follows.
                    String duration = (comma < 0 ? line.substring(8) : line.substring(8, comma)).trim().split("\\s")[0];
                    live = "-1".equals(duration);
                    title = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    addEntry(playlist, line, title, live);
                    // A title and live mark apply only to the next address line.
                    title = null;
                    live = false;
                }
            }
        }
        return playlist;
    }

    private static void addEntry(ResolvedPlaylist playlist, String entry, String title, boolean live) {
        if (entry == null || entry.isEmpty()) {
            return;
        }
        try {
            String uri = new URL(new URL(playlist.url), entry).toString();
            if (title == null || title.isEmpty()) {
                String path = uri.replaceAll("[?#].*", "");
                // Without a title, the last path segment of the address is used.
                title = path.substring(path.lastIndexOf('/') + 1);
            }
            playlist.content.add(new AudioItem(uri, title, "", live ? AudioItem.Source.STREAM : AudioItem.Source.FILE));
        } catch (MalformedURLException e) {
            // not an address: skipped
        }
    }

    /** One playlist entry: a media track, another kind of answer (neither audio nor video), or empty() when it fails. */
    private static ResolvedTrack resolveTrack(String url, String title) {
        try {
            HttpURLConnection connection = open(new URL(url));
            try {
                // A failed entry becomes empty(), so one bad entry doesn't end the list.
                if (connection.getResponseCode() >= 400) {
                    return ResolvedTrack.empty();
                }
                if (isMedia(connection.getContentType())) {
                    return mediaTrack(url, title, connection);
                }
                // An answer that is not media keeps its address and title, with audio and video
                // both false.
                ResolvedTrack track = new ResolvedTrack();
                track.url = url;
                track.title = title;
                return track;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return ResolvedTrack.empty();
        }
    }

    /** A media answer: its kind, the icy-br bitrate and the tags the retriever reads from the address. */
    private static ResolvedTrack mediaTrack(String url, String title, HttpURLConnection connection) {
        ResolvedTrack track = new ResolvedTrack();
        String type = lower(connection.getContentType());
        track.url = url;
        track.title = title;
        track.audio = type.startsWith("audio/");
        track.video = type.startsWith("video/");
        String bitrate = connection.getHeaderField("icy-br");
        // Only the leading digits count: "128,128" gives 128. A header with no leading digit is
        // ignored.
        if (bitrate != null && bitrate.trim().matches("\\d+.*")) {
            track.bitrate = Integer.parseInt(bitrate.trim().split("\\D", 2)[0]);
        }
        // Closed before the retriever opens its own connection to the same address.
        connection.disconnect();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A source the retriever cannot open throws. The track keeps its kind and bitrate
            // without tags.
            retriever.setDataSource(url, new HashMap<String, String>());
            readTags(retriever, track);
        } catch (RuntimeException e) {
            // no tags to be had from this address
        } finally {
            release(retriever);
        }
        return track;
    }
}
