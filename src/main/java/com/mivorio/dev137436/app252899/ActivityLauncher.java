package com.mivorio.dev137436.app252899;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the app's screens, at once or, as an instance, when it is run.
 */
public class ActivityLauncher implements Runnable {
    private final Context context;
    private final Intent intent;

    public ActivityLauncher(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        launch(context, intent);
    }

    /**
     * Throws ActivityNotFoundException when nothing handles the intent.
     */
    public static void launch(Context context, Intent intent) {
        context.startActivity(intent);
    }
}
