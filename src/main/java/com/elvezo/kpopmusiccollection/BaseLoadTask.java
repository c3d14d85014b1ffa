package com.elvezo.kpopmusiccollection;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.Html;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One background lookup for either listener shape; a cancelled task calls no listener. */
public abstract class BaseLoadTask<P, R> extends AsyncTask<P, Void, R> {
    /**
     * Matches a quoted or bare charset name: "text/html; charset=\"ISO-8859-1\"" gives ISO-8859-1.
     */
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([\\w.:-]+)", Pattern.CASE_INSENSITIVE);
    private final LoadListener<Object, R> loadListener;
    /**
     * Written on the background thread by fail() and read in onPostExecute.
     */
    private boolean failed;

    /**
     * The cast only widens the error type. LoadListener errors are only ever passed in by fail(),
     * whose type each subclass's constructor fixes.
     */
    @SuppressWarnings("unchecked")
    BaseLoadTask(LoadListener<?, R> loadListener) {
        this.loadListener = (LoadListener<Object, R>) loadListener;
    }

    /** The lookup, on the background thread; returns fail(error) when it fails. */
    protected abstract R load(P param);

    /** Hands the result (null when the lookup failed) to a listener other than a LoadListener. */
    protected abstract void deliver(R result);

    /** Marks the lookup failed and tells a LoadListener on this (background) thread. */
    protected final R fail(Object error) {
        failed = true;
        // After a cancel, the error is not reported either.
        if (loadListener != null && !isCancelled()) {
            loadListener.onBackgroundLoadError(error);
        }
        return null;
    }

    /**
     * Only the first parameter is looked up and the others are ignored. execute() with none
     * throws.
     */
    @SafeVarargs
    @Override
    protected final R doInBackground(P... params) {
        return load(params[0]);
    }

    /**
     * AsyncTask calls this only for a task that was not cancelled. A failed lookup reaches a
     * LoadListener only through onBackgroundLoadError, never through onLoad.
     */
    @Override
    protected void onPostExecute(R result) {
        if (loadListener == null) {
            deliver(failed ? null : result);
        } else if (!failed) {
            loadListener.onLoad(result);
        }
    }

    /**
     * With both timeouts at 10 s, a silent server ends the lookup with an IOException.
     */
    static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        return connection;
    }

    /** The answer's body (an error page too) as text in its charset, or null when there is none. */
    static String readText(HttpURLConnection connection) throws IOException {
        // For a status of 400 or more, getInputStream throws, so the error page is read from the
        // error stream. That stream may be null when there is no body.
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream input = in) {
            byte[] buffer = new byte[8192];
            // Reading stops once 1 MiB (1 << 20) is held. The last read can add up to 8191 bytes
            // more.
            for (int n; out.size() < 1 << 20 && (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        Charset charset = StandardCharsets.UTF_8;
        // String.valueOf turns a missing content type into "null", which has no charset, so UTF-8
        // stays.
        Matcher m = CHARSET.matcher(String.valueOf(connection.getContentType()));
        if (m.find() && Charset.isSupported(m.group(1))) {
            charset = Charset.forName(m.group(1));
        }
        return new String(out.toByteArray(), charset);
    }

    /** The visible text of an HTML fragment: tags dropped, entities decoded, white space collapsed. */
    static String textOf(String html) {
        // Tags become spaces so that words on either side don't fuse.
        // "<p>Now</p><p>On&amp;Air</p>" ends as "Now On&Air".
        String text = html.replaceAll("<[^>]*>", " ");
        return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * Locale.US keeps case folding the same in every locale. null becomes "" so callers can test
     * the result directly.
     */
    static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.US);
    }

    /** Copies title, artist, album and year (the year, else the date's year) into the track. */
    static void readTags(MediaMetadataRetriever retriever, ResolvedTrack track) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        // A tagless file keeps the title it already had, for example from the playlist. Artist,
        // album and year are always overwritten, with null too.
        if (title != null) {
            track.title = title;
        }
        track.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        track.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        track.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (track.year == null) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            // "20190415T000000" gives "2019". A date not starting with four digits is kept whole.
            track.year = date != null && date.matches("\\d{4}.*") ? date.substring(0, 4) : date;
        }
    }

    /**
     * Failures while freeing are ignored, so this can run in a finally block.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
            // nothing more to free
        }
    }
}
