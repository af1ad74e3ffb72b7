package com.mivorio.dev137436.app252899;

import android.app.Activity;

/**
 * Stand-in: analytics have no service in this build. It starts the screens it is handed and
 * records nothing.
 */
public class ActivityTracker {
    public static void launch(Activity activity, ActivityLauncher launcher) {
        launcher.run();
    }

    public static void onActivityRestart() {}

    public static void activityStopped(Activity activity) {}
}
