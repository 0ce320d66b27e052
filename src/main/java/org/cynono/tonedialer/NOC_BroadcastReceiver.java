/*
 * Passes the number in the ordered broadcast's result data to Dialer and sets the result data to
 * null, so receivers later in the order see none. Dialer starts in a new task with no history,
 * hidden from recents, and startActivity is called from a separate new thread.
 */
package org.cynono.tonedialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class NOC_BroadcastReceiver extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		Intent sub_intent = new Intent(context, Dialer.class);
		sub_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			| Intent.FLAG_ACTIVITY_NO_HISTORY
			| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
		);
		sub_intent.putExtra("org.cynono.tonedialer.Data", getResultData());
		setResultData(null);

		new Thread(new start_dialer(context, sub_intent)).start();
	}
	
	private class start_dialer implements Runnable {
		private Context context;
		private Intent intent;

		public start_dialer(Context context, Intent intent) {
			this.context = context;
			this.intent = intent;
		}
		
		public void run() {
			context.startActivity(intent);
		}
	}
}
