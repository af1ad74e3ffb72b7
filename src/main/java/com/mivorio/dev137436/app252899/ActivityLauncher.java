package com.mivorio.dev137436.app252899;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the app's screens.
 */
public class ActivityLauncher {
    /**
     * Throws ActivityNotFoundException when nothing handles the intent.
     */
    public static void launch(Context context, Intent intent) {
        context.startActivity(intent);
    }
}
