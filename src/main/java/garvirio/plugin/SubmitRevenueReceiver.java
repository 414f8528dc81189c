/*
 * Ignores every intent it receives, since its onReceive body is empty.
 */
package garvirio.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SubmitRevenueReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
  }
}
