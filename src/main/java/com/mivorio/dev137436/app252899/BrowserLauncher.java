package com.mivorio.dev137436.app252899;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a link in the device's browser.
 */
public class BrowserLauncher {
    /**
     * Throws ActivityNotFoundException when no browser is installed.
     */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
