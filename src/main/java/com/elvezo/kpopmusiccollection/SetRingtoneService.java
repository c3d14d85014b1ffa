/*
 * Handles each intent on the IntentService worker thread. It reads the track, either an app asset
 * under the given folder or a URL, copies it into a new MediaStore audio entry in the folder for
 * the chosen sound type, and makes that entry the system default for the type. The outcome goes
 * out as a local RINGTONE_SET or ERROR broadcast and as a long toast posted to the main thread.
 */
package com.elvezo.kpopmusiccollection;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** Copies a track to shared storage, adds it to MediaStore and makes it the default sound of a type. */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes both the extra keys and the two result actions.
     */
    static final String PREFIX = "com.elvezo.kpopmusiccollection.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra the track becomes the ringtone; any type other than alarm or
        // notification is also named and filed as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        Intent result;
        String message;
        try (InputStream in = open(item, folder)) {
            // Shared storage is written through MediaStore: the row names the type's folder and
            // flag, and the provider makes the file the track is copied into.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the file name's extension, so a name ending in .mp3 gives
            // audio/mpeg; an extension MimeTypeMap does not know gives null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            // At most one of these flags is true, matching the ringtone, notification or alarm
            // type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert gives null when the provider does not add the row; throwing here sends that
            // case down the error path.
            if (uri == null) {
                throw new IOException("MediaStore did not add " + name);
            }
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Reached only after the copy finished without an exception.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
            message = getString(R.string.sound_set, item.title, typeName);
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            message = getString(R.string.unable_to_set_sound, typeName) + ": " + e.getMessage();
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        showToast(message);
    }

    /** The work runs on the worker thread: the outcome is shown from the main one. */
    private void showToast(String message) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show());
    }

    /** An asset is read from the playlist folder, anything else is fetched from its URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset path joins folder and uri with a slash, so folder audio and uri a.mp3 open
            // audio/a.mp3; with no folder, the uri itself is the asset path.
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        }
        // A malformed URL throws MalformedURLException, an IOException, which onHandleIntent
        // reports as an error.
        return new URL(item.uri).openStream();
    }
}
