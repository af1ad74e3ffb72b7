package com.mivorio.dev137436.app252899;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in: ads have no service in this build, so the ad layout is left empty.
 */
public class ActivityLifecycleHelper {
    public static void loadAdsWithType(Activity activity, LinearLayout adLayout, AdSettings.Type type,
            boolean suppressAdMob) {}
}
