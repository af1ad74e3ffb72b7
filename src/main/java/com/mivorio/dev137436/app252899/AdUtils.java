package com.mivorio.dev137436.app252899;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in: ads have no service in this build, so the banner's layout is left empty.
 */
public class AdUtils {
    public static void loadBannerAd(Activity activity, LinearLayout adLayout) {}
}
