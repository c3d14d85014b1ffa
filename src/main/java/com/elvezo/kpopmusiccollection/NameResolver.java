package com.elvezo.kpopmusiccollection;

import android.content.Context;

/** The names and colours the screens show for the app itself. */
final class NameResolver {
    private NameResolver() {
    }

    /** The app's name (its application label), said when there is nothing else to share. */
    static String getAccentName(Context context, int color) {
        // The application label as the package manager loads it.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The theme's accent colour. */
    static int getAccentColor(Context context) {
        return ThemeAttrs.getColor(context, R.attr.colorAccent);
    }
}
