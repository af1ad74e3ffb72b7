package com.mivorio.dev137436.app252899;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colours of a theme that a screen names through an attribute, such as toolbar_theme.
 */
public class ThemeAttrs {
    private static final int[] COLORS = {android.R.attr.textColorPrimary, R.attr.colorAccent};

    /**
     * The resource an attribute of the context's theme points at, or 0 when it has none.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The foreground and accent colours of a theme, for getForegroundColor and getAccentColor,
     * which each recycle it.
     */
    public static TypedArray obtainAttributes(Context context, int themeResId) {
        return context.obtainStyledAttributes(themeResId, COLORS);
    }

    /**
     * The theme's primary text colour, or -1 when it has none.
     */
    public static int getForegroundColor(TypedArray attributes) {
        int color = attributes.getColor(0, -1);
        attributes.recycle();
        return color;
    }

    public static int getAccentColor(TypedArray attributes, int fallback) {
        int color = attributes.getColor(1, fallback);
        attributes.recycle();
        return color;
    }
}
