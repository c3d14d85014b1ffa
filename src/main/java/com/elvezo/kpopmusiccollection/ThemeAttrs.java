package com.elvezo.kpopmusiccollection;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads theme attributes: a nested theme's style, its colours and toned-down variants. */
final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /** The style resource the theme attribute points to, or 0. */
    static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Follows references. 0 means the theme does not set the attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the style applied on top. */
    static Resources.Theme resolveTheme(Context context, int res) {
        Resources.Theme theme = context.getResources().newTheme();
        // A copy, so applying the style leaves the context's own theme unchanged.
        theme.setTo(context.getTheme());
        // force true lets the style override values the theme already has.
        theme.applyStyle(res, true);
        return theme;
    }

    /** The theme's primary text colour, as used on its toolbar. */
    static int getToolbarColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // -1 is 0xFFFFFFFF, opaque white, when the theme sets no colour.
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    /** The colour with the theme's disabled alpha applied, for inactive indicators. */
    static int getAdjustedColor(Resources.Theme theme, int color) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // The alpha is shifted unsigned. Example: 0xFF202020 with alpha 0.5 gives 255 * 0.5 =
        // 127.5, rounded to 128 (0x80), so 0x80202020.
        return (color & 0xFFFFFF) | (Math.round((color >>> 24) * alpha) << 24);
    }

    /** The colour a theme attribute of the context holds, or 0. */
    static int getColor(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        // 0 is fully transparent when the attribute is unset.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
