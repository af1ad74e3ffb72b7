package com.mivorio.dev137436.app252899;

import android.content.Context;

/**
 * Names of the app's start screens, as listed in activity_000_classes.
 */
public class ActivityTitles {
    /**
     * The name at index in activity_000_classes, or "" when the index is outside it.
     */
    public static String getTitle(Context context, int activityIndex) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        return activityIndex >= 0 && activityIndex < names.length ? names[activityIndex] : "";
    }
}
