package com.elvezo.kpopmusiccollection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads a live stream server's status page (/7.html) into a ResolvedTrack. */
public class HtmlMetadataTask extends BaseLoadTask<String, ResolvedTrack> {
    /** Told the stream's status, or why it could not be had for the address. */
    public interface PlaylistListener {
        /**
         * Called on the main thread.
         */
        void onPlaylistLoaded(ResolvedTrack track);

        void onLoadFailed(String badHtml, int code);
    }

    private final ResultListener<? super ResolvedTrack> resultListener;

    /** The listener gets ResolvedTrack.empty() when the lookup fails. */
    public HtmlMetadataTask(ResultListener<? super ResolvedTrack> listener) {
        super(null);
        resultListener = listener;
    }

    /** The listener's onBackgroundLoadError gets the stream's address. */
    public HtmlMetadataTask(LoadListener<String, ResolvedTrack> listener) {
        super(listener);
        resultListener = null;
    }

    @Override
    protected ResolvedTrack load(String streamUrl) {
        String body;
        try {
            URL stream = new URL(streamUrl);
            // The status page sits at /7.html on the stream's own host and port. A port of -1
            // (none given) stays the protocol's default.
            HttpURLConnection connection = open(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
            try {
                // Any status other than 200 fails the lookup.
                body = connection.getResponseCode() == HttpURLConnection.HTTP_OK ? readText(connection) : null;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            body = null;
        }
        // A body that is not a status line also fails the lookup, with the stream's address as the
        // error.
        ResolvedTrack track = body != null ? parseStatusLine(textOf(body)) : null;
        if (track == null) {
            return fail(streamUrl);
        }
        track.url = streamUrl;
        return track;
    }

    /**
     * Parses "current listeners,status,peak,max,unique listeners,bitrate,song title" (the title may
     * hold commas); null when the text is not such a line.
     */
    static ResolvedTrack parseStatusLine(String line) {
        // A limit of 7 keeps commas in the title: "3,1,10,100,25,128,Artist - Song, Live" gives
        // the description "Artist - Song, Live".
        String[] parts = line.split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        // All six numbers must parse as integers, or the text is not a status line.
        int[] values = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        ResolvedTrack track = new ResolvedTrack();
        track.currentListeners = values[0];
        track.online = values[1];
        track.peakListeners = values[2];
        track.maxListeners = values[3];
        track.totalListeners = values[3];
        track.bitrate = values[5];
        track.description = parts[6].trim();
        track.audio = true;
        return track;
    }

    @Override
    protected void deliver(ResolvedTrack track) {
        if (resultListener != null) {
            // The listener always gets a track, never null.
            resultListener.onResult(track != null ? track : ResolvedTrack.empty());
        }
    }
}
