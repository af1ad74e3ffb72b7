/*
 * Receives broadcasts and ignores them: onReceive takes no action on any intent delivered.
 */
package com.mivorio.dev137436.app252899;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
