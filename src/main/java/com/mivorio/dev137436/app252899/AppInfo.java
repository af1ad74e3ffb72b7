package com.mivorio.dev137436.app252899;

import android.content.Context;

/**
 * The app's name as the launcher shows it.
 */
public class AppInfo {
    public static int getNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int nameRes) {
        return context.getString(nameRes);
    }
}
