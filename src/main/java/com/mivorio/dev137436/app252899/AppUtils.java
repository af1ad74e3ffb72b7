package com.mivorio.dev137436.app252899;

import android.content.Context;
import android.util.TypedValue;

/**
 * The app's accent colour and the name it shares under.
 */
public class AppUtils {
    /**
     * The theme's colorAccent, or -1 when the theme has none.
     */
    public static int getAccentColor(Context context) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(R.attr.colorAccent, value, true) ? value.data : -1;
    }

    /**
     * The app's label for a share text; shared text is plain, so the colour does not show in it.
     */
    public static String getShareName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
