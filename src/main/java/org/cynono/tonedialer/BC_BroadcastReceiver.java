/*
 * Reposts the status-bar notification for the current enabled state of NOC_BroadcastReceiver
 * whenever this receiver runs, but only when the settings screen saved "notify" as true.
 */
package org.cynono.tonedialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class BC_BroadcastReceiver extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		boolean notify = prefs.getBoolean("notify", false);
		if (notify) {
			ToneDialer.Notification(context, false, null);
		}
	}
}
