/*
 * Checks the plain-text ACTION_SEND that both launcher screens start, both when a row is chosen
 * through RingtoneTest.select and when the share options item is clicked. setUp registers
 * AudioService, answering the START and PLAY actions, and AudioCacheService as bindable in an
 * AndroidSystem. The tagged helper writes artist, album and year onto a playlist item, so the
 * shared text can be checked with and without tags. Each test reads the text through shared, which
 * also checks the intent's action and type.
 */
package com.elvezo.kpopmusiccollection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Share a track (context menu) and what is playing (options menu) on both screens. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private AndroidSystem system;

    @Before
    public void setUp() {
        system = new AndroidSystem().bindable(AudioService.class, "com.elvezo.kpopmusiccollection.audio.action.START",
                "com.elvezo.kpopmusiccollection.audio.action.PLAY").bindable(AudioCacheService.class, null);
        // Every data source reports a 60000 ms duration with no preparation delay, so any track
        // the screens prepare has a length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * Pops the next started activity, so each call consumes one intent; the assertions fail unless
     * it is a text/plain ACTION_SEND, and its EXTRA_TEXT is returned.
     */
    private static String shared(Activity screen) {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Changes the list item in place rather than a copy, so every later share of that row includes
     * Ar, Al and 2001.
     */
    private static AudioItem tagged(Activity screen, int track) {
        AudioItem item = RingtoneTest.playlist(screen).getItem(track);
        item.artist = "Ar";
        item.album = "Al";
        item.year = "2001";
        return item;
    }

    @Test
    public void audio414896SharesATrackItsCurrentItemAndWhatIsPlaying() {
        Audio414896 screen = RingtoneTest.open(Audio414896.class, system);
        tagged(screen, 1);
        // The share built from a chosen row carries that row's tags in parentheses after its
        // title.
        RingtoneTest.select(screen, 4, 1);
        assertEquals("Listening to Tone in C (Ar, Al, 2001)", shared(screen));
        shadowOf(screen).clickMenuItem(R.id.share);
        // Before any row is clicked, the options share gives only the title "Tone in A", with no
        // tags.
        assertEquals("Listening to Tone in A", shared(screen));
        // Clicking row 1 and pumping makes it what is playing; from then on the options share
        // reads "title - artist" and drops album and year.
        screen.onItemClick(1);
        system.pump();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone in C - Ar", shared(screen));
    }

    @Test
    public void audio414899SharesTheAppNameATrackAndWhatIsPlaying() {
        Audio414899 screen = Robolectric.buildActivity(Audio414899.class).setup().get();
        // Its list comes from its playlist manager: until then there is nothing else to say.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to K-Pop Music Collection", shared(screen));
        // Pumping delivers the list, so tagged has to come after this line: the items it edits
        // come from that list.
        system.pump();
        tagged(screen, 1);
        RingtoneTest.select(screen, 4, 1);
        // Unlike Audio414896, this screen puts album before artist inside the parentheses.
        assertEquals("Listening to Tone in B (Al, Ar, 2001)", shared(screen));
        int stream = 0;
        // Tags every row from 0 up until one is a live stream; the loop has no bound, so the list
        // must contain one.
        while (!tagged(screen, stream).source.isLiveStream()) {
            stream++;
        }
        RingtoneTest.select(screen, 4, stream);
        // A live stream's share appends the stream's address after the tags.
        assertEquals("Listening to Live stream (Al, Ar, 2001) http://127.0.0.1:18414/stream", shared(screen));
        // Once the stream plays, the options share uses the "title - artist" form and still
        // appends the address.
        screen.onItemClick(stream);
        system.pump();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Live stream - Ar http://127.0.0.1:18414/stream", shared(screen));
    }
}
