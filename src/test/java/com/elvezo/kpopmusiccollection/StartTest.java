/*
 * Starts every activity that this package resolves for a MAIN/LAUNCHER intent, then checks each
 * one after setup and a pump. The checks cover the toolbar title from the string named
 * key_activity_title, the recycler rows against the key_track_titles and key_track_types arrays,
 * and the idle player controls. The key is the activity's simple class name, so each launcher
 * needs resources under that prefix. Each screen is destroyed before the next one starts, and the
 * sorted keys must be exactly Audio414896 and Audio414899.
 */
package com.elvezo.kpopmusiccollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Each launcher screen, started through its launcher intent, shows its title, rows and idle controls. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchersShowTitleRowsAndIdleControls() throws Exception {
        // Built once and pumped after each launch and each teardown, so every screen's queued work
        // runs inside its own loop pass.
        AndroidSystem system = new AndroidSystem()
                .bindable(AudioService.class, "com.elvezo.kpopmusiccollection.audio.action.START",
                        "com.elvezo.kpopmusiccollection.audio.action.PLAY")
                .bindable(AudioCacheService.class, null);
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        // setPackage limits the query to this app's own launcher activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<String> started = new ArrayList<>();
        for (ResolveInfo launcher : context.getPackageManager().queryIntentActivities(main, 0)) {
            String name = launcher.activityInfo.name;
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(name).asSubclass(Activity.class), new Intent(main).setClassName(context, name)).setup();
            Activity screen = controller.get();
            system.pump();
            // For example, com.elvezo.kpopmusiccollection.Audio414896 gives Audio414896, which is
            // then used as the resource-name prefix.
            String key = name.substring(name.lastIndexOf('.') + 1);
            started.add(key);
            // If the string is missing, getIdentifier returns 0 and getString throws, which fails
            // the test for that screen.
            assertEquals(context.getString(res.getIdentifier(key + "_activity_title", "string", context.getPackageName())),
                    ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());

            View window = screen.getWindow().getDecorView();
            // Rows are attached only after a measure and layout pass; the fixed 480x800 pass
            // attaches the rows that fit, so shown can be shorter than the list.
            window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, 480, 800);
            RecyclerView rows = screen.findViewById(R.id.recycler);
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < rows.getChildCount(); i++) {
                shown.add(((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
            }
            // A "playlist" row is replaced by its entries when the content server answers, else it stays.
            List<String> titles = Arrays.asList(res.getStringArray(res.getIdentifier(key + "_track_titles", "array", context.getPackageName())));
            List<String> types = Arrays.asList(res.getStringArray(res.getIdentifier(key + "_track_types", "array", context.getPackageName())));
            // Titles of non-playlist rows: what remains once every playlist row has been replaced.
            // For example, titles [A, P, B] with types [file, playlist, file] give [A, B].
            List<String> unexpandable = new ArrayList<>();
            for (int i = 0; i < titles.size(); i++) {
                if (!types.get(i).equals("playlist")) {
                    unexpandable.add(titles.get(i));
                }
            }
            // retainAll keeps, in shown order, only rows whose text is one of the resource titles,
            // so playlist entries drop out; equals also compares order.
            List<String> kept = new ArrayList<>(shown);
            kept.retainAll(titles);
            assertTrue(key + " rows " + shown, kept.equals(titles) || kept.equals(unexpandable));

            // No track is current yet, so the title shows no_track, both times read 0:00, and play
            // is offered while pause is gone.
            assertEquals(context.getString(R.string.no_track), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
            assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
            assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
            // Tears the screen down and pumps, so its shutdown work finishes before the next
            // launcher starts.
            controller.pause().stop().destroy();
            system.pump();
        }
        // Sorting with null uses natural order, so the check does not depend on the order that
        // queryIntentActivities returns.
        started.sort(null);
        assertEquals(Arrays.asList("Audio414896", "Audio414899"), started);
    }
}
