package com.mivorio.dev137436.app252899;

import android.app.Activity;

/**
 * Gives a screen's title: the string resource when one is given (not -1), else the title the
 * screen shows.
 */
public class TitleResolver {
    public static String getTitle(Activity activity, int titleResId) {
        if (titleResId != -1) {
            return activity.getString(titleResId);
        }
        CharSequence title = activity.getTitle();
        return title == null ? "" : title.toString();
    }
}
