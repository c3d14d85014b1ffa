/*
 * Runs the same playback tests on both screens, Audio414896 and Audio414899, with a parameterized
 * runner. start() installs a media info provider so that every source prepares in PREPARE ms and
 * lasts LENGTH ms. It then registers the services with an AndroidSystem, optionally leaves another
 * playlist in AudioService, and launches the screen. The helpers click views, pick menu items, tap
 * rows and advance the main looper, each followed by a pump so that the service and the screen
 * settle before the test asserts. close() destroys the screen and then the service after each
 * test.
 */
package com.elvezo.kpopmusiccollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** On both screens: playback from a row tap, shuffle and repeat, the options menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * A LENGTH of 3000 ms shows as 0:03 in the total time, and every source waits PREPARE ms
     * before it plays.
     */
    private static final int LENGTH = 3000, PREPARE = 100;
    private final Class<? extends Activity> cls;
    private AndroidSystem system;
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public PlaybackTest(Class<? extends Activity> cls) {
        this.cls = cls;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // {0} names each run after its screen class.
        return Arrays.asList(new Object[][] {{Audio414896.class}, {Audio414899.class}});
    }

    /**
     * Starts the screen with the system's services. Every data source plays LENGTH ms after PREPARE
     * ms: the shadow keys an asset's source by its FileDescriptor object (toString + offset), which
     * the service opens itself, so a provider answers for each source as it is set.
     */
    private void start(Playlist leftInService) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, PREPARE));
        system = new AndroidSystem()
                .bindable(AudioService.class, "com.elvezo.kpopmusiccollection.audio.action.START",
                        "com.elvezo.kpopmusiccollection.audio.action.PLAY")
                .bindable(AudioCacheService.class, null);
        service = system.service(AudioService.class);
        // A null list leaves the service without a playlist, while other() puts in a list that is
        // not the screen's own.
        service.setPlaylist(leftInService);
        controller = Robolectric.buildActivity(cls).setup();
        screen = controller.get();
        system.pump();
    }

    /** Closes the screen, so its receivers on the process-wide LocalBroadcastManager leave with it. */
    @After
    public void close() {
        // The screen goes first, with a pump in between, so the service handles the screen leaving
        // before it is destroyed itself.
        controller.pause().stop().destroy();
        system.pump();
        service.onDestroy();
    }

    private void idle(int ms) {
        // Advancing the main looper's clock fires scheduled work such as a finished prepare, the
        // end of a track and the blinking time label, and the pump then lets the services react.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(ms));
        system.pump();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        system.pump();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        system.pump();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private RecyclerView rows() {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // The list is laid out 2000 px tall on each call, so rows past a normal screen get view
        // holders and adapter changes are picked up.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        return rows;
    }

    private static Playlist other() {
        // A one-track list built from an asset, not one of the screen's own lists.
        return new Playlist.PlaylistExpander("other", "Other")
                .addTracks(new String[] {"x.ogg"}, new String[] {"X"}, new String[] {""}, new String[] {"asset"}).build();
    }

    private String title(int row) {
        return ((AudioItem) ((PlaylistAdapter) rows().getAdapter()).getItem(row)).title;
    }

    /** The row drawn as the current track. */
    private int marked() {
        RecyclerView rows = rows();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            // A row counts as marked when its ColorDrawable background has a non-zero color, so
            // every row must have a ColorDrawable background or the cast throws.
            if (((ColorDrawable) row.getBackground()).getColor() != 0) {
                return i;
            }
        }
        // -1 means no row is drawn as current.
        return -1;
    }

    private void tap(int row) {
        rows().findViewHolderForAdapterPosition(row).itemView.performClick();
        system.pump();
    }

    private void assertPlaying(int row) {
        // Checking the playlist's current index as well proves that the service's list is at that
        // row.
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(row, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void tapPlaysAndControlsFollow() {
        Playlist other = other();
        start(other);
        int n = rows().getAdapter().getItemCount();
        // Another list is in the service: next and previous only move this screen's marked row.
        assertEquals(0, marked());
        click(R.id.next);
        assertEquals(1, marked());
        click(R.id.prev);
        assertEquals(0, marked());
        assertSame(other, service.getPlaylist());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // Tapping a row replaces the foreign list and starts preparing, and the title, the pause
        // button and a 0:00 total show before the prepare finishes.
        tap(0);
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        assertEquals(title(0), text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals("0:00", text(R.id.time_total));
        idle(PREPARE);
        assertPlaying(0);
        assertEquals("0:03", text(R.id.time_total));
        Notification shown = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent reopens this same screen class with fromNotification
        // set and FLAG_ACTIVITY_NEW_TASK, which starting an activity from outside one requires.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(cls.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser set to true, as a drag would call it; the
        // service seeks to 2000 ms and the label shows 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        system.pump();
        assertEquals(2000, service.getPosition());
        assertEquals(2000, seekBar.getProgress());
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // While paused, the current time blinks: it hides at once, shows after 500 ms and hides
        // again after another 500 ms.
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        idle(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        click(R.id.play);
        assertPlaying(0);
        assertTrue(service.getPosition() >= 2000); // resumed, not started again
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        click(R.id.next);
        idle(PREPARE);
        assertPlaying(1);
        assertEquals(title(1), text(R.id.track_title));
        assertEquals(1, marked());
        click(R.id.prev);
        idle(PREPARE);
        assertPlaying(0);
        assertEquals(title(0), text(R.id.track_title));

        // Track ends: repeat OFF goes on in order and stops after the last row.
        idle(LENGTH + PREPARE);
        // Row 0 has played through, and after one more prepare the next row is playing.
        assertPlaying(1);
        tap(n - 1);
        // Tapping the last row and waiting one prepare plus one length plays it through. With
        // repeat off, playback then stops, the play button returns and the title clears.
        idle(PREPARE + LENGTH);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("", text(R.id.track_title));
        click(R.id.indicator_repeat); // ONE_TRACK: the row plays again
        tap(n - 1);
        // Two prepares and one length let the last row end and be prepared again, so its position
        // is back under half the length.
        idle(PREPARE + LENGTH + PREPARE);
        assertPlaying(n - 1);
        assertTrue(service.getPosition() < LENGTH / 2);
        click(R.id.indicator_repeat); // ALL_TRACKS: wraps to the first row
        idle(LENGTH + PREPARE);
        assertPlaying(0);
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat); // OFF, shuffled: every row once, then stop
        Set<Integer> played = new HashSet<>();
        played.add(0);
        // Each pass waits for one track to end and the next to prepare. The n - 1 tracks after row
        // 0 must all differ for played to reach n.
        for (int i = 1; i < n; i++) {
            idle(LENGTH + PREPARE);
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
            played.add(service.getPlaylist().getCurrentIndex());
        }
        assertEquals(n, played.size());
        // One more LENGTH ends the last shuffled track, and with repeat off nothing follows.
        idle(LENGTH);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void indicatorsAndSubmenusSetModes() {
        start(null);
        // Both screens store their modes in this same preferences file.
        SharedPreferences prefs = screen.getSharedPreferences("com.elvezo.kpopmusiccollection.AudioActivity", Context.MODE_PRIVATE);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat), shuffle = screen.findViewById(R.id.indicator_shuffle);
        // Each click of the repeat indicator moves from the starting mode to ONE_TRACK, then
        // ALL_TRACKS, then OFF, each with its own icon and toast; ALL_TRACKS and OFF share an
        // icon.
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        // The menu item sets the same state as the indicator, including the stored name and the
        // icon.
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        ColorFilter off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        ColorFilter on = shuffle.getColorFilter();
        // Shuffle being on shows only as a changed color filter.
        assertNotEquals(off, on);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Opened again from its launcher, the screen shows both modes as on.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(cls).setup();
        screen = controller.get();
        system.pump();
        shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The new screen reads the stored modes, so repeat ONE_TRACK and shuffle both carry the on
        // filter.
        assertEquals(on, shuffle.getColorFilter());
        assertEquals(on, ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(off, shuffle.getColorFilter());
    }

    @Test
    public void optionsMenuStopAndGoToCurrentTrack() {
        start(other());
        menu(R.id.goto_current_track); // the service holds another list
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        int last = rows().getAdapter().getItemCount() - 1;
        tap(last);
        idle(PREPARE);
        RecyclerView rows = screen.findViewById(R.id.recycler);
        LinearLayoutManager layout = (LinearLayoutManager) rows.getLayoutManager();
        // With the list 60 px tall and scrolled to 0, the playing last row is out of view before
        // goto_current_track.
        rows.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 60)); // part of one row shows
        rows.scrollToPosition(0);
        idle(100);
        assertTrue(layout.findLastVisibleItemPosition() < last);
        ShadowToast.reset();
        menu(R.id.goto_current_track);
        // The scroll runs on the looper, so the test idles before reading the layout, and the
        // absence of a toast shows that the track was found.
        idle(100);
        assertEquals(last, layout.findLastVisibleItemPosition());
        assertEquals(0, ShadowToast.shownToastCount());
        // Stop ends playback and the foreground state, and resets the controls to play, 0:00 and
        // an empty title.
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        menu(R.id.goto_current_track); // stopped: no track of this list plays
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
