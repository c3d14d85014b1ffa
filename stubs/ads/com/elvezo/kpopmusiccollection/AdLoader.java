package com.elvezo.kpopmusiccollection;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN: ads are not rebuilt here. The screens call these members; the ad container stays
 * empty and nothing is fetched.
 */
public final class AdLoader {
    private AdLoader() {
    }

    /** Would load an ad into the container; the stand-in leaves it empty. */
    public static void loadInto(Activity activity, LinearLayout container) {
        container.removeAllViews();
    }

    /** Would resume the loaded ad; the stand-in has none. */
    public static void resume() {
    }
}
