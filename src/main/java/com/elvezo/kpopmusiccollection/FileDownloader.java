/*
 * Downloads an address to a local file as an IntentService. onStartCommand runs on the main thread
 * as each start arrives and records the address in the shared queued set, or flags it in cancelled
 * when a CANCEL names a queued address. onHandleIntent then takes the requests one at a time on
 * the worker thread. Bytes go into a ".part" file that replaces the target only once complete.
 * Each stage is broadcast locally with the request's extras echoed back. Both sets are concurrent
 * because the two threads share them.
 */
package com.elvezo.kpopmusiccollection;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Downloads an address to a file by HTTP GET, one request at a time, reporting progress and outcome by local broadcasts. */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.example.kpopmusiccollection.";
    public static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    public static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String FROM_URI = PREFIX + "extra.FROM_URI", TO_PATH = PREFIX + "extra.TO_PATH",
            AUTOPLAY = PREFIX + "extra.AUTOPLAY", AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT",
            AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME", ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    // Addresses waiting or downloading, and those of them a CANCEL asked to stop.
    private final Set<String> queued = ConcurrentHashMap.newKeySet(), cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = intent == null ? null : intent.getStringExtra(FROM_URI);
        if (uri != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // A cancel for an address that is not queued is dropped, so it cannot stop a later
                // request for the same address.
                if (queued.contains(uri))
                    cancelled.add(uri);
            } else {
                queued.add(uri);
            }
        }
        // The super call hands every intent to onHandleIntent, cancel intents included, and
        // onHandleIntent ignores those.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String uri = intent.getStringExtra(FROM_URI), toPath = intent.getStringExtra(TO_PATH);
        if (uri == null || toPath == null) {
            send(intent, "ERROR", "No address or file to download to", 0, 0);
            return;
        }
        File target = new File(toPath), part = new File(toPath + ".part");
        HttpURLConnection conn = null;
        try {
            // A request cancelled while it was still waiting is reported without opening a
            // connection.
            if (cancelled.contains(uri)) {
                send(intent, "CANCELLED", null, 0, 0);
                return;
            }
            send(intent, "DOWNLOADING", null, 0, 0);
            // An existing target is kept unless OVERWRITE is set, and it is reported as DOWNLOADED
            // right after the DOWNLOADING broadcast.
            if (target.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
                send(intent, "DOWNLOADED", null, 0, 0);
                return;
            }
            conn = (HttpURLConnection) new URL(uri).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null)
                conn.setRequestProperty("Accept", accept);
            int code = conn.getResponseCode();
            // Any status outside 200 to 299 becomes an error; for example, 404 / 100 = 4, which is
            // not 2.
            if (code / 100 != 2)
                throw new IOException("HTTP " + code + " " + conn.getResponseMessage() + ": " + uri);
            // Only the bare media type is compared, lowercased and without parameters, so
            // "Audio/MPEG; charset=x" becomes "audio/mpeg".
            String type = conn.getContentType() == null ? "" : conn.getContentType().split(";")[0].trim().toLowerCase(Locale.ROOT);
            List<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type))
                throw new IOException("Unacceptable content type " + type + ": " + uri);
            // An unknown length (-1) becomes a total of 0. Because shown starts at 0, the first
            // chunk usually sends progress at once.
            long total = Math.max(conn.getContentLengthLong(), 0), done = 0, shown = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[8192];
                // The cancelled set is checked before every read, so a cancel takes effect between
                // chunks.
                for (int n; !cancelled.contains(uri) && (n = in.read(buf)) >= 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    // Progress broadcasts are limited to one per 250 ms.
                    if (SystemClock.uptimeMillis() - shown >= 250) {
                        shown = SystemClock.uptimeMillis();
                        send(intent, "PROGRESS", null, done, total);
                    }
                }
            }
            if (cancelled.contains(uri)) {
                part.delete();
                send(intent, "CANCELLED", null, done, total);
                return;
            }
            // The final progress uses max(total, done), so when the total is unknown the bytes
            // received are reported as the whole.
            send(intent, "PROGRESS", null, done, Math.max(total, done));
            // The old target is deleted before the rename. Writing to .part first means a download
            // that fails or is cancelled leaves no partial file under the target's name.
            if ((target.exists() && !target.delete()) || !part.renameTo(target))
                throw new IOException("Cannot write " + toPath);
            send(intent, "DOWNLOADED", null, done, total);
        } catch (IOException | RuntimeException e) {
            // On any failure the partial file is removed, and the error carries the exception's
            // message, or its toString when there is no message.
            part.delete();
            send(intent, "ERROR", e.getMessage() != null ? e.getMessage() : e.toString(), 0, 0);
        } finally {
            if (conn != null)
                conn.disconnect();
            // Clearing both sets in finally lets the same address be requested again after
            // success, error, cancel or an early return.
            queued.remove(uri);
            cancelled.remove(uri);
        }
    }

    /**
     * The action of each broadcast is BROADCAST plus the stage name. It echoes the request's
     * address, path, autoplay extras and cache filename so receivers can match it to their
     * request; byte counts are added only to PROGRESS.
     */
    private void send(Intent request, String what, String error, long progress, long total) {
        Intent out = new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(FROM_URI, request.getStringExtra(FROM_URI))
                .putExtra(TO_PATH, request.getStringExtra(TO_PATH))
                .putExtra(AUTOPLAY, request.getBooleanExtra(AUTOPLAY, false))
                .putExtra(AUTOPLAY_INTENT, (Parcelable) request.getParcelableExtra(AUTOPLAY_INTENT))
                .putExtra(AUDIO_CACHE_FILENAME, request.getStringExtra(AUDIO_CACHE_FILENAME));
        if (error != null)
            out.putExtra(ERROR_MESSAGE, error);
        if ("PROGRESS".equals(what))
            out.putExtra(PREFIX + "extra.PROGRESS_BYTES", progress).putExtra(PREFIX + "extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }
}
