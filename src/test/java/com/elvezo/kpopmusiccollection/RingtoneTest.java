/*
 * Sets a playlist track as ringtone, notification sound or alarm sound, through either screen's
 * context menu and through SetRingtoneService directly. A menu entry's group picks the sound type
 * (1 ringtone, 2 notification, 3 alarm) and its item id picks the track. The screen first asks for
 * the write-settings grant through a dialog and the settings screen, then requests
 * WRITE_EXTERNAL_STORAGE, and only then is the sound set. The helpers flip the app-op and the
 * storage permission between steps, answer the dialog and feed results back to the screen.
 * Outcomes are checked in the default sound's MediaStore row, the copied file, the toast, and the
 * RINGTONE_SET or ERROR broadcasts collected in results.
 */
package com.elvezo.kpopmusiccollection;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** A track set as ringtone, notification or alarm sound from either screen's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix shared by the service's extras and its two result broadcasts.
     */
    static final String SET = "com.elvezo.kpopmusiccollection.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> results = new ArrayList<>();
    private AndroidSystem system;

    @Before
    public void setUp() {
        system = new AndroidSystem().bindable(AudioService.class, "com.elvezo.kpopmusiccollection.audio.action.START",
                "com.elvezo.kpopmusiccollection.audio.action.PLAY").bindable(AudioCacheService.class, null);
        // Storage is mounted by default; one test removes it and then mounts it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SET + "RINGTONE_SET");
        filter.addAction(SET + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    static <T extends Activity> T open(Class<T> cls, AndroidSystem system) {
        T screen = Robolectric.buildActivity(cls).setup().get();
        system.pump();
        return screen;
    }

    static Playlist playlist(Activity screen) {
        // Reads the screen's private playlist field reflectively; tests change its items in place.
        return ReflectionHelpers.getField(screen, "playlist");
    }

    /** Picks a context menu entry: the group is the action, the item id the track. */
    static void select(Activity screen, int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private void canWrite(boolean allowed) {
        // MODE_ERRORED means the write-settings grant is missing; the mode is set for this app's
        // uid and package.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers the write-settings dialog; returns what the screen started for its result. */
    private Intent answerSettingsDialog(Activity screen, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Empties the queue of activities started for a result, so the one read after the click
        // can only come from the button.
        while (shadowOf(screen).getNextStartedActivityForResult() != null) {
            // drops the permission requests started before
        }
        dialog.getButton(button).performClick();
        system.pump();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // null when the button started nothing, as with the negative button.
        return started == null ? null : started.intent;
    }

    private void settingsResult(Activity screen) {
        // Calls onActivityResult with request code 50, RESULT_OK and no data, as a return from the
        // settings screen that matches no intent the screen started.
        ReflectionHelpers.callInstanceMethod(screen, "onActivityResult", ClassParameter.from(int.class, 50),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
    }

    private int inserts() {
        // Counts every insert through the content resolver, so zero means no MediaStore row was
        // written.
        return shadowOf(app.getContentResolver()).getInsertStatements().size();
    }

    /** The MediaStore row the default sound of a type points at. */
    private ContentValues defaultSound(int type) {
        ContentValues row = new ContentValues();
        try (Cursor cursor = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type), null, null, null, null)) {
            // Fails when RingtoneManager's default for the type points at no row.
            assertTrue(cursor.moveToFirst());
            DatabaseUtils.cursorRowToContentValues(cursor, row);
        }
        return row;
    }

    @Test
    public void eachSoundTypeWalksWriteSettingsAndStorageStepsThenIsSet() throws Exception {
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] names = {"ringtone", "notification sound", "alarm sound"};
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        // Groups 1 to 3 map onto index group - 1 of flags, folders, names and types.
        for (int group = 1; group <= 3; group++) {
            // A new screen each time: a screen takes one permission request at a time.
            for (Activity screen : new Activity[] {open(Audio414896.class, system), open(Audio414899.class, system)}) {
                AudioItem track = playlist(screen).getItem(1);
                // Both grants are withheld at the start of each pass, so every pass walks the full
                // chain.
                canWrite(false);
                shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
                results.clear();
                select(screen, group, 1);
                Intent settings = answerSettingsDialog(screen, AlertDialog.BUTTON_POSITIVE);
                assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
                assertEquals("package:" + app.getPackageName(), settings.getDataString());
                canWrite(true);
                // The write grant is given before the settings result arrives, so the screen moves
                // on to the storage request.
                shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
                ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
                // The storage request code is the group, for example 2 for a notification sound.
                assertEquals(group, request.requestCode);
                assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
                shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
                screen.onRequestPermissionsResult(group, request.requestedPermissions, new int[] {PERMISSION_GRANTED});
                system.pump();

                ContentValues sound = defaultSound(types[group - 1]);
                for (int f = 0; f < 3; f++) {
                    // Only the flag of the chosen type is "1": for group 3, IS_ALARM is "1" and
                    // the other two are "0".
                    assertEquals(flags[f], f == group - 1 ? "1" : "0", sound.getAsString(flags[f]));
                }
                assertEquals(track.title, sound.getAsString(MediaStore.MediaColumns.TITLE));
                // The DATA column names the copy, which must sit in the folder for its type and
                // hold the same bytes as the track's asset under "audio/".
                File copy = new File(sound.getAsString(MediaStore.MediaColumns.DATA));
                assertEquals(folders[group - 1], copy.getParentFile().getName());
                assertArrayEquals(app.getAssets().open("audio/" + track.uri).readAllBytes(), Files.readAllBytes(copy.toPath()));
                assertEquals(SET + "RINGTONE_SET", results.get(0).getAction());
                assertEquals(track.title + " is now the " + names[group - 1], ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void refusalsClearThePendingRequest() {
        for (Activity screen : new Activity[] {open(Audio414896.class, system), open(Audio414899.class, system)}) {
            // Declined before the settings screen: a later grant resumes nothing.
            canWrite(false);
            select(screen, 2, 0);
            assertNull(answerSettingsDialog(screen, AlertDialog.BUTTON_NEGATIVE));
            canWrite(true);
            // The grant and a settings result that arrive after the refusal must not restart the
            // request.
            settingsResult(screen);
            assertNull(shadowOf(screen).getLastRequestedPermission());
            // Back from the settings screen without the grant: dropped too.
            canWrite(false);
            select(screen, 3, 0);
            Intent settings = answerSettingsDialog(screen, AlertDialog.BUTTON_POSITIVE);
            shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
            canWrite(true);
            // The return without the grant already happened above; the later grant and result must
            // find nothing pending.
            settingsResult(screen);
            assertNull(shadowOf(screen).getLastRequestedPermission());
            // Storage refused: nothing is set and nothing is left pending.
            shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
            // The write grant is still on from the case above, so this selection goes straight to
            // the storage request.
            select(screen, 1, 0);
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PERMISSION_DENIED});
            settingsResult(screen);
            // The denied request is still the latest one, so settingsResult started no new
            // request.
            assertSame(request, shadowOf(screen).getLastRequestedPermission());
            system.pump();
        }
        // Across both screens and all three cases, no row was inserted and no result was
        // broadcast.
        assertEquals(0, inserts());
        assertTrue(results.isEmpty());
    }

    @Test
    public void liveStreamsRingtonesWithoutPhoneAndMissingStorageAreRefused() {
        canWrite(true);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        for (Activity screen : new Activity[] {open(Audio414896.class, system), open(Audio414899.class, system)}) {
            // Row 0 is made a live stream in place, and the alarm entry for it is refused with a
            // toast.
            playlist(screen).getItem(0).source = AudioItem.Source.STREAM;
            select(screen, 3, 0);
            assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
            // With no phone, row 1's context menu, built here by hand, must have four entries and
            // none in group 1, the ringtone group.
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            ((PlaylistAdapter.ContextMenuListener) screen).onItemContextMenu(menu, 1);
            assertEquals(4, menu.size());
            for (int i = 0; i < menu.size(); i++) {
                assertTrue(menu.getItem(i).getGroupId() != 1);
            }
            // A ringtone selection sent anyway, past the menu, is refused with the wifi message.
            select(screen, 1, 1);
            assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
            // With storage removed the notification sound cannot be saved; storage is mounted
            // again before the next screen.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            select(screen, 2, 1);
            assertEquals("No shared storage is available to save the notification sound", ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            system.pump();
        }
        // None of the refusals wrote a row or sent a broadcast.
        assertEquals(0, inserts());
        assertTrue(results.isEmpty());
    }

    @Test
    public void serviceFetchesAUrlTrackAndReportsAFailedFetch() throws Exception {
        byte[] song = app.getAssets().open("audio/tone_e.ogg").readAllBytes();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/remote.ogg");
            // A length of -1 sends no body, so the missing file answers 404 with nothing to
            // download.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? song.length : -1);
            exchange.getResponseBody().write(found ? song : new byte[0]);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            List<String> toasts = new ArrayList<>();
            for (String name : new String[] {"remote.ogg", "missing.ogg"}) {
                // The service is started directly with the sound type and an AudioItem whose URI
                // is on the local server.
                app.startService(new Intent(app, SetRingtoneService.class).putExtra(SET + "RINGTONE_TYPE", TYPE_NOTIFICATION)
                        .putExtra(SET + "AUDIO_ITEM", new AudioItem(base + name, "Remote", null, AudioItem.Source.FILE)));
                system.pump();
                toasts.add(ShadowToast.getTextOfLatestToast());
            }
            assertEquals("Remote is now the notification sound", toasts.get(0));
            assertTrue(toasts.get(1).startsWith("Unable to set the notification sound: "));
        } finally {
            server.stop(0);
        }
        // Only the fetched file led to an insert, and the default notification sound's file holds
        // the served bytes.
        assertEquals(1, inserts());
        assertArrayEquals(song, Files.readAllBytes(new File(defaultSound(TYPE_NOTIFICATION).getAsString(MediaStore.MediaColumns.DATA)).toPath()));
        // Broadcasts arrive in order: RINGTONE_SET for remote.ogg, then ERROR for missing.ogg.
        assertEquals(SET + "RINGTONE_SET", results.get(0).getAction());
        assertEquals(SET + "ERROR", results.get(1).getAction());
    }
}
