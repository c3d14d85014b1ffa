/*
 * Starts every launcher activity of the app under Robolectric and records what each one shows.
 * start() registers the two services with an AndroidSystem and asks the PackageManager for this
 * package's launcher activities. It builds each activity from the intent a home screen would send
 * and hands the live activity to show(). show() lays out the window, prints the title, the bound
 * list rows and three track texts, and draws the screen to a PNG. texts() is the recursive
 * collector that show() uses to flatten one row into its visible strings. The system is pumped
 * after each start and after each pause and stop, so the services handle what the screen sent
 * before the next launcher runs.
 */
package com.elvezo.kpopmusiccollection;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start run (./start): finds the app's launcher activities through PackageManager, starts each
 * through its launcher intent, prints what its screen shows and writes target/screens/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // These are the same two bindings that PlaybackTest and AudioCacheServiceTest build, so a
        // screen started here reaches services set up the same way.
        AndroidSystem system = new AndroidSystem()
                .bindable(AudioService.class, "com.elvezo.kpopmusiccollection.audio.action.START",
                        "com.elvezo.kpopmusiccollection.audio.action.PLAY")
                .bindable(AudioCacheService.class, null);
        Context context = RuntimeEnvironment.getApplication();
        // The package filter limits the query to this app's own launchers; ACTION_MAIN with
        // CATEGORY_LAUNCHER is the pair a home screen resolves.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(main, 0);
        // The run fails here when no launcher is declared, instead of passing with nothing
        // printed.
        assertFalse("no launcher activity", launchers.isEmpty());
        // The directory must exist before show() opens target/screens/NAME.png, because
        // FileOutputStream throws for a missing parent directory.
        new File("target/screens").mkdirs();
        for (ResolveInfo launcher : launchers) {
            // Copying main keeps its action, category and package, and setClassName pins the copy
            // to this one launcher.
            Intent launch = new Intent(main).setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
            // asSubclass turns the resolved name into an Activity class and throws
            // ClassCastException if the name is not an Activity.
            Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
            // setup() runs create, start, postCreate, resume and visible, so the view tree is
            // filled before show() reads it.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
            system.pump();
            show(controller.get());
            // The screen is paused and stopped but not destroyed before the next launcher, and the
            // pump that follows lets the services react to that.
            controller.pause().stop();
            system.pump();
        }
    }

    /** Lays the screen out at 480x800, prints its title, rows and control texts, and draws it to a PNG. */
    private static void show(Activity activity) throws Exception {
        // Nothing attaches the decor view to a display, so it is measured and laid out by hand at
        // a fixed 480x800 before any row or text is read.
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("title:        " + (toolbar != null ? toolbar.getTitle() : activity.getTitle()));
        // rows is used without a null check, so every launcher screen must contain R.id.recycler;
        // only its adapter may be null.
        RecyclerView rows = activity.findViewById(R.id.recycler);
        int count = rows.getAdapter() != null ? rows.getAdapter().getItemCount() : 0;
        // Only the children the RecyclerView bound during the 800 px layout are printed; for
        // example, 20 items with 7 bound children print 7 rows and then "(13 more rows below the
        // screen)".
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("row " + (i + 1) + ":        " + String.join(" | ", texts(rows.getChildAt(i), new ArrayList<>())));
        }
        if (count > rows.getChildCount()) {
            System.out.println("(" + (count - rows.getChildCount()) + " more rows below the screen)");
        }
        // Each id is looked up on the whole activity, and a screen without one prints "(not
        // shown)" instead of failing. The label is the entry name plus a colon, padded to 14
        // columns.
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
            TextView text = activity.findViewById(id);
            System.out.println(String.format("%-14s", activity.getResources().getResourceEntryName(id) + ":")
                    + (text != null ? text.getText() : "(not shown)"));
        }
        // The bitmap matches the layout size, so the whole screen is drawn. PNG is lossless, so
        // the quality of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen:       " + png.getPath());
    }

    /**
     * Collects text depth first: a visible, non-empty TextView adds its text and ends the descent
     * there, and a ViewGroup recurses over its children in order. Visibility is checked only on
     * the TextView itself, so text inside a hidden group is still collected. found is both filled
     * and returned.
     */
    private static List<String> texts(View view, List<String> found) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            found.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
