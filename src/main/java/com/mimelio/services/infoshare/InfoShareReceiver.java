/*
 * Forwards every broadcast this receiver gets to InfoShare.OnReceive, which decodes and dispatches
 * it.
 */
package com.mimelio.services.infoshare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InfoShareReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        InfoShare.OnReceive(context, intent);
    }
}
