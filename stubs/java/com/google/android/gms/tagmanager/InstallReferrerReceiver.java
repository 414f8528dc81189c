// Stand-in for Google Tag Manager's InstallReferrerReceiver, which no registry serves: it only
// logs the referrer it is handed.
package com.google.android.gms.tagmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReferrerReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // Unlike Tag Manager's receiver, which passes the referrer on for campaign tracking, nothing
    // here is stored or forwarded.
    Log.i("InstallReferrerReceiver", intent.getAction() + " referrer=" + intent.getStringExtra("referrer"));
  }
}
