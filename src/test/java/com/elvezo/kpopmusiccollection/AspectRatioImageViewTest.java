/*
 * Checks how AspectRatioImageView measures a 200x100 bitmap, which is a 2:1 ratio. view() builds
 * the view from an attribute set that names the dimensions allowed to adjust, R.id.toolbar as the
 * ancestor to measure against, and width and height fractions of that ancestor. assertMeasured()
 * measures with the given specs and compares "WxH" strings, so a failure shows both numbers at
 * once. The second test moves the view into and out of an ancestor with that id to show when the
 * cap applies.
 */
package com.elvezo.kpopmusiccollection;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AspectRatioImageView keeps a 200x100 drawable's ratio, from its XML attributes. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private AspectRatioImageView view(String adjust, String widthRatio, String heightRatio) {
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust).addAttribute(R.attr.ratioViewId, "@id/toolbar")
                .addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio).build());
        view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static void assertMeasured(AspectRatioImageView view, int widthSpec, int heightSpec, int width, int height) {
        view.measure(widthSpec, heightSpec);
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    @Test
    public void sizesToTheDrawablesRatioByItsAdjustFlags() {
        // With both dimensions free under 300x300 AT_MOST, the width fills 300 and the 2:1 ratio
        // gives a height of 150. A width fixed at 300 also gives 150, and a height fixed at 50
        // gives a width of 100.
        assertMeasured(view("width|height", "1", "1"), makeMeasureSpec(300, AT_MOST), makeMeasureSpec(300, AT_MOST), 300, 150);
        assertMeasured(view("width", "1", "1"), makeMeasureSpec(300, EXACTLY), makeMeasureSpec(0, UNSPECIFIED), 300, 150);
        assertMeasured(view("height", "1", "1"), makeMeasureSpec(0, UNSPECIFIED), makeMeasureSpec(50, EXACTLY), 100, 50);
    }

    @Test
    public void isCappedByItsShareOfTheNamedAncestor() {
        // Fractions 0.5 and 0.25 of the toolbar ancestor's size form the cap.
        AspectRatioImageView view = view("width|height", "0.5", "0.25");
        FrameLayout ancestor = new FrameLayout(context);
        FrameLayout parent = new FrameLayout(context);
        ancestor.setId(R.id.toolbar);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(360, 240));
        ancestor.addView(parent);
        // The extra FrameLayout puts the id two levels above the view, so the lookup has to walk
        // past the direct parent.
        parent.addView(view);
        // Half the width and a quarter the height of 360x240 leave 180x60 of the 300x300 offered.
        assertMeasured(view, makeMeasureSpec(300, AT_MOST), makeMeasureSpec(300, AT_MOST), 120, 60);
        // Changing the ancestor's id removes the cap, and the plain 2:1 fit of 300x150 comes back.
        ancestor.setId(R.id.recycler);
        assertMeasured(view, makeMeasureSpec(300, AT_MOST), makeMeasureSpec(300, AT_MOST), 300, 150);
        // In a window, with no ancestor of that id, the walk ends at the window's root.
        ancestor.removeView(parent);
        // A bare Activity is used, so its window holds no R.id.toolbar from the app's layouts.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent);
        assertMeasured(view, makeMeasureSpec(300, AT_MOST), makeMeasureSpec(300, AT_MOST), 300, 150);
    }
}
